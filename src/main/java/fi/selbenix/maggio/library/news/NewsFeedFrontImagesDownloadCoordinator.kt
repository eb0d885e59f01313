package fi.selbenix.maggio.library.news

import fi.selbenix.common.networking.NetworkStateProvider

import nl.komponents.kovenant.Promise

/**
 * Coordinates when to download just the current size of the image, and when to download the full
 * max-size image. Most of downloading is done by the NewsFeedFrontImagesDownloader,
 * this class just coordinates when to use it.
 */
class NewsFeedFrontImagesDownloadCoordinator(private val frontImagesDownloader: NewsFeedFrontImagesDownloader,
                                             private val networkStateProvider: NetworkStateProvider,
                                             private val newsFeedFrontImagesSizeCalculator: NewsFeedFrontImagesSizeCalculator) {

    /**
     * The cellular flag is passed through unchanged in both cases. This class only chooses the
     * size function.
     */
    fun downloadFrontImages(articles: Array<NewsArticle>, allowCellularOverridingSetting: Boolean): Promise<Unit, Exception> {
        // On Wi-Fi the largest size is fetched, so later layouts need no new download. Otherwise
        // only the size for the current layout is fetched, to save data.
        return if (networkStateProvider.isWifiAvailable()) {
            downloadMaxSizeImages(articles, allowCellularOverridingSetting)
        } else {
            downloadCurrentSizeImages(articles, allowCellularOverridingSetting)
        }
    }

    private fun downloadCurrentSizeImages(articles: Array<NewsArticle>, allowCellularOverridingSetting: Boolean): Promise<Unit, Exception> {
        return frontImagesDownloader.downloadImages(articles, allowCellularOverridingSetting) { article ->
            newsFeedFrontImagesSizeCalculator.currentSizeForFrontImage(article)
        }
    }

    private fun downloadMaxSizeImages(articles: Array<NewsArticle>, allowCellularOverridingSetting: Boolean): Promise<Unit, Exception> {
        return frontImagesDownloader.downloadImages(articles, allowCellularOverridingSetting) { article ->
            newsFeedFrontImagesSizeCalculator.maxSizeForFrontImage(article)
        }
    }
}
