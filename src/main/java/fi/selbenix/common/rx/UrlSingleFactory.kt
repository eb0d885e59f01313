package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import fi.selbenix.rxjava.Single
import java.net.URL

/**
 * Makes Singles of downloads run on a download queue.
 */
class UrlSingleFactory private constructor(private val downloadQueue: IUrlDownloadQueue) {

    /**
     * A finished response: any HTTP status, with the body held in memory.
     */
    class Memory(
        val statusCode: Int,
        val bytes: ByteArray,
        val headers: Map<String, String>,
    )

    /**
     * The download is queued when the Single is subscribed, and canceled if the subscription is
     * disposed before it finishes. The Single fails with [DownloadError] only when no HTTP response
     * came; any status code is a success for the caller to look at.
     */
    fun makeMemorySingle(request: UrlDownloadRequest): Single<Memory> = Single.create { emitter ->
        val url = if (request.preserveUri) request.url else canonicalUrl(request.url)
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        download.requestMethod = request.method
        request.body?.let { download.bytesToUpload = it }
        request.headers?.forEach { (name, value) -> download.setRequestHeader(name, value) }
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                if (success) {
                    emitter.onSuccess(Memory(download.httpStatusCode, download.downloadedBytes, download.responseHeaders))
                } else {
                    emitter.tryOnError(DownloadError(request.url, e))
                }
            }
        })
        emitter.setCancellable { download.cancel() }
        downloadQueue.queueDownload(download)
    }

    companion object {
        @JvmStatic
        fun make(downloadQueue: IUrlDownloadQueue): UrlSingleFactory = UrlSingleFactory(downloadQueue)

        /**
         * An URL that is not http(s) or that OkHttp cannot parse is sent as it is.
         */
        private fun canonicalUrl(url: URL): URL = url.toString().toHttpUrlOrNull()?.toUrl() ?: url
    }
}
