/*
 * Requests the issue-authorization URL through AppdataNetworking and turns the HTTP outcome into a
 * Kovenant promise. entitlements() builds one download, picks its credentials (a JWT bearer token
 * first, else the Authorization value), adds the optional token header and an optional Play
 * receipt body, then queues it. The listener maps the status code onto an Error or, for 2xx,
 * parses the body on the background executor before resolving. Both outcomes carry a Result, whose
 * didTryAuthentication flag records whether any credential was sent.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.concurrent.Executor
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

internal class DistNetworkGateway(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val issuesAuthorizationUrl: URL,
    private val appdataNetworking: AppdataNetworking,
    /** Provides the JWT that is sent as the bearer token */
    private val jwtProvider: JwtProvider?,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) {
    enum class Error {
        NETWORK, ENTITLEMENTS_EXPIRED, ENTITLEMENTS_INVALID, NO_ENTITLEMENTS, UNKNOWN;

        lateinit var exception: Exception

        /**
         * Stores e on this enum entry and returns that same entry, so the constant and its cause
         * can be passed on as one value.
         */
        fun exception(e: Exception): Error = also {
            it.exception = e
        }
    }

    /**
     * Holds either a parsed response with its raw text (built by the first from) or an Error
     * (built by the second); the getter for whichever side is absent throws IllegalStateException.
     */
    class Result private constructor(
        val _response: DistAuthorizationResponse? = null,
        val _responseString: String? = null,
        val _error: Error? = null,
        val didTryAuthentication: Boolean
    ) {
        companion object {
            fun from(response: DistAuthorizationResponse, responseString: String, didTryAuth: Boolean) =
                Result(response, responseString, didTryAuthentication = didTryAuth)

            fun from(error: Error, didTryAuth: Boolean) =
                Result(_error = error, didTryAuthentication = didTryAuth)
        }

        val error get() = _error ?: throw IllegalStateException()

        val response get() = _response ?: throw IllegalStateException()

        val responseString get() = _responseString ?: throw IllegalStateException()
    }

    /**
     * Passing a receipt switches the request from GET to a form-encoded POST; the promise resolves
     * only for a 2xx body that parses, and rejects in every other case.
     */
    fun entitlements(googlePlayIapReceipt: String? = null): Promise<Result, Result> {
        val download = appdataNetworking.downloadToMemory(issuesAuthorizationUrl).apply {
            setRequestHeader("Accept-Encoding", "gzip; identity")
        }

        val jwt = jwtProvider?.jwt
        val httpAuthorization = httpAuthorizationProvider()

        // Either the JWT is sent as a bearer token OR the provided value as the Authorization header
        val didTryAuthentication = jwt?.isNotBlank() == true || !httpAuthorization.isNullOrBlank()

        // A non-blank JWT wins, and the Authorization header is set only when there is no usable
        // JWT, so the two are never sent together.
        if (jwt?.isNotBlank() == true) {
            download.setBearerToken(jwt)
        } else {
            httpAuthorization?.let {
                if (it.isNotBlank()) {
                    download.setRequestHeader("Authorization", it)
                }
            }
        }

        // Added whenever the provider returns a non-blank value, independently of the JWT or
        // Authorization choice above.
        maggioTokenProvider()?.let {
            if (it.isNotBlank()) {
                download.setRequestHeader("X-MAGGIO-TOKEN", it)
            }
        }

        if (googlePlayIapReceipt != null) {
            val postData =
                    "googleplayreceipt=$googlePlayIapReceipt"

            download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            download.bytesToUpload = postData.toByteArray(charset("UTF-8"))
            download.requestMethod = URLDownload.RequestMethod.POST;
        } else {
            download.requestMethod = URLDownload.RequestMethod.GET
        }

        val deferred = deferred<Result, Result>()

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {

                // Parsing runs via backgroundExecutor rather than inside the listener; a body the
                // parser rejects (null) becomes an UNKNOWN error instead of a resolve.
                fun entitlementsOnCompletionTask(responseString: String) =
                    Runnable {
                        val response = DistAuthorizationResponseParser.parseResponse(responseString)
                        if (response == null) {
                            deferred.reject(Result.from(Error.UNKNOWN.exception(Exception("invalid entitlements response")), didTryAuth = didTryAuthentication))
                            return@Runnable
                        }

                        deferred.resolve(Result.from(response = response, responseString = responseString, didTryAuth = didTryAuthentication))
                    }

                // A null response string rejects with NETWORK whatever the status. Otherwise the
                // leading digit picks the branch: for example 404 / 100 = 4 takes the 4xx path,
                // while 302 / 100 = 3 falls through to NETWORK.
                download.responseAsUTF8String?.let { string ->

                    if (download.httpStatusCode / 100 == 2) {
                        backgroundExecutor.execute(entitlementsOnCompletionTask(string))
                    } else {
                        // 403 = no entitlements for the issue
                        if (download.httpStatusCode == 403) {
                            // Uses the jwt value captured when the request was built.
                            if (jwt != null) {
                                // Signed in with a JWT, but it gives no entitlements
                                deferred.reject(Result.from(Error.NO_ENTITLEMENTS.exception(Exception(exception)), didTryAuth = didTryAuthentication))
                            }
                            else {
                                // No JWT, so the authorization is not valid
                                deferred.reject(Result.from(Error.ENTITLEMENTS_INVALID.exception(Exception(exception)), didTryAuth = didTryAuthentication))
                            }
                        } else if (download.httpStatusCode / 100 == 4) {
                            // Other 4xx: with a JWT it is treated as expired
                            if (jwt != null) {
                                deferred.reject(Result.from(Error.ENTITLEMENTS_EXPIRED.exception(Exception(exception)), didTryAuth = didTryAuthentication))
                            } else {
                                deferred.reject(Result.from(Error.ENTITLEMENTS_INVALID.exception(Exception(exception)), didTryAuth = didTryAuthentication))
                            }
                        } else {
                            deferred.reject(Result.from(Error.NETWORK.exception(Exception(exception)), didTryAuth = didTryAuthentication))
                        }
                    }
                } ?: run {
                    deferred.reject(Result.from(Error.NETWORK.exception(Exception(exception)), didTryAuth = didTryAuthentication))
                }
            }
        })

        // Queued last, so the listener and every header are in place before the download can run.
        appdataNetworking.queueDownload(download, true)

        return deferred.promise
    }
}
