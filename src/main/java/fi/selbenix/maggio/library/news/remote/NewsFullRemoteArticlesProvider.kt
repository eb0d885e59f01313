/*
 * Serves a fixed list of remote articles. Every article shares the one content provider and asset
 * directory given at construction, no article has a tab id, and the table of contents is empty.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.FeedAssetDir
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleContentProvider
import fi.selbenix.maggio.library.news.NewsFullArticlesProvider
import fi.selbenix.maggio.library.news.TocViewEntry

import java.util.UUID

internal class NewsFullRemoteArticlesProvider(
    override val articles: List<NewsArticle>,
    private val contentProvider: NewsRemoteArticleContentProvider,
    private val feedAssetDir: FeedAssetDir)
    : NewsFullArticlesProvider {

    override fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider {
        return contentProvider
    }

    override fun tabIdForArticle(article: NewsArticle): String? {
        return null
    }

    override fun articleForUuid(uuid: UUID): NewsArticle? {
        // Scans the list in order and returns the first article whose uuid() matches, or null if
        // none does.
        return articles.firstOrNull { it.uuid() == uuid }
    }

    override fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir {
        return feedAssetDir
    }

    override val sections: List<TocViewEntry> = listOf()
}
