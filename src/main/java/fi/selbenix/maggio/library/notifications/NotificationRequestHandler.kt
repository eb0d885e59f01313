/*
 * Sends push-token registration and deregistration requests as JSON POSTs through a download
 * queue. Each request needs a URL from the push notification config. While no config is available,
 * requests wait in deferredRequests until sendDeferredRequests retries them in their original
 * order. Downloads are built and queued on the main thread, and their outcome is only logged.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadListener

import java.net.URL
import java.nio.charset.Charset

import org.json.JSONObject

/**
 * The manager class for handling notification registration and deregistration requests.
 *
 * @param downloadQueue A download queue for sending requests.
 * @param pushNotificationConfigProvider An object providing notification configuration.
 */
internal class NotificationRequestHandler(
    private val downloadQueue: IUrlDownloadQueue,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
) {
    /**
     * Holds requests in arrival order; only sendDeferredRequests empties it.
     */
    private val deferredRequests: ArrayList<Request> = ArrayList()

    /**
     * A data class, so its generated toString shows the type and body in log lines.
     */
    data class Request(
        val requestType: RequestType,
        val body: JSONObject,
    )

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Requests that still cannot be sent are deferred again by sendRequest
            val requests = ArrayList(deferredRequests)
            deferredRequests.clear()
            requests.forEach {
                sendRequest(it)
            }
        }
    }

    private fun sendRequest(request: Request) {
        val pushUrl = getRequestUrl(request.requestType)
        if (pushUrl != null) {
            queueDownload(request, pushUrl)
        } else {
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    /**
     * Returns null when the provider has no config yet, which sendRequest treats as a reason to
     * defer. Both request types resolve to registrationUrl.
     */
    private fun getRequestUrl(type: RequestType) = pushNotificationConfigProvider
        .getPushNotificationConfig()?.run {
            when (type) {
                RequestType.REGISTER ->
                    registrationUrl

                RequestType.DEREGISTER ->
                    registrationUrl
            }
        }

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    private fun queueDownload(request: Request, url: URL) {
        Log.debug("Queueing request: $request")
        // Posting to the main looper lets callers on any thread queue requests, while the download
        // itself is created and queued there.
        Handler(Looper.getMainLooper()).post {
            downloadQueue.urlDownloadFactory
                .downloadToMemory(url)
                .apply {
                    requestMethod = URLDownload.RequestMethod.POST
                    contentType = "application/json"
                    bytesToUpload = request.body.toString().toByteArray(Charset.forName("UTF-8"))
                    setListener(object : URLDownloadListener {
                        override fun downloadSucceeded(download: URLDownload) {
                            Log.debug("Request succeeded: $request")
                        }

                        // A failed request is logged and dropped; it is not added back to
                        // deferredRequests.
                        override fun downloadFailed(download: URLDownload, error: Exception?) {
                            Log.warn("Request failed: $request")
                        }
                    })
                }
                .let {
                    downloadQueue.queueDownload(it)
                }
        }
    }
}
