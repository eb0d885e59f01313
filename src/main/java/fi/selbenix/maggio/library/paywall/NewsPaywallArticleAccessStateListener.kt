/*
 * Receives the news paywall and the article whose access state changed.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.news.NewsArticleIdentification

interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: NewsArticleIdentification)
}
