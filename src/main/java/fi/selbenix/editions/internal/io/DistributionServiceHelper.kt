/*
 * Builds in-memory downloads for a distribution service. It sets the shared headers (gzip, and
 * optionally If-None-Match and Authorization), attaches a listener that forwards completion to a
 * DistributionServiceCallback, and queues each download. Every request follows the same order:
 * build the download, attach the callback, queue it, then return it as a Cancelable. The base URL
 * is computed once from serverHost and the endpoint template, and request paths are appended to it
 * with a single slash between them.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

/**
 * Helper to abstract common logic for the Distribution Service API
 */
class DistributionServiceHelper @JvmOverloads constructor(
    serverHost: String?,
    private val downloadQueue: IUrlDownloadQueue,
    private val contentEndpointTemplate: String,
    private val versionPrefix: String,
    private val authorization: String? = null,
    private val etag: String? = null,
    private val editionsIssuesListUrl: String? = null,
) {
    /**
     * Invoked from the download's completion listener with the finished download, its success flag
     * and any error.
     */
    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload, succeeded: Boolean, error: Exception?)
    }

    private val urlString = formatEndpoint(serverHost, contentEndpointTemplate)

    /**
     * Takes a complete URL and is used only for the explicit issues list URL.
     */
    private fun getUrlDownload(urlString: String): URLDownload =
        configureUrlDownload(
            url = urlString,
            downloadQueue = downloadQueue,
            etag = etag,
            authorization = authorization
        )

    /**
     * Appends path to the base URL computed from the host and template.
     */
    private fun getUrlDownloadForPath(path: String): URLDownload =
        configureUrlDownload(
            baseUrl = urlString,
            path = path,
            downloadQueue = downloadQueue,
            etag = etag,
            authorization = authorization
        )

    fun performGetAppConfigRequest(
        bundleIdentifier: String,
        clientVersion: String,
        buildVersion: String,
        deviceType: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        val urlDownload = getUrlDownloadForPath(
            appConfigPath(bundleIdentifier, clientVersion, buildVersion, deviceType)
        )
        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)

        return urlDownload
    }

    fun performGetPreviewAppConfigRequest(
        previewIdentifier: String,
        buildVersion: String,
        callback: DistributionServiceCallback,
        deviceType: String,
    ): Cancelable {
        val urlDownload =
            getUrlDownloadForPath(previewAppConfigPath(previewIdentifier, buildVersion, deviceType))
        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)

        return urlDownload
    }

    private fun performIssuesRequest(callback: DistributionServiceCallback): Cancelable {
        // An explicit issues list URL wins. Otherwise versionPrefix is prepended directly, so
        // "v2/" gives "v2/issues_metadata.json".
        val urlDownload = editionsIssuesListUrl?.let {
            getUrlDownload(it)
        } ?: kotlin.run {
            getUrlDownloadForPath(
                String.format(Locale.US, "%sissues_metadata.json", versionPrefix)
            )
        }
        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    fun performGetIssuesAnonymousRequest(
        callback: DistributionServiceCallback
    ): Cancelable = performIssuesRequest(callback)

    /**
     * The string is sent unchanged as the Authorization header value.
     */
    fun performAuthenticateRequestWithAuthorizationHeader(
        authorizationHeader: String,
        callback: DistributionServiceCallback
    ): Cancelable = performAuthenticateRequest(
        authorizationHeader,
        callback
    )

    /**
     * The value is used as the complete header, so it must already include its scheme.
     */
    fun performAuthenticateRequestWithBasicAuthorization(
        basicAuthorization: String,
        callback: DistributionServiceCallback
    ): Cancelable = performAuthenticateRequest(
        basicAuthorization,
        callback
    )

    private fun performAuthenticateRequest(
        authorizationHeader: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        val urlDownload = getUrlDownloadForPath("authenticate/")
        // This header is set after configureDownload has applied the constructor's authorization,
        // if any.
        urlDownload.setRequestHeader("Authorization", authorizationHeader)

        // Returning true for every status makes the body download even for error responses.
        urlDownload.setResponseInterceptor(object : URLDownload.ResponseInterceptor {
            override fun shouldDownloadBody(
                statusCode: Int,
                method: URLDownload.RequestMethod,
                headers: Map<String, String>
            ): Boolean {
                return true
            }
        })

        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }
}

/**
 * The values are inserted without URL encoding.
 */
internal fun appConfigPath(
    bundleIdentifier: String,
    clientVersion: String,
    buildVersion: String,
    deviceType: String
): String =
    "?bundle_identifier=$bundleIdentifier&client_version=$clientVersion&build_version=$buildVersion&device_type=$deviceType"

internal fun previewAppConfigPath(
    bundleIdentifier: String,
    buildVersion: String,
    deviceType: String
): String =
    "?preview_identifier=$bundleIdentifier&build_version=$buildVersion&device_type=$deviceType"

/**
 * A null or empty base gives the root-relative "/path". A null path is rendered as "null".
 */
private fun appendPathToURL(baseUrl: String?, path: String?): String {
    if (baseUrl.isNullOrEmpty()) {
        return "/$path"
    }
    return if (baseUrl[baseUrl.length - 1] == '/') baseUrl + path else "$baseUrl/$path"
}

/**
 * Passes the download, success flag and error through to the callback unchanged.
 */
private fun URLDownload.configureCallback(callback: DistributionServiceHelper.DistributionServiceCallback) {
    setListener(object : URLDownload.Listener() {
        override fun onCompletion(download: URLDownload, succeeded: Boolean, error: Exception?) {
            callback.onRequestFinished(download, succeeded, error)
        }
    })
}

internal fun configureDownload(
    url: URL,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null
): URLDownload {
    // The body is kept in memory, and the read timeout is 60000 ms, which is 60 seconds.
    val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
    download.setReadTimeout(60000)
    download.setRequestHeader("Accept-Encoding", "gzip, identity")
    if (etag != null) {
        // Sending the stored etag in If-None-Match lets the server answer 304 Not Modified when
        // nothing has changed.
        download.setRequestHeader("If-None-Match", etag)
    }
    if (authorization != null) {
        download.setRequestHeader("Authorization", authorization)
    }
    return download
}

internal fun configureUrlDownload(
    baseUrl: String,
    path: String,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null
): URLDownload {
    // An unparseable URL throws IllegalStateException while the download is being built, before
    // anything is queued.
    val url = URLDownload.getUrlFromString(appendPathToURL(baseUrl, path))
        ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(url, downloadQueue, etag, authorization)
}

internal fun configureUrlDownload(
    url: String,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null
): URLDownload {
    val urlFromString = URLDownload.getUrlFromString(url)
        ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(urlFromString, downloadQueue, etag, authorization)
}

/** Full URLs are used as they are; anything else is inserted into the endpoint template. */
private fun formatEndpoint(serverHost: String?, contentEndpointTemplate: String): String {
    if (serverHost != null && (serverHost.startsWith("http://") || serverHost.startsWith("https://"))) {
        return serverHost
    }
    // A null serverHost is formatted into the template as "null".
    return String.format(Locale.ENGLISH, contentEndpointTemplate, serverHost)
}
