/*
 * Turns the config's URL and method strings into a typed endpoint; the URL constructor throws
 * MalformedURLException on a bad URL.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * The app config's entitlements_url and entitlements_method ("GET" when absent or unknown).
 */
class EntitlementsEndpoint(val url: URL, val method: URLDownload.RequestMethod) {
    companion object {
        fun create(url: String, method: String?): EntitlementsEndpoint {
            // Only "POST" in any letter case picks POST; null, "put" or "get" all fall back to
            // GET.
            val requestMethod = if (method.equals("POST", ignoreCase = true)) {
                URLDownload.RequestMethod.POST
            } else {
                URLDownload.RequestMethod.GET
            }
            return EntitlementsEndpoint(URL(url), requestMethod)
        }
    }
}
