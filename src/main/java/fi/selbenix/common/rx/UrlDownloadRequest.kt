package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * One HTTP request for [UrlSingleFactory]. Characters that may not stand in a URI (e.g. spaces)
 * are percent-encoded before the URL is sent, unless [preserveUri] is true: then the URL is sent
 * exactly as given, e.g. a signed URL whose signature covers its exact text.
 */
class UrlDownloadRequest(
    val url: URL,
    val headers: Map<String, String>? = null,
    val preserveUri: Boolean = false,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val body: ByteArray? = null,
)
