/*
 * Wraps NewsFeedAssetDownloader's callback-based article asset fetch, either as a Kovenant promise
 * or by passing the caller's completion straight through.
 */
package fi.selbenix.maggio.library.news

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NewsFeedAssetsDownloadCoordinator(
        private val newsFeedAssetDownloader: NewsFeedAssetDownloader) {

    fun downloadArticleAssets(article: NewsArticle, assetType: NewsArticleAssetType, downloadIfImagesAreLimitedToWifi: Boolean) : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, downloadIfImagesAreLimitedToWifi) { success ->
            if (success) {
                deferred.resolve(Unit)
            } else {
                // A false result becomes a generic exception with no underlying cause attached.
                deferred.reject(Exception("Could not download article assets"))
            }
        }

        return deferred.promise
    }

    /**
     * The completion gets the downloader's raw success flag, with no promise in between.
     */
    fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, downloadIfImagesAreLimitedToWifi: Boolean, completion: ((Boolean) -> Unit)) {
        newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, downloadIfImagesAreLimitedToWifi, completion)
    }
}
