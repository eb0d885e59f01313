/*
 * Turns the fetch library's download callbacks into one boolean completion: true on success, false
 * on failure.
 */
package fi.selbenix.maggio.library.news.asset

import fi.selbenix.common.richiefetch.download.Download

class NewsArticleAssetProviderFetchAssetsForNonEmptyManifestDelegate(
    private val completion: (success: Boolean) -> Unit,
) : Download.DownloadDelegate {

    /**
     * The exception is dropped, so callers only learn that the download failed, not why.
     */
    override fun onDownloadFail(download: Download, exception: Exception) {
        completion(false)
    }

    override fun onDownloadProgress(
        download: Download, downloadedBytes: Long,
        totalBytes: Long,
    ) {
    }

    override fun onDownloadSuccess(download: Download) {
        completion(true)
    }

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
    }
}
