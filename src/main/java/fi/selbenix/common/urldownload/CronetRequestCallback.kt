/*
 * Receives Cronet's callbacks for one URLDownload and streams the response body either to its
 * destination file or into memory. onResponseStarted records status, headers, ETag and length,
 * then either cancels with a recorded reason or opens the output and starts a read loop in which
 * each onReadCompleted writes one buffer and asks for the next. Cancel, failure and success all
 * close the output and tell the timeout handler the request is done; a reason-tagged cancel
 * becomes success or failure, and failures go to the retry handler before the listener hears the
 * download ended. Instances come from callback, which first ensures the file's parent directory
 * exists.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel

import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener
) : UrlRequest.Callback() {

    /**
     * Why this callback cancelled its own request, so onCanceled can tell a planned stop from a
     * user cancel or a timeout.
     */
    private enum class CancelReason {
        UNSATISFIABLE_RANGE,
        FULL_FILE_ON_DISK,
        SKIP_BODY_DOWNLOAD
    }

    /**
     * Set only when prepareDownload runs, so both stay null if the request ends before any body is
     * read.
     */
    private var outputStream: OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null
    /**
     * Counts bytes written during this request only; bytes already on disk from an appended resume
     * are not included.
     */
    private var receivedBytes: Long = 0
    /**
     * Taken from the Content-Length header and left at 0 when the header is absent.
     */
    private var contentLength: Long = 0

    private var cancelReason: CancelReason? = null

    /**
     * An in-memory body is copied into download.downloadedBytes before closing; a null stream
     * matches no branch, so every end path can call this.
     */
    private fun closeOutputStream(out: OutputStream?) {
        when (out) {
            is ByteArrayOutputStream -> {
                download.downloadedBytes = out.toByteArray()
                out.close()
            }
            is FileOutputStream -> {
                out.flush()
                out.close()
            }
        }
    }

    private fun prepareDownload() {
        val file = download.destinationFile
        outputStream = if (file != null) {
            // Append mode keeps bytes already on disk; onResponseStarted truncates the file later
            // if the server did not answer 206.
            val append = download.canTryResume()
            FileOutputStream(file, append)
        } else {
            ByteArrayOutputStream()
        }
        receiveChannel = Channels.newChannel(outputStream)
    }

    private fun shouldDownloadBody(): Boolean =
        download.responseInterceptor.shouldDownloadBody(
            download.httpStatusCode,
            download.requestMethod,
            download.responseHeaders
        )

    override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()

        closeOutputStream(outputStream)
        // onCancelCompleted runs for every cancel; a user cancel then stops, a cancel with no
        // recorded reason fails with TimeoutException only if the download timed out, and
        // otherwise the recorded reason picks the outcome.
        listener.onCancelCompleted(download)

        if (download.isCanceled) return

        if (cancelReason == null) {
            if (download.didTimeout()) {
                onFailed(request, info, TimeoutException())
            }
            return
        }

        when (cancelReason) {
            CancelReason.UNSATISFIABLE_RANGE -> {
                Log.debug { "Failing request due to unsatisfiable range." }
                // Flags the next retry to check for a full file, then takes the normal failure
                // path so the retry handler can act on it.
                download.checkForFullFileInNextRetry = true
                onFailed(request, info, UnsatisfiableRangeException())
            }
            CancelReason.FULL_FILE_ON_DISK -> {
                // Reports the whole length as done, e.g. 5000 of 5000, since no bytes were read in
                // this request.
                download.onProgressUpdate(contentLength, contentLength)
                onSucceeded(request, info)
            }
            CancelReason.SKIP_BODY_DOWNLOAD -> {
               onSucceeded(request, info)
            }
            null -> {}
        }
    }

    override fun onFailed(request: UrlRequest?, info: UrlResponseInfo?, error: CronetException) {
        timeoutHandler.didComplete()

        closeOutputStream(outputStream)

        if (download.isCanceled) return

        // A non-null result is run instead of reporting the failure; null makes the failure final
        // and it goes to both listeners.
        val retrier = retryHandler.retryRequest(error)
        if (retrier != null) {
            retrier()
        } else {
            Log.debug { "Download failed for URL: ${download.url}" }

            download.notifyListenerOnDownloadComplete(false, error)
            listener.onDownloadCompleted(download)
        }
    }

    override fun onReadCompleted(
        request: UrlRequest?,
        info: UrlResponseInfo?,
        byteBuffer: ByteBuffer?
    ) {
        timeoutHandler.didRead()

        if (download.isCanceled) {
            request?.cancel()
            return
        }

        // flip limits the buffer to the bytes Cronet just filled, so the channel writes only
        // those.
        byteBuffer?.flip()
        try {
            receiveChannel?.write(byteBuffer)
        } catch (e: IOException) {
            // A write error is logged and rethrown, so the request fails instead of reading on.
            Log.error(e)
            throw e
        }
        // After the write, position marks how far the channel consumed the buffer, which is added
        // to the running total.
        receivedBytes += byteBuffer?.position() ?: 0

        download.onProgressUpdate(receivedBytes, contentLength)
        // clear readies the same buffer for the next read, so one buffer serves the whole body.
        byteBuffer?.clear()

        request?.read(byteBuffer)
    }

    override fun onRedirectReceived(request: UrlRequest?, info: UrlResponseInfo?, newLocation: String?) {
        timeoutHandler.didReceiveResponse()

        if (download.isCanceled) {
            request?.cancel()
            return
        }

        Log.verbose { "Redirect: ${download.url} -> $newLocation" }

        // Only redirects that change scheme other than http to https are rejected; throwing from
        // the callback makes Cronet fail the request.
        val schemeChanged = info?.url?.let { url ->
            newLocation?.let {
                !shouldAllowRedirect(URL(url), newLocation)
            }
        }
        if (schemeChanged == true) {
            throw IOException("HTTP scheme changed, not allowing redirect")
        }

        // A non-null result replaces this request: it is cancelled and the returned function runs
        // instead of following the redirect.
        val cookieRedirector = retryHandler.cookieRedirectRequest(info, newLocation)
        if (cookieRedirector != null) {
            request?.cancel()
            cookieRedirector()
        } else {
            request?.followRedirect()
        }
    }

    fun shouldAllowRedirect(previousUrl: URL, newLocation: String?): Boolean {
        // Resolves newLocation against the previous URL, so a relative location keeps the old
        // scheme; e.g. https to http gives false, http to https gives true.
        val newUrl = URL(previousUrl, newLocation)
        val sameScheme = previousUrl.protocol == newUrl.protocol
        val upgradeScheme = previousUrl.protocol == "http" && newUrl.protocol == "https"
        return sameScheme || upgradeScheme
    }

    override fun onResponseStarted(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didReceiveResponse()

        if (download.isCanceled) {
            request?.cancel()
            return
        }

        Log.verbose { "${download.url}: $info" }

        // Status and headers are stored before the checks below, because shouldDownloadBody reads
        // them from the download.
        info?.allHeaders?.let { download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(it) }
        info?.let { download.httpStatusCode = it.httpStatusCode }

        info?.allHeaders?.getCaseInsensitive("ETag")?.let { download.etag = it.firstOrNull() }

        info?.allHeaders?.getCaseInsensitive("Content-Length")?.let {
            contentLength = it.firstOrNull()?.toLong() ?: 0L
        }
        download.expectedContentLength = contentLength

        download.notifyListenerOnReceivedResponse()

        // Each early exit records its reason before cancelling, so onCanceled turns it into
        // failure or success rather than a silent stop.
        if (info?.httpStatusCode == 416) {
            cancelReason = CancelReason.UNSATISFIABLE_RANGE
            request?.cancel()
            return
        }
        if (retryHandler.isFullFileOnDisk(contentLength)) {
            cancelReason = CancelReason.FULL_FILE_ON_DISK
            request?.cancel()
            return
        }
        if (!shouldDownloadBody()) {
            cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
            request?.cancel()
            return
        }

        prepareDownload()

        val buffer = ByteBuffer.allocateDirect(65536)

        (outputStream as? FileOutputStream)?.let {
            // Unless this is a resume answered with 206 Partial Content, a full body must
            // overwrite the appended file instead of following its old bytes.
            if (!download.canTryResume() || download.httpStatusCode != HttpURLConnection.HTTP_PARTIAL) {
                it.channel.truncate(0)
            }
        }

        // Starts the read loop; each onReadCompleted issues the next read until Cronet reports the
        // end.
        request?.read(buffer)

        timeoutHandler.didStartReading()
    }

    override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()

        closeOutputStream(outputStream)

        // The output is closed before the cancel check, so a cancelled download still releases its
        // file.
        if (download.isCanceled) return

        Log.debug { "Download completed successfully, URL: ${download.url}, status: ${download.httpStatusCode}" }

        download.notifyListenerOnDownloadComplete(true, null)
        listener.onDownloadCompleted(download)
    }

    companion object {
        fun callback(
            download: URLDownload,
            retryHandler: CronetRetryHandler,
            timeoutHandler: CronetRequestTimeoutHandler,
            listener: CronetRequestCompletionListener
        ): CronetRequestCallback? {
            val destinationFile = download.destinationFile
            // Returns null when the parent directory is missing and cannot be created, so no
            // request starts that could not write its file.
            if (destinationFile != null) {
                val parentDir = destinationFile.parentFile
                if (parentDir?.exists() == false && !parentDir.mkdirs()) {
                    Log.error { "Could not create parent directory for file at: $parentDir" }
                    return null
                }
            }

            return CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
    }

}
