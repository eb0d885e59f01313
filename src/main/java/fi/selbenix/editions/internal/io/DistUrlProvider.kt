/*
 * Builds the distribution endpoint URLs by joining a base URL with a server name. configure must
 * run before either URL property is read.
 */
package fi.selbenix.editions.internal.io

import android.net.Uri
import java.net.URL

internal object DistUrlProvider {
    const val baseUrl = "https://appdata.publisher.example/dist/"

    var baseUrlWithProduct: String? = null

    /**
     * [distBaseUrl] defaults to [baseUrl]; a local replacement of the publisher host is given here.
     */
    fun configure(serverName: String, distBaseUrl: String = baseUrl) {
        // The two parts are concatenated with no separator, so distBaseUrl needs its own trailing
        // slash.
        baseUrlWithProduct = distBaseUrl + serverName
    }

    val downloadInfoUrl: URL
        get() = urlFromBaseUrl(path = "v4/download_info.json")

    val authorizationUrl: URL
        get() = urlFromBaseUrl(path = "v4/issues_authorization.json")

    private fun urlFromBaseUrl(path: String): URL {
        // Reading a URL before configure throws IllegalStateException.
        val baseUrl = baseUrlWithProduct ?: error("not configured")
        // appendEncodedPath adds the path without re-encoding it.
        val uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath(path).build()
        return URL(uri.toString())
    }
}
