package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.net.URL

/**
 * Makes Singles of downloads run on a download queue.
 */
class UrlSingleFactory private constructor(private val downloadQueue: IUrlDownloadQueue) {

    /**
     * A finished response of any HTTP status. [bytes] is the body, held in memory; it is empty
     * when URLDownload did not read the body (by default, for a status other than 2xx).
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

        private const val URI_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;="
        private const val HEX_DIGITS = "0123456789ABCDEFabcdef"

        /**
         * Percent-encodes (as UTF-8) the characters that may not stand in a URI, e.g. spaces or
         * non-ASCII letters, and a % that does not start an escape. Valid escapes are kept, so an
         * already encoded URL is not encoded twice.
         */
        private fun canonicalUrl(url: URL): URL {
            val text = url.toString()
            val result = StringBuilder(text.length)
            var i = 0
            while (i < text.length) {
                val c = text[i]
                val isEscape = c == '%' && i + 2 < text.length &&
                    text[i + 1] in HEX_DIGITS && text[i + 2] in HEX_DIGITS
                if (c in URI_CHARACTERS || isEscape) {
                    result.append(c)
                    i++
                } else {
                    val codePointLength = Character.charCount(text.codePointAt(i))
                    text.substring(i, i + codePointLength).toByteArray(Charsets.UTF_8).forEach { byte ->
                        result.append('%').append(String.format("%02X", byte.toInt() and 0xFF))
                    }
                    i += codePointLength
                }
            }
            return if (result.length == text.length) url else URL(result.toString())
        }
    }
}
