/*
 * Cancels a Cronet request when the connect, read or whole-call limits taken from the URLDownload
 * run out. enableTimeouts must run first: it keeps the request, creates main-looper Handlers, and
 * starts the connect and call timers. The did* callbacks then reset the timers as data arrives.
 * When any timer fires, the download is marked as timed out and the request is cancelled.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed
import org.chromium.net.UrlRequest

class CronetRequestTimeoutHandler(
    private val urlDownload: URLDownload
) {
    private var request: UrlRequest? = null
    private var connectTimeoutHandler: Handler? = null
    private var readTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null

    private val connectTimeout: Long
        get() = urlDownload.connectTimeout

    private val readTimeout: Long
        get() = urlDownload.readTimeout

    private val callTimeout: Long
        get() = urlDownload.callTimeout

    init {
        // Each new handler resets this flag, so a timeout from an earlier attempt does not carry
        // over.
        urlDownload.didTimeout = false
    }

    private fun clearTimeouts() {
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    fun didComplete() {
        clearTimeouts()
    }

    private fun didReceiveData() {
        // When we receive data, the connection timeout is dropped and the read and call
        // timeout timers are restarted.
        clearTimeouts()

        // Before enableTimeouts, or after timeout() has nulled the handlers, these posts do
        // nothing.
        readTimeoutHandler?.postDelayed(readTimeout) {
            timeout()
        }
        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun didRead() {
        didReceiveData()
    }

    fun didStartReading() {
        didReceiveData()
    }

    fun enableTimeouts(request: UrlRequest) {
        this.request = request
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())

        connectTimeoutHandler?.postDelayed(connectTimeout) {
            timeout()
        }
        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    private fun timeout() {
        Log.debug { "Request timed out." }
        clearTimeouts()
        // Nulling the handlers stops later callbacks from rearming timers on a request that is
        // already cancelled.
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null
        urlDownload.didTimeout = true
        request?.cancel()
        request = null
    }
}
