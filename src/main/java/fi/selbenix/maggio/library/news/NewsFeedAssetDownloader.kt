/*
 * Downloads article assets on a background executor, then records the attempt on a main-thread
 * executor. A factory creates a NewsArticleAssetProvider for each article and asset type. Its
 * fetch callback hands off to mainThreadExecutor, which sets the article's tried flag and calls
 * the completion. downloadAllAssets queues three unforced passes over a list of articles.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import java.util.concurrent.Executor

class NewsFeedAssetDownloader(
    private val assetProviderFactory: (articleToCache: NewsArticle, assetType: NewsArticleAssetType) -> NewsArticleAssetProvider,
    private var backgroundExecutor: Executor,
    private val mainThreadExecutor: Executor
) {
    /**
     * Completion receives true once the fetch ends. The article flags record that a download was
     * tried, not that it succeeded.
     */
    fun fetchAssetsForArticle(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        forced: Boolean,
        completion: ((success: Boolean) -> Unit)?
    ) {
        // Provider creation, including building the manifest, also runs on the background
        // executor.
        backgroundExecutor.execute {
            val assetProvider = assetProviderFactory(article, assetType)
            assetProvider.fetchAssets(forceDownload = forced) {
                // The flag update and completion run on mainThreadExecutor, after the fetch.
                mainThreadExecutor.execute {
                    // The flags are written only on mainThreadExecutor, so readers on that
                    // executor see them without extra locking.
                    updateArticle(article, assetType)
                    completion?.invoke(true)
                }
            }
        }
    }

    internal fun updateArticle(article: NewsArticle, assetType: NewsArticleAssetType) {
        when (assetType) {
            NewsArticleAssetType.ASSETS -> {
                article.assetsTriedToDownload = true
            }
            NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> {
                article.requiredImagesForHtmlTriedToDownload = true
            }
            // Gallery photos have no flag, so repeated calls cannot tell whether they were tried.
            NewsArticleAssetType.GALLERY_PHOTOS -> {
                // Nothing to mark
            }
        }
    }

    /**
     * A null array queues nothing. Every ASSETS task is queued before any HTML-photo task, and
     * those before any gallery task. Completion order still depends on backgroundExecutor and on
     * each fetch.
     */
    fun downloadAllAssets(articles: Array<NewsArticle>?) {
        articles?.forEach { article ->
            fetchAssetsForArticle(
                article = article,
                assetType = NewsArticleAssetType.ASSETS,
                forced = false,
                completion = null
            )
        }

        articles?.forEach { article ->
            fetchAssetsForArticle(
                article = article,
                assetType = NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML,
                forced = false,
                completion = null
            )
        }

        articles?.forEach { article ->
            fetchAssetsForArticle(
                article = article,
                assetType = NewsArticleAssetType.GALLERY_PHOTOS,
                forced = false,
                completion = null
            )
        }
    }
}
