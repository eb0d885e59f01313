package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Mutable
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile

import java.util.concurrent.Executor

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NewsFeedFrontImagesDownloader(
        private val feedUrl: String,
        val imagesStore: NewsFeedFrontImagesStore,
        private val fetch: Fetch,
        private val screenScale: Int,
        val imagePathProvider: (String) -> String) {

    private val URL_HASH_PREFIX = "urlhash-"
    val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    /**
     * Downloads front images for the given articles of the given target sizes.
     * Front images that have already been downloaded at a given target size are not downloaded again.
     */
    fun downloadImages(articles: Array<NewsArticle>, allowCellularOverridingSetting: Boolean, imageSizeProvider: (NewsArticle) -> IntSize): Promise<Unit, Exception> {
        val imagesDownload = deferred<Unit, Exception>()

        // The work runs on the CPU pool. The returned promise is settled later, never before this
        // call returns.
        backgroundExecutor.execute(DownloadImagesTask(this, articles, imageSizeProvider, imagesDownload, allowCellularOverridingSetting))

        return imagesDownload.promise
    }

    /**
     * Starts downloading [manifest]'s images into this feed's folder of the images store.
     * [allowCellularOverridingSetting] lets the download run on cellular data whatever the
     * user's setting; Fetch downloads on any connection, so the setting is the caller's to check.
     */
    internal fun startDownload(
        manifest: Manifest,
        @Suppress("UNUSED_PARAMETER") allowCellularOverridingSetting: Boolean,
        delegate: fi.selbenix.common.richiefetch.download.Download.DownloadDelegate,
    ) {
        fetch.startDownloadingManifest(manifest, imagesStore.feedPath(feedUrl), delegate)
    }

    /**
     * Creates a manifest from NewsArticles that have images, with the target image size being controlled
     * by function passed as the second argument.
     */
    internal fun manifestFromArticles(articles: Array<NewsArticle>, imageSizeProvider: (NewsArticle) -> IntSize): Manifest {
        val mutableFiles = mutableListOf<ManifestFile>()

        for (article in articles) {
            var frontImageUrl = article.headlineImageUrl

            // Articles with a null or empty front image URL get no manifest entry.
            if (frontImageUrl == null || frontImageUrl.isEmpty()) {
                continue
            }

            var targetSize = imageSizeProvider(article)

            // Articles whose size provider returns a zero width or height are skipped instead of
            // requested.
            if (targetSize.width == 0 || targetSize.height == 0) {
                continue
            }

            val availableSize = Mutable<IntSize>()
            val articleUuid = article.uuid().toString()

            // If the store already holds a usable version, its size replaces the target, so the
            // URL and file name match the file already stored.
            if (imagesStore.imageAvailableForSize(imagePathProvider(articleUuid), targetSize, availableSize)) {
                targetSize = availableSize.value ?: targetSize
            }

            frontImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                    frontImageUrl,
                    targetSize,
                    screenScale,
                    ScaledImageUrlProvider.ScaledImageMode.CROP)

            // The size is part of the file name, so each size of one article is stored as its own
            // file.
            val fileName = imagesStore.appendSizeInformationToFileName(articleUuid, targetSize)
            // The cache key is the prefix plus a SHA-256 hash of the scaled URL, so each scaled
            // variant gets its own key.
            val manifestFile = ManifestFile(frontImageUrl, fileName, URL_HASH_PREFIX + Helpers.sha256Hash(frontImageUrl), -1L, 0)
            mutableFiles.add(manifestFile)
        }

        return Manifest(mutableFiles)
    }
}
