/*
 * Builds download manifests for a news article's files and downloads them into a directory. The
 * companion turns an article into a manifest holding one asset type: either its non-image assets,
 * or the photos that the HTML does or does not need, each scaled to the screen. An instance hands
 * such a manifest to the fetch library on a CPU executor and reports a single boolean through the
 * completion.
 */
package fi.selbenix.maggio.library.news.asset

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleAssetType
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile
import java.util.concurrent.Executor

class NewsArticleAssetProvider(
    private val manifest: Manifest,
    private val assetDir: String,
    private val fetch: Fetch,
) {

    fun fetchAssets(
        forceDownload: Boolean,
        completion: (success: Boolean) -> Unit,
    ) {
        // An empty manifest completes with true right away on the caller's thread, without using
        // the executor; otherwise the callback comes later from the delegate.
        if (manifest.files.isEmpty()) {
            completion(true)
        } else {
            fetchAssetsForNonEmptyManifest(forceDownload, completion)
        }
    }

    private fun fetchAssetsForNonEmptyManifest(
        forceDownload: Boolean,
        completion: (success: Boolean) -> Unit,
    ) {
        // The download starts off the calling thread, and the delegate calls the completion when
        // the fetch library reports success or failure.
        backgroundExecutor.execute {
            // The delegate reports the overall result of the download to the completion
            val delegate = NewsArticleAssetProviderFetchAssetsForNonEmptyManifestDelegate(completion)
            fetch.startDownloadingManifest(manifest, assetDir, delegate, forceDownload)
        }
    }

    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    companion object {

        private const val URL_HASH_PREFIX = "urlhash-"

        /**
         * Each call collects only one asset type, and any other enum value yields an empty
         * manifest, so callers needing every file must build one manifest per type.
         */
        fun manifestFromArticle(article: NewsArticle, assetType: NewsArticleAssetType, screenSize: IntSize, maxDim: Int): Manifest {
            val files:MutableList<ManifestFile> = mutableListOf()
            when (assetType) {
                NewsArticleAssetType.NON_IMAGE_ASSETS -> {
                    files.addAll(nonImageFiles(article))
                }
                NewsArticleAssetType.IMAGES_USED_IN_HTML -> {
                    files.addAll(imageFiles(article, screenSize, maxDim, true))
                }
                NewsArticleAssetType.IMAGES_NOT_USED_IN_HTML -> {
                    files.addAll(imageFiles(article, screenSize, maxDim, false))
                }
                else -> {
                }
            }

            return Manifest(files)
        }

        /**
         * Only photos whose requiredByHtml equals returningRequired and that have a localName are
         * kept. The download URL is the FIT-scaled URL with "&quality=75" appended. The third
         * argument hashes the unscaled photo.url, so it does not change with screenSize or maxDim.
         */
        private fun imageFiles(article: NewsArticle, screenSize: IntSize, maxDim: Int, returningRequired: Boolean): List<ManifestFile> {

            val files: MutableList<ManifestFile> = mutableListOf()
            article.photoGalleries?.forEach { photoGallery ->
                photoGallery.forEach { photo ->
                    val fileName = photo.localName
                    if (fileName != null) {
                        if (photo.requiredByHtml == returningRequired) {
                            val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(photo.url, screenSize, maxDim, ScaledImageUrlProvider.ScaledImageMode.FIT) + "&quality=75"

                            files.add(ManifestFile(scaledImageUrl, fileName, URL_HASH_PREFIX + Helpers.sha256Hash(photo.url), -1L, 0))
                        }
                    }
                }
            }
            return files
        }

        /**
         * A null assets list gives an empty list. Every other asset is kept as-is, with no
         * filtering or scaling.
         */
        private fun nonImageFiles(article: NewsArticle): MutableList<ManifestFile> {
            return article.assets?.map { asset ->
                ManifestFile(asset.url, asset.localName, URL_HASH_PREFIX + Helpers.sha256Hash(asset.url), -1L, 0)
            }?.toMutableList() ?: mutableListOf()
        }
    }
}
