/*
 * Supplies remote article content by handing asset downloads to NewsFeedAssetsDownloadCoordinator
 * and passing its success flag straight to the caller's completion.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleAssetType
import fi.selbenix.maggio.library.news.NewsArticleContentProvider
import fi.selbenix.maggio.library.news.NewsFeedAssetsDownloadCoordinator

internal class NewsRemoteArticleContentProvider(private val assetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator): NewsArticleContentProvider {
    override var cssForFullHtmlContent: String? = null

    override fun downloadAssetsForArticle(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        completion: (success: Boolean) -> Unit
    ) {
        // Downloads go ahead even when images are limited to Wi-Fi, because this flag is always
        // true here.
        assetsDownloadCoordinator.downloadAssetsForArticle(article, assetType, downloadIfImagesAreLimitedToWifi = true, completion = { success -> completion(success) })
    }
}
