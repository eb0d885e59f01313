package fi.selbenix.maggio.library.io

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.entitlements.DistAuthorizationResponseParser
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.maggio.library.UserProfile
import java.net.URL

/**
 * Gets the user a new authorization token (the "maggio bearer token") from the distribution
 * service's issue authorization, for services that take it (e.g. the issue page bookmarks). The
 * request carries the stored basic authorization, the current token (X-MAGGIO-TOKEN, as the
 * issue authorization takes it) and the device's authorization identifier
 * (X-Authorization-Identifier); the token of the answer is stored in [userProfile] as
 * its authorization ("MaggioBearer ...").
 */
class AuthorizationTokenRefresher(
    private val appdataNetworking: AppdataNetworking,
    private val userProfile: UserProfile,
    private val authorizationIdentifierProvider: () -> String?,
    private val authorizationUrl: () -> URL = { DistUrlProvider.authorizationUrl },
) {
    /** The stored token, without its "MaggioBearer " prefix; null when there is none. */
    val authorizationToken: String?
        get() = userProfile.authorization?.removePrefix(BEARER_PREFIX)?.takeIf { it.isNotBlank() }

    /**
     * Asks for a new token; [completion] (on the download's callback thread) gets it, or null when
     * none came (the stored one is then left as it is).
     */
    fun refreshAuthorizationToken(completion: (String?) -> Unit) {
        val url = try {
            authorizationUrl()
        } catch (e: IllegalStateException) {
            Log.warn("Authorization token not refreshed: no authorization URL ($e)")
            completion(null)
            return
        }
        val download = appdataNetworking.downloadToMemory(url)
        userProfile.basicAuthorization?.takeIf { it.isNotBlank() }?.let {
            download.setRequestHeader("Authorization", it)
        }
        authorizationToken?.let { download.setRequestHeader("X-MAGGIO-TOKEN", it) }
        authorizationIdentifierProvider()?.let { download.setRequestHeader("X-Authorization-Identifier", it) }
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val token = if (success && download.httpStatusCode / 100 == 2) {
                    download.responseAsUTF8String
                        ?.let { DistAuthorizationResponseParser.parseResponse(it) }
                        ?.maggioBearerToken
                        ?.takeIf { it.isNotBlank() }
                } else {
                    null
                }
                if (token != null) {
                    userProfile.authorization = BEARER_PREFIX + token
                } else {
                    Log.warn("Authorization token not refreshed (${download.httpStatusCode}, $exception)")
                }
                completion(token)
            }
        })
        appdataNetworking.queueDownload(download)
    }

    private companion object {
        const val BEARER_PREFIX = "MaggioBearer "
    }
}
