package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setIfNoneMatch

/**
 * Runs a download conditionally on the etag its delegate keeps: the server answers 304 when the
 * content is unchanged. A new etag is handed to the delegate before it is told the result.
 */
class EtagDownload(
    private val download: URLDownload,
    private val downloadQueue: IUrlDownloadQueue
) {
    enum class Result {
        SUCCESS,
        NOT_MODIFIED,
        FAILED
    }

    interface Delegate {
        /** The etag of the content the caller has; null requests the content unconditionally. */
        var etag: String?

        fun onDownloadCompleted(download: URLDownload, result: Result)
    }

    fun download(delegate: Delegate) {
        download.setIfNoneMatch(delegate.etag)
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                val status = download.httpStatusCode
                val result = when {
                    !success -> Result.FAILED
                    status == 304 -> Result.NOT_MODIFIED
                    status / 100 == 2 -> {
                        delegate.etag = download.etag
                        Result.SUCCESS
                    }
                    else -> Result.FAILED
                }
                delegate.onDownloadCompleted(download, result)
            }
        }
        downloadQueue.queueDownload(download)
    }
}
