/*
 * Works out how to fetch download info for one issue and retries once when entitlements have
 * expired. downloadInfo picks a path: free issues go straight to the gateway with no credentials,
 * other issues use a JWT when a jwtProvider exists, and otherwise use an authorization blob. If no
 * JWT can be obtained, the JWT path falls back to the blob path. Each request goes through the
 * shared gateway, and its result or failure comes back through successUi/failUi as
 * callback.completion with either the info or an exception plus a gateway error.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType

import java.net.URL
import java.util.UUID

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * A class providing [DistDownloadInfo] for an issue by fetching it from the network.
 */
internal class DistDownloadInfoProvider(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: AppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider?,
    private val iapTokenProvider: (() -> String)?,
    variants: Array<String>
) {

    /**
     * Built once per provider, so every request shares the same URL, URL type, IAP token source
     * and variant list.
     */
    private val downloadInfoGateway = DistDownloadInfoNetworkGateway(
        url,
        urlType,
        appdataNetworking,
        iapTokenProvider,
        variants
    )

    /**
     * isFreeIssue is checked first, so free issues skip credentials even when a jwtProvider is
     * present; with no jwtProvider the blob path runs, even if its provider is null.
     */
    fun downloadInfo(guid: String, isFreeIssue: Boolean, callback: DownloadInfoCallback) {
        if (isFreeIssue) {
            fetchDownloadInfoForFreeIssue(guid, callback)
        } else if (jwtProvider != null) {
            fetchDownloadInfoWithJwt(guid, callback, canTryToUpdateJwt = true)
        } else {
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, canTryToUpdateAuthorizationBlob = true)
        }
    }

    private fun fetchDownloadInfoForFreeIssue(guid: String, callback: DownloadInfoCallback) {
        // A free issue needs neither a JWT nor a blob; any failure is reported as is, with no
        // retry.
        val promise = downloadInfoGateway.downloadInfoForFreeIssue(guid)

        promise successUi { downloadInfo ->
            callback.completion(downloadInfo, null, null)
        }

        promise failUi { error ->
            callback.completion(null, error.exception, error)
        }
    }

    /**
     * Asks for a valid JWT first; canTryToUpdateJwt is only carried through to the overload that
     * sends the request.
     */
    private fun fetchDownloadInfoWithJwt(guid: String, callback: DownloadInfoCallback, canTryToUpdateJwt: Boolean) {
        jwtProvider?.provideValidJwt provideJwt@{ jwt, exception ->
            if (jwt != null) {
                fetchDownloadInfoWithJwt(guid, jwt, callback, canTryToUpdateJwt)
            } else {
                // The fallback starts the blob path with its own retry allowed, whatever
                // canTryToUpdateJwt was.
                Log.warn(exception)
                // If we are not able to fetch or renew JWT, use authorization blob instead.
                fetchDownloadInfoWithAuthorizationBlob(guid, callback, canTryToUpdateAuthorizationBlob = true)
            }
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean
    ) {
        if (authorizationBlobProvider == null) {
            // Without a JWT or a blob provider nothing entitles the user to the issue.
            callback.completion(null, Exception("no authorization blob provider"), DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS)
            return
        }
        // The blob arrives asynchronously; a null blob is reported as UNKNOWN with the provider's
        // exception, without contacting the gateway.
        authorizationBlobProvider.authorizationBlob { authorizationBlob, exception ->
            if (authorizationBlob != null) {
                fetchDownloadInfoWithAuthorizationBlob(guid, authorizationBlob, callback, canTryToUpdateAuthorizationBlob)
            } else {
                Log.warn(exception)
                callback.completion(null, exception, DistDownloadInfoNetworkGateway.Error.UNKNOWN)
            }
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        authorizationBlob: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean
    ) {
        // Sends the request with the blob already obtained.
        val promise = downloadInfoGateway.downloadInfoWithAuthorizationBlob(guid, authorizationBlob)

        promise successUi { downloadInfo ->
            callback.completion(downloadInfo, null, null)
        }

        promise failUi { error ->
            when (error) {
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                    // One refresh only: the first ENTITLEMENTS_EXPIRED asks for a blob again with
                    // the flag false, so a second ENTITLEMENTS_EXPIRED goes to the callback.
                    if (canTryToUpdateAuthorizationBlob) {
                        fetchDownloadInfoWithAuthorizationBlob(guid, callback, canTryToUpdateAuthorizationBlob = false)
                    } else {
                        callback.completion(null, error.exception, error)
                    }
                }
                // These errors are reported straight away, since getting a new blob is not tried
                // for them.
                DistDownloadInfoNetworkGateway.Error.NETWORK,
                DistDownloadInfoNetworkGateway.Error.UNKNOWN,
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID,
                DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS -> {
                    callback.completion(null, error.exception, error)
                }
            }
        }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean
    ) {
        // Sends the request with the JWT already obtained.
        val promise = downloadInfoGateway.downloadInfoWithJwt(guid, jwt)

        promise successUi { downloadInfo ->
            callback.completion(downloadInfo, null, null)
        }

        promise failUi { error ->
            when (error) {
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                    if (canTryToUpdateJwt) {
                        // Asks provideValidJwt for a JWT again and re-sends once, following the
                        // same pattern as the blob path.
                        fetchDownloadInfoWithJwt(guid, callback, canTryToUpdateJwt = false)
                    } else {
                        callback.completion(null, error.exception, error)
                    }
                }
                DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS -> {
                    // Tells jwtProvider that this JWT does not entitle the user to the issue
                    // before reporting the error; guid must be in UUID form here, because
                    // UUID.fromString throws otherwise.
                    jwtProvider?.jwtDoesNotProvideEntitlements(issueGuid = UUID.fromString(guid))

                    callback.completion(null, error.exception, error)
                }
                DistDownloadInfoNetworkGateway.Error.NETWORK,
                DistDownloadInfoNetworkGateway.Error.UNKNOWN,
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                    // These errors are passed to the callback without retrying the JWT.
                    callback.completion(null, error.exception, error)
                }
            }
        }
    }
}
