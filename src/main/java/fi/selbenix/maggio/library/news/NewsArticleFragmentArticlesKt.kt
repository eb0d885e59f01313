/*
 * Adds helpers over the swiper entries. Lookups give a matching article's position among articles
 * only, accessors pick the article or slot ad out of an entry, and a suspend call fetches an
 * entry's feed article through the provider's news networking.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider

internal fun NewsArticleFragmentArticles.articleIndex(articleId: NewsArticleIdentification): Int? =
    articleIndex { it == articleId }

/**
 * Matches on publisherId and contentHash, comparing the NewsArticle with each entry's
 * identification field by field.
 */
internal fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle): Int? =
    articleIndex { it.publisherId == article.publisherId && it.contentHash == article.contentHash }

/**
 * Counts articles only, from 0, not positions in entries(). For example, Article, Article(match)
 * gives 1, and so does Article, SlotAd, Article(match). Returns null if nothing matches.
 */
internal fun NewsArticleFragmentArticles.articleIndex(predicate: (NewsArticleIdentification) -> Boolean): Int? {
    // Starts below zero so that the first article counted becomes 0.
    var articleIndex = -1
    for (entry in entries()) {
        when (entry) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                articleIndex += 1
                if (predicate(entry.article)) {
                    return articleIndex
                }
            }

            // Slot ads are skipped and not counted.
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> continue
        }
    }

    return null
}

/**
 * Gives null for slot ads without making any fetch.
 */
internal suspend fun NewsArticleFragmentArticles.SwiperEntry.articleFeedArticle(): NewsArticleFeedArticle? =
    (this as? NewsArticleFragmentArticles.SwiperEntry.Article)?.articleFeedArticle()

/**
 * Throws if either result holds an error, and the !! throws if the provider yields no
 * newsNetworking value.
 */
internal suspend fun NewsArticleFragmentArticles.SwiperEntry.Article.articleFeedArticle(): NewsArticleFeedArticle =
    Provider.asyncOptionalSingle { it.newsNetworking }
        .valueOrThrow()
        .value!!
        .articleFeedArticle(article.publisherId, article.contentHash)
        .map { it.article }
        .valueOrThrow()

internal val NewsArticleFragmentArticles.SwiperEntry.slotAd: String?
    get() = when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> null
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> slotName
    }

internal val NewsArticleFragmentArticles.SwiperEntry.article: NewsArticleFragmentArticles.SwiperEntry.Article?
    get() = when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> this
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
    }

/**
 * Relies on slotAd, which is null for every Article entry.
 */
internal val NewsArticleFragmentArticles.SwiperEntry.isSlotAd: Boolean
    get() = slotAd != null
