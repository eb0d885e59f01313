/*
 * Fetches an issue's download info over the network and settles a Kovenant promise with the parsed
 * result or an Error. Each public method passes one credential or none to request, which builds a
 * URLDownload; downloadInfo then attaches a listener, queues the download and maps the response.
 * In EDITIONS mode the guid goes into the URL path with the JWT in an Authorization header;
 * otherwise the guid, variants and any credential are POSTed as a form body.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Requests download info for an issue from the configured URL.
 */
internal class DistDownloadInfoNetworkGateway(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: AppdataNetworking,
    private val iapTokenProvider: (() -> String)?,
    private val variants: Array<String>
) {
    /**
     * Errors that can occur when requesting download info.
     */
    enum class Error {
        /**
         * Generic network (connectivity, some invalid HTTP status) error.
         */
        NETWORK,

        /**
         * The credentials (e.g. authorization blob, JWT) are expired.
         */
        ENTITLEMENTS_EXPIRED,

        /**
         * No entitlements found based on current information (e.g. authorization blob, JWT).
         */
        NO_ENTITLEMENTS,

        /**
         * The response did not contain valid download info.
         */
        ENTITLEMENTS_INVALID,

        /**
         * Some other error.
         */
        UNKNOWN;

        /**
         * Holds the cause attached by exception(); being lateinit, reading it before any
         * exception() call throws.
         */
        lateinit var exception: Exception

        /**
         * Stores the cause on the constant and returns the constant itself, so a rejection is
         * written as one expression.
         */
        fun exception(exception: Exception): Error {
            this.exception = exception
            return this
        }
    }

    /**
     * Queues the download and maps its result to a promise.
     */
    private fun downloadInfo(download: URLDownload): Promise<DistDownloadInfo, Error> {
        val deferred = deferred<DistDownloadInfo, Error>()
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                val result = download.responseAsUTF8String
                // Checked before the status code, so a missing body maps to NETWORK whatever the
                // status was, wrapping the transport exception if any.
                if (result == null) {
                    deferred.reject(Error.NETWORK.exception(Exception(e)))
                    return
                }
                // Integer division groups all 2xx codes: 200 / 100 and 204 / 100 both give 2,
                // while 401 / 100 gives 4.
                if (download.httpStatusCode / 100 == 2) {
                    val parseResult = DistDownloadInfoParser.parse(result)
                    when (parseResult) {
                        DistDownloadInfoParser.Result.OK -> {
                            val info = parseResult.downloadInfo
                            if (info != null) {
                                deferred.resolve(info)
                            } else {
                                deferred.reject(Error.UNKNOWN.exception(Exception("got invalid result")))
                            }
                        }
                        DistDownloadInfoParser.Result.PARSING_FAILED -> {
                            deferred.reject(Error.UNKNOWN.exception(Exception("could not parse response")))
                        }
                        DistDownloadInfoParser.Result.INVALID_ENTITLEMENT -> {
                            deferred.reject(Error.ENTITLEMENTS_INVALID.exception(Exception("invalid entitlements")))
                        }
                    }
                } else if (download.httpStatusCode == 401) {
                    // 401 and 403 get their own errors so callers can tell expired credentials
                    // from missing entitlement; every other non-2xx status is NETWORK.
                    deferred.reject(Error.ENTITLEMENTS_EXPIRED.exception(Exception(e)))
                } else if (download.httpStatusCode == 403) {
                    deferred.reject(Error.NO_ENTITLEMENTS.exception(Exception(e)))
                } else {
                    deferred.reject(Error.NETWORK.exception(Exception(e)))
                }
            }
        }
        // The listener is set before queueing so the completion callback is in place when the
        // download runs; the promise is returned unsettled.
        appdataNetworking.queueDownload(download, true)
        return deferred.promise
    }

    /**
     * Builds the download request for the given issue and credentials.
     */
    private fun request(guid: String, jwt: String? = null, blob: String? = null): URLDownload {
        // Joins variants with commas, e.g. ["hd", "sd"] gives "hd,sd"; an empty array gives an
        // empty string.
        var acceptedVariants = ""
        for (variant in variants) {
            if (acceptedVariants.isNotEmpty()) {
                acceptedVariants += ","
            }
            acceptedVariants += variant
        }
        // Uri.encode returns null for null input, so encodedBlob, encodedJwt and encodedIapToken
        // stay null when no value was given, which the branches below rely on.
        val encodedGuid = Uri.encode(guid)
        val encodedAcceptedVariants = Uri.encode(acceptedVariants)
        val encodedBlob = Uri.encode(blob)
        val encodedJwt = Uri.encode(jwt)
        val encodedIapToken = Uri.encode(iapTokenProvider?.invoke())
        if (urlType == EditionsDownloadInfoUrlType.EDITIONS) {
            // Parse the string url and append a json file name to the path
            val baseUri: Uri = Uri.parse(url.toString())
            // appendPath and appendQueryParameter encode their own arguments, so the raw guid and
            // variant list are used; guid "abc" yields a path ending in abc.json.
            val updatedUri: Uri = baseUri.buildUpon()
                .appendPath("$guid.json")
                .appendQueryParameter("accepted_variants", acceptedVariants)
                .build()
            val downloadInfoUrl = URL(updatedUri.toString())
            val download: URLDownload = appdataNetworking.downloadToMemory(downloadInfoUrl)
            // Only the JWT is sent in this mode; the blob and IAP token are not included.
            download.setRequestHeader("Authorization", "Bearer $jwt")
            return download
        } else {
            val download = appdataNetworking.downloadToMemory(url)
            download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            download.requestMethod = URLDownload.RequestMethod.POST
            val body: String
            // Appended to every body variant when the provider returns a token, e.g.
            // "&iapverify=tok".
            val iapVerify = encodedIapToken?.let { "&iapverify=$it" } ?: ""
            // A blob takes precedence over a JWT; with guid "g", variants "v" and blob "b" the
            // body is issue_guid=g&accepted_variants=v&blob=b.
            if (encodedBlob != null) {
                body = "issue_guid=$encodedGuid&accepted_variants=$encodedAcceptedVariants&blob=$encodedBlob$iapVerify"
            } else if (encodedJwt != null) {
                body = "issue_guid=$encodedGuid&accepted_variants=$encodedAcceptedVariants&jwt=$encodedJwt$iapVerify"
            } else {
                body = "issue_guid=$encodedGuid&accepted_variants=$encodedAcceptedVariants$iapVerify"
            }
            download.bytesToUpload = body.toByteArray(Charsets.UTF_8)
            return download
        }
    }

    /**
     * Requests download info for a free issue.
     */
    fun downloadInfoForFreeIssue(guid: String): Promise<DistDownloadInfo, Error> {
        // No credential is passed, so the POST body carries only guid, variants and any IAP token.
        return downloadInfo(request(guid))
    }

    /**
     * Requests download info using an authorization blob.
     */
    fun downloadInfoWithAuthorizationBlob(guid: String, blob: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, blob = blob))
    }

    /**
     * Requests download info using a JWT.
     */
    fun downloadInfoWithJwt(guid: String, jwt: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, jwt = jwt))
    }
}
