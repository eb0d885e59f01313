/*
 * Builds Cronet UrlRequests for a URLDownload and pairs each one with its own timeout handler.
 * request creates a fresh CronetRequestTimeoutHandler. cronetRequest then resolves the URL and
 * attaches a callback that ties together the download, retry handler, timeout handler and
 * completion listener. It copies the method, headers, a resume Range and any upload body onto the
 * builder. The built request is also stored on the download as its networkRequest. Retries come
 * back through this same factory, so passing an existing retry handler keeps a single retry count
 * across attempts.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.getCaseInsensitive
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine
import org.chromium.net.UrlRequest
import org.chromium.net.apihelpers.UploadDataProviders

class CronetRequestFactory(
    private val engine: CronetEngine,
    private val requestExecutor: Executor,
    private val listener: CronetRequestCompletionListener
) {
    /**
     * Returns a Request that is built but not started; the retry paths call start() on it
     * themselves.
     */
    @JvmOverloads
    fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler? = null,
        checkForFullFileFirst: Boolean = false,
        urlString: String? = null
    ): Request {
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        val cronetRequest = cronetRequest(
            urlDownload = download,
            retryHandler = retryHandler,
            timeoutHandler = timeoutHandler,
            checkForFullFileFirst = checkForFullFileFirst,
            urlString = urlString
        )
        return Request(download, cronetRequest, timeoutHandler)
    }

    private fun cronetRequest(
        urlDownload: URLDownload,
        retryHandler: CronetRetryHandler?,
        timeoutHandler: CronetRequestTimeoutHandler,
        checkForFullFileFirst: Boolean,
        urlString: String?
    ): UrlRequest {
        // An explicit urlString, as passed by the cookie redirect path, overrides the download's
        // own URL.
        val urlToFetch = urlString ?: urlDownload.url.toString()

        // When no retry handler is supplied, a new one is made, so its retry count starts again at
        // zero.
        val urlCallback = CronetRequestCallback.callback(
            urlDownload,
            retryHandler ?: CronetRetryHandler(urlDownload, this),
            timeoutHandler,
            listener
        )
        val builder = engine.newUrlRequestBuilder(
            urlToFetch, urlCallback, requestExecutor)
        builder.setHttpMethod(urlDownload.requestMethodString())

        // Entries with a null value are skipped, and both names and values go through lossy ASCII
        // conversion before being added.
        urlDownload.requestHeaders?.forEach { entry ->
            entry.value?.let {
                builder.addHeader(
                    HeaderUtils.lossyConvertToAscii(entry.key),
                    HeaderUtils.lossyConvertToAscii(it)
                )
            }
        }

        // Resume example: an existing 1000-byte file sends bytes=1000-, or bytes=999- when
        // checkForFullFileFirst is set. An empty or missing file sends no Range header.
        urlDownload.destinationFile?.let { file ->
            if (file.exists() && urlDownload.canTryResume()) {
                val rangeBegin = file.length()
                if (rangeBegin > 0) {
                    // Step back one byte so the server returns data even when the file is already complete
                    val rangeBeginValue = if (checkForFullFileFirst) rangeBegin - 1 else rangeBegin
                    // The chosen start offset is recorded on the download, matching the header
                    // that is sent.
                    urlDownload.rangeBeginValue = rangeBeginValue
                    builder.addHeader(
                        "Range",
                        "bytes=" + rangeBeginValue + "-"
                    )
                }
            }
        }

        urlDownload.bytesToUpload?.let { bytes ->
            if (urlDownload.requestHeaders?.getCaseInsensitive("content-type") == null) {
                urlDownload.contentType?.let {
                    builder.addHeader("Content-Type", it)
                } ?: run {
                    builder.addHeader("Content-Type", "application/octet-stream")
                }
            }
            builder.setUploadDataProvider(UploadDataProviders.create(bytes), requestExecutor)
        }

        val urlRequest = builder.build()
        // Stored on the download so this request can be cancelled through it.
        urlDownload.networkRequest = CancelableCronetRequest(urlRequest)
        return urlRequest
    }
}
