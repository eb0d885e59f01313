package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * One HTTP request for [UrlSingleFactory]. The URL is canonicalized before it is sent (invalid
 * characters percent-encoded, host lowercased, default port dropped) unless [preserveUri] is true,
 * in which case it is sent exactly as given, e.g. for signed URLs.
 */
class UrlDownloadRequest(
    val url: URL,
    val headers: Map<String, String>? = null,
    val preserveUri: Boolean = false,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val body: ByteArray? = null,
)
