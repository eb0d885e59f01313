package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.paywall.ViewModel

/** What the article pages ask of the paywall. */
interface PaywallInfoProvider {
    fun onSignInClicked()

    /** What the paywall puts over [article]'s page. */
    fun paywallViewModel(article: NewsArticle): ViewModel

    /** The user asks to read [article] with a free article of the meter. */
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
