/*
 * Decides whether, and how, a failed or redirected Cronet download is tried again. The next
 * attempt is returned as a lambda rather than started here. Each retry builds a new request
 * through the factory and passes this handler along, so retryCount accumulates across attempts.
 * Range failures trigger a full-file check, network errors retry at once or after a growing wait,
 * and a cookie redirect reissues the old URL with the received cookies.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

class CronetRetryHandler(
    private val download: URLDownload,
    private val requestFactory: CronetRequestFactory
) {
    private var retryCount: Int = 0
    /**
     * A negative maxRetryCount on the download falls back to three retries.
     */
    private val maxRetryCount = if (download.maxRetryCount >= 0) download.maxRetryCount else RETRY_COUNT

    companion object {
        private const val RETRY_COUNT = 3
    }

    fun isFullFileOnDisk(startIndex: Long) =
            download.checkForFullFileInNextRetry() && startIndex == 1L

    fun retryRequest(error: CronetException): (() -> Unit)? {
        // The count is raised before a branch is chosen, so even attempts that end up returning
        // null use up a retry.
        if (retryCount < maxRetryCount) {
            retryCount++
            return when {
                error is UnsatisfiableRangeException && download.checkForFullFileInNextRetry() -> {
                    Log.debug { "Checking if file already exists on disk in full" };
                    { requestFactory.request(download, this, checkForFullFileFirst = true).start() }
                }

                error is NetworkException -> {
                    Log.debug { "Retrying immediately" }

                    if (error.immediatelyRetryable()) {
                        { requestFactory.request(download, this, checkForFullFileFirst = false).start() }
                    } else {
                        // Unresolved hostnames and lost connectivity are not retried at all.
                        when (error.errorCode) {
                            NetworkException.ERROR_HOSTNAME_NOT_RESOLVED,
                            NetworkException.ERROR_INTERNET_DISCONNECTED -> null
                            else -> {
                                {
                                    // Waits 1, 3, then 5 seconds for retries one to three. The
                                    // sleep blocks whichever thread runs the lambda.
                                    val timeToWait = (retryCount * 2 - 1).toLong()
                                    Log.debug { "Retrying after $timeToWait seconds." }
                                    try {
                                        Thread.sleep(timeToWait * 1000)
                                    } catch (ignored: Throwable) {
                                        Log.warn(ignored)
                                    }
                                    requestFactory.request(download, this, checkForFullFileFirst = false).start()
                                }
                            }
                        }
                    }
                }

                else -> {
                    {
                        // Every other error type gets the same back-off as above.
                        val timeToWait = (retryCount * 2 - 1).toLong()
                        Log.debug { "Retrying after $timeToWait seconds." }
                        try {
                            Thread.sleep(timeToWait * 1000)
                        } catch (ignored: Throwable) {
                            Log.warn(ignored)
                        }
                        requestFactory.request(download, this, checkForFullFileFirst = false).start()
                    }
                }
            }
        }
        return null
    }


    /**
     * Returns null unless both arguments are present and at least one Set-Cookie header exists.
     * This path never changes retryCount.
     */
    fun cookieRedirectRequest(info: UrlResponseInfo?, oldUrl: String?): (() -> Unit)? {
        val oldUrlSafe = oldUrl ?: return null
        val info = info ?: return null
        val cookiesList: List<String>? = info.allHeaders
                ?.get("Set-Cookie")
        // Several cookies are joined with ';' and no space between them.
        val cookies = cookiesList?.joinToString(";") ?: return null
        download.setRequestHeader("Cookie", cookies)
        return { requestFactory.request(download, this, urlString = oldUrlSafe).start() }
    }
}
