/*
 * Keeps cover images in a disk cache, with one file per cover URL, and downloads missing ones
 * through a shared download queue. A fetch does one of three things: it returns the cached file at
 * once, it reuses a download already running for the same URL, or it queues a download. A queued
 * download fetches a height-limited variant to a temporary file and renames it into the cover
 * directory when the HTTP status is 2xx. The activeDownloads map ties concurrent requests to one
 * pending result, and the completion listener removes the entry before signalling.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.net.URL

class CoverImageStore(
    context: Context,
    private val coverImageDirectory: File,
    private val downloadTempDirectory: File,
    private val downloadQueue: IUrlDownloadQueue
) {
    /**
     * Keyed by the unscaled URL string. An entry is added after the download is queued and removed
     * in its completion listener, whatever the outcome.
     */
    internal val activeDownloads = mutableMapOf<String, Single<File>>()
    /**
     * Height limit in pixels, truncated from the dimension resource and passed as the requested
     * height when the download URL is built.
     */
    private val maxCoverHeight = context.resources.getDimension(R.dimen.audiobooksMaxCoverHeight).toInt()

    init {
        if (!coverImageDirectory.exists() && !coverImageDirectory.mkdirs()) {
            Log.warn { "Could not create cover image dir: $coverImageDirectory" }
        }
    }

    fun allCoverImageFiles(): Array<File>? = coverImageDirectory.listFiles()

    fun isCoverDownloaded(url: URL) = coverImageFile(url).exists()
    /**
     * The file name is derived from the full URL string by Helpers.sha256Hash, so the same URL
     * string gives the same file on every call.
     */
    fun coverImageFile(url: URL): File = File(coverImageDirectory, Helpers.sha256Hash(url.toString()))

    fun fetchCoverImage(url: URL): Single<File> {
        if (isCoverDownloaded(url)) {
            return Single.just(coverImageFile(url))
        }
        val urlString = url.toString()
        val existingDownload = activeDownloads[urlString]
        if (existingDownload != null) {
            return existingDownload
        }

        // Only the request uses the scaled URL. The cache file name below comes from the original
        // url, so isCoverDownloaded finds the file later.
        val scaledUrl = URL(ScaledImageUrlProvider.scaledImageUrl(urlString, requestedWidth = 0, requestedHeight = maxCoverHeight, scale = 1))
        val destinationFile = coverImageFile(url)
        // Downloading into a separate directory keeps partial data out of the cover directory
        // until the rename.
        val tempFile = File(downloadTempDirectory, destinationFile.name + ".coverdownload")
        val subject = SingleSubject.create<File>()
        val urlDownload = downloadQueue.urlDownloadFactory.downloadToFile(scaledUrl, tempFile)
        urlDownload.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // The entry is removed first, so a call made after a failure starts a fresh
                // download instead of getting the finished subject.
                activeDownloads.remove(urlString)
                if (!success) {
                    onCompletionOnError(subject, e, destinationFile)
                    return
                }

                val httpStatusCode = download.httpStatusCode
                // Integer division accepts 200 to 299. For example, 204 / 100 is 2, while 404 /
                // 100 is 4 and goes to the error branch.
                if (httpStatusCode / 100 == 2) {
                    if (destinationFile.exists() && !destinationFile.delete()) {
                        Log.warn { "Could not delete existing destination file: $destinationFile" }
                    }

                    if (tempFile.renameTo(destinationFile)) {
                        subject.onSuccess(destinationFile)
                    } else {
                        val message = "Could not move downloaded file ($tempFile) to destination file: $destinationFile"
                        Log.warn { message }
                        subject.onError(Exception(message))
                    }
                } else {
                    onCompletionOnError(subject, e, destinationFile)
                    return
                }
            }

            private fun onCompletionOnError(
                subject: SingleSubject<File>,
                e: Exception?,
                destinationFile: File
            ) {
                // Falls back to a generic exception when the download reported none, so
                // subscribers always receive an error value.
                subject.onError(e ?: Exception("Download failed: $destinationFile"))
            }
        })

        downloadQueue.queueDownload(urlDownload)
        activeDownloads[urlString] = subject
        return subject
    }

    /**
     * Names a file by the Guid string in the same directory. removeUnusedCovers deletes such
     * files, because it keeps only names that coverImageFile builds from current URLs.
     */
    fun legacyCoverImageFile(guid: Guid) = File(coverImageDirectory, guid.toString())
}
