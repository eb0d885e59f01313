package fi.selbenix.common.urldownload

import org.chromium.net.UrlRequest

/** A built Cronet request of a download; start() arms its timeouts and starts it. */
class Request(
    val download: URLDownload,
    private val urlRequest: UrlRequest,
    private val timeoutHandler: CronetRequestTimeoutHandler
) {
    fun start() {
        timeoutHandler.enableTimeouts(urlRequest)
        urlRequest.start()
    }
}
