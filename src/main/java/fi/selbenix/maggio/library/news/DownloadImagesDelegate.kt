package fi.selbenix.maggio.library.news

import fi.selbenix.common.richiefetch.download.Download

internal class DownloadImagesDelegate(private val task: DownloadImagesTask) : Download.DownloadDelegate {

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
        // The path is relative to the feed's folder; it is converted to the store's image path
        // before notifying, since loaders compare against that path.
        val storedPath = task.downloader.imagePathProvider(fileRelativePath)
        task.downloader.imagesStore.newImageAvailable(task.downloader.imagesStore.imagePathFromStoredPath(storedPath))
    }

    override fun onDownloadProgress(download: Download, bytesDownloaded: Long, totalBytes: Long) {

    }

    override fun onDownloadFail(download: Download, error: Exception?) {
        // A null error still rejects, with a generic exception.
        task.imagesDownload.reject(error ?: Exception("Could not download section front images"))
    }

    override fun onDownloadSuccess(download: Download) {
        task.imagesDownload.resolve(Unit)
    }
}
