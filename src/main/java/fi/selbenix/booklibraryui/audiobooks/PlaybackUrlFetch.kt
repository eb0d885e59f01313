/*
 * Resolves audiobook URLs to playback URLs. Each URL is downloaded into memory, with a bearer
 * Authorization header when a token is given, and its body is parsed as JSON into a
 * PlaybackUrlResponse whose url is emitted. The per-URL Singles are then combined with Single.zip
 * into one list.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.unsafeCast
import fi.selbenix.rxjava.Single

import java.net.URL

class PlaybackUrlFetch(
    downloadQueue: IUrlDownloadQueue,
) {

    /**
     * Requests with preserveUri set and unwraps the list; index 0 exists because exactly one URL
     * was passed in.
     */
    fun playbackUrl(url: URL, bearerToken: String?): Single<URL> =
        playbackUrls(listOf(url), bearerToken, true).map { it[0] }

    fun playbackUrls(urls: List<URL>, bearerToken: String?, preserveUrls: Boolean = false): Single<List<URL>> {
        val urlOrErrorSingles = urls.map { url ->
            val headers = bearerToken?.let { mapOf("Authorization" to "Bearer $it") }
            urlSingleFactory.makeMemorySingle(
                UrlDownloadRequest(
                    url = url,
                    headers = headers,
                    preserveUri = preserveUrls
                )
            ).flatMap { memory ->
                val statusCode = memory.statusCode
                // Any 2xx or 3xx status is parsed: 302 reaches the parser, while 404 becomes
                // BadHttpStatus.
                if (statusCode in 200..399) {
                    try {
                        // The decoded text is kept so both error paths can attach the raw body.
                        val json = String(memory.bytes)
                        val response = gson.fromJson(json, PlaybackUrlResponse::class.java)
                        if (response != null) {
                            Single.just(response.url)
                        } else {
                            Single.error(AudiobooksError.BadResponse(url, json, memory.statusCode))
                        }
                    } catch (e: Exception) {
                        val json = String(memory.bytes)
                        Single.error(AudiobooksError.BadResponse(url, json, memory.statusCode, e))
                    }
                } else {
                    Single.error(AudiobooksError.BadHttpStatus(url, memory.statusCode))
                }
            }
        }
        // Each element is cast to URL, the type every successful inner Single emits.
        return Single.zip(urlOrErrorSingles) { it.map { urlOrError -> urlOrError.unsafeCast<URL>() } }
    }

    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val gson = GsonProvider.defaultGson
}
