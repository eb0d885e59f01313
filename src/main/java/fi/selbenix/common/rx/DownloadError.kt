package fi.selbenix.common.rx

import java.net.URL

/**
 * The request to [url] got no HTTP response: the connection failed, timed out or was refused.
 * An HTTP error status is not a DownloadError; it comes as a response with that status.
 */
class DownloadError(val url: URL, cause: Throwable?) : Exception("Download failed: $url", cause)
