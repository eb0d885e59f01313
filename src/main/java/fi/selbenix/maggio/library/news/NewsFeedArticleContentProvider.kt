/*
 * Routes article asset downloads to the owning feed's download coordinator.
 */
package fi.selbenix.maggio.library.news

class NewsFeedArticleContentProvider(private val feedProvider: NewsFeedProvider) : NewsArticleContentProvider {

    override fun downloadAssetsForArticle(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        completion: ((success: Boolean) -> Unit)
    ) {
        // Without a coordinator, completion(false) runs at once, on the caller's thread.
        val coordinator = feedProvider.getNewsFeedAssetsDownloadCoordinator() ?: return completion(false)
        // The third argument is always true here.
        coordinator.downloadAssetsForArticle(article, assetType, true) {
            completion(it)
        }
    }

    /**
     * Starts null, and callers may assign it.
     */
    override var cssForFullHtmlContent: String? = null
}
