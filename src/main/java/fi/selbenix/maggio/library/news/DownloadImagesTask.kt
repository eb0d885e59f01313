package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import nl.komponents.kovenant.Deferred

/**
 * Downloads the front images of [articles] (at the sizes [sizeProvider] gives) into the images
 * store of [downloader]'s feed; [imagesDownload] is settled when the download ends. Articles with
 * nothing to download settle it at once.
 */
internal class DownloadImagesTask(
    val downloader: NewsFeedFrontImagesDownloader,
    private val articles: Array<NewsArticle>,
    private val sizeProvider: (NewsArticle) -> IntSize,
    val imagesDownload: Deferred<Unit, Exception>,
    private val allowCellularOverridingSetting: Boolean,
) : Runnable {
    override fun run() {
        val manifest = downloader.manifestFromArticles(articles, sizeProvider)
        if (manifest.files.isEmpty()) {
            imagesDownload.resolve(Unit)
            return
        }
        downloader.startDownload(manifest, allowCellularOverridingSetting, DownloadImagesDelegate(this))
    }
}
