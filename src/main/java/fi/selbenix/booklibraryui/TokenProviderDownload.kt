package fi.selbenix.booklibraryui

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single

/**
 * Runs a download that needs the user's access token: asks [tokenProvider] for one, sends it as a
 * bearer token, and when the server refuses it (401 / 403) asks for a new one and tries once more.
 * Succeeds with the finished download on a 2xx or 304 status; fails with [UnknownException] on
 * any other status, and when there is no token.
 */
class TokenProviderDownload(
    private val tokenProvider: TokenProvider,
    private val downloadQueue: IUrlDownloadQueue,
) {
    /** The server answered [httpStatusCode], which is no success. */
    class UnknownException(val httpStatusCode: Int) : Exception("HTTP status $httpStatusCode")

    /** No access token could be had (the user is not signed in). */
    class NoTokenException : Exception("No access token")

    fun perform(
        createDownload: () -> URLDownload,
        triggerTokenRequest: TokenProvider.TokenRequestTrigger,
    ): Single<URLDownload> =
        attempt(createDownload, triggerTokenRequest, TokenProvider.RequestReason.NoToken(), retryOnRefusal = true)

    private fun attempt(
        createDownload: () -> URLDownload,
        trigger: TokenProvider.TokenRequestTrigger,
        reason: TokenProvider.RequestReason,
        retryOnRefusal: Boolean,
    ): Single<URLDownload> =
        tokenProvider.token(reason, trigger).flatMap { (token) ->
            if (token == null) {
                Single.error(NoTokenException())
            } else {
                run(createDownload().also { it.setBearerToken(token) })
            }
        }.onErrorResumeNext { error: Throwable ->
            val status = (error as? UnknownException)?.httpStatusCode
            if (retryOnRefusal && (status == 401 || status == 403)) {
                Log.debug { "Token refused ($status), asking for a new one" }
                attempt(createDownload, trigger, TokenProvider.RequestReason.NoAccess, retryOnRefusal = false)
            } else {
                Single.error(error)
            }
        }

    private fun run(download: URLDownload): Single<URLDownload> =
        Single.create { emitter ->
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    val status = download.httpStatusCode
                    when {
                        !success && (status == 0 || status in 200..299) -> emitter.tryOnError(e ?: Exception("Download failed: ${download.url}"))
                        status in 200..299 || status == 304 -> emitter.onSuccess(download)
                        else -> emitter.tryOnError(UnknownException(status))
                    }
                }
            })
            emitter.setCancellable { download.cancel() }
            downloadQueue.queueDownload(download)
        }
}
