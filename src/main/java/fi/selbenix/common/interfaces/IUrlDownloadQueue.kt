package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

/** A queue that runs URL downloads, and the factory that creates downloads for it. */
interface IUrlDownloadQueue {
    val urlDownloadFactory: UrlDownloadFactory

    fun queueDownload(download: URLDownload)

    /** With forceFirst, the download is put at the front of the queue. */
    fun queueDownload(download: URLDownload, forceFirst: Boolean)

    fun cancelAllDownloads()

    /** Cancels queued downloads of the same URL and queues this one first. */
    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)

    fun setMaxConcurrentDownloads(maxConcurrent: Int)
}
