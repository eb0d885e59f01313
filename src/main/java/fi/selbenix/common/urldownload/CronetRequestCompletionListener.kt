package fi.selbenix.common.urldownload

/** Told by a request's callback when a download has finished or its cancel has completed. */
interface CronetRequestCompletionListener {
    fun onDownloadCompleted(download: URLDownload)

    fun onCancelCompleted(download: URLDownload)
}
