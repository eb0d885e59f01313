/*
 * Sends one composition member's recommendation requests to one server and turns the answer into a
 * RecommendationsResult. fetch first gets a token, using an empty one for a non-detailed server
 * without calling the token provider. download then posts the body from requestBody and hands the
 * download to EtagDownload, which reports success, not-modified or failure through its delegate.
 * On success, parse reads either a bare list or an object's "recommendations" list.
 */
package fi.selbenix.booklibraryui.recommendations

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.net.URL

/**
 * Posts the recommendation requests of a composition member to one recommendations server
 * ([prefixUrl]) and reads the titled groups it answers. A [detailed] server (customer
 * recommendations) is personal: the user's token goes with the request when there is one.
 */
class RecommendationsNetworking(
    private val prefixUrl: URL,
    private val detailed: Boolean,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val tokenProvider: TokenProvider,
    private val gson: Gson
) {
    fun fetch(requests: RecommendationsRequests, etag: String?): Single<RecommendationsResult> {
        // The download starts only after the token Single emits, so a detailed server waits for
        // the token provider's callback.
        return token().flatMap { token -> download(requests, etag, token.orEmpty()) }
    }

    private fun token(): Single<String> {
        if (!detailed) {
            return Single.just("")
        }
        // The provider answers through a callback. A null token becomes an empty string, so the
        // request goes without a bearer header instead of failing.
        return Single.create { emitter ->
            tokenProvider.token(
                TokenProvider.RequestReason.NoToken(),
                TokenProvider.TokenRequestTrigger.READING_LIST_SYNC
            ) { emitter.onSuccessIfNotDisposed(it.orEmpty()) }
        }
    }

    private fun download(requests: RecommendationsRequests, etag: String?, token: String): Single<RecommendationsResult> {
        return Single.create { emitter ->
            val download = downloadFactory.downloadToMemory(prefixUrl)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.contentType = "application/json"
            download.bytesToUpload = requestBody(requests).toByteArray(Charsets.UTF_8)
            if (token.isNotEmpty()) {
                download.setBearerToken(token)
            }
            // Starts as the etag passed in. The delegate's setter overwrites it when EtagDownload
            // reports a new one, and the SUCCESS result carries that value.
            var newEtag: String? = etag
            EtagDownload(download, downloadQueue).download(object : EtagDownload.Delegate {
                override var etag: String?
                    get() = etag
                    set(value) {
                        newEtag = value
                    }

                override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                    when (result) {
                        // If a successful answer can't be parsed, the Single fails instead of
                        // giving the caller an empty result.
                        EtagDownload.Result.SUCCESS -> try {
                            emitter.onSuccessIfNotDisposed(RecommendationsResult(parse(download.responseAsUTF8String), newEtag, result))
                        } catch (e: Exception) {
                            emitter.onErrorIfNotDisposed(e)
                        }
                        // Not modified gives no groups and keeps the caller's etag, so the caller
                        // can keep its earlier answer.
                        EtagDownload.Result.NOT_MODIFIED ->
                            emitter.onSuccessIfNotDisposed(RecommendationsResult(emptyList(), etag, result))
                        EtagDownload.Result.FAILED ->
                            emitter.onErrorIfNotDisposed(Exception("Recommendations download failed: HTTP ${download.httpStatusCode}"))
                    }
                }
            })
        }
    }

    /** The member's requests as they are; a detailed server is also told to answer with titled groups. */
    private fun requestBody(requests: RecommendationsRequests): String {
        if (!detailed) {
            return requests.body
        }
        // The body is parsed as JSON. JSON that is not an object, such as an array, is sent
        // re-serialized without the flag. For example, {"items":[]} becomes
        // {"items":[],"detailed":true}.
        val body = JsonParser.parseString(requests.body)
        if (body.isJsonObject) {
            body.asJsonObject.addProperty("detailed", true)
        }
        return body.toString()
    }

    private fun parse(json: String): List<Recommendations> {
        val element = JsonParser.parseString(json)
        val list = if (element.isJsonObject) element.asJsonObject.get("recommendations") else element
        val type = object : TypeToken<List<Recommendations>>() {}.type
        // orEmpty covers an answer object with no "recommendations" key, for which Gson gives
        // null.
        return gson.fromJson<List<Recommendations>>(list, type).orEmpty()
    }
}
