/*
 * Decides whether a book may be opened and returns the answer as a Single of BookOpeningPolicy.
 * Local checks run first: free availability, the bearer token, connectivity, then the app config.
 * Only when all of them pass is a request sent to a configured access URL, and its HTTP status is
 * mapped to allow or to a denial reason. A missing config or a missing access URL lets the book
 * open instead of blocking it.
 */
package fi.selbenix.booklibraryui.entitlements

import android.net.Uri
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookOpeningPolicy.Companion.deny
import fi.selbenix.booklibraryui.BookOpeningPolicy.DenialReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.net.URL

class BookOpeningAccessCheck(
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val networkStateProvider: NetworkStateProvider,
    private val appconfigStore: AppconfigStore<BooksConfig>
) {

    /**
     * Free items return before the token check, so they open even without a token. A null token
     * denies before any network state or config is read.
     */
    fun checkAccess(metadata: Metadata, bearerToken: String?): Single<BookOpeningPolicy> {
        if (metadata.isFreelyAvailable) {
            return Single.just(BookOpeningPolicy.ALLOW)
        }

        if (bearerToken == null) {
            Log.debug { "No bearer token given, denying." }
            return Single.just(deny(DenialReason.NO_TOKEN))
        }

        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "No internet connection available, denying with network error." }
            return Single.just(deny(DenialReason.NETWORK_ERROR))
        }

        val appconfig = appconfigStore.appconfig

        if (appconfig == null) {
            Log.debug { "No appconfig, allowing book to be opened." }
            return Single.just(BookOpeningPolicy.ALLOW)
        }

        // The URL is chosen by media kind. Podcasts always get null here, so they are allowed at
        // the next check.
        val bookAccessPrefixUrl = when (metadata.kind) {
            MediaKind.BOOK -> appconfig.bookAccessPrefixUrl
            MediaKind.ALBUM, MediaKind.PLAYLIST -> appconfig.albumAccessPrefixUrl
            MediaKind.PODCAST -> null
        }

        if (bookAccessPrefixUrl == null) {
            Log.debug { "No book access URL configured, allowing book to be opened." }
            return Single.just(BookOpeningPolicy.ALLOW)
        }

        // appendPath adds the guid string as one encoded path segment, so a prefix ending in
        // /access becomes /access/{guid}.
        val uri = Uri.parse(bookAccessPrefixUrl.toString()).buildUpon()
            .appendPath(metadata.guid.toString())
            .build()
        return performDownload(URL(uri.toString()), bearerToken)
    }

    private fun performDownload(url: URL, bearerToken: String): Single<BookOpeningPolicy> {
        // Single.create runs this block on each subscription, so every subscriber queues its own
        // download.
        return Single.create { emitter ->
            val download = downloadFactory.downloadToMemory(url)

            // With no retries and 5000 ms connect and read timeouts, the check finishes quickly. A
            // timeout reaches the listener as a failure and becomes NETWORK_ERROR.
            download.setMaxRetryCount(0)
            download.setBearerToken(bearerToken)
            download.setConnectTimeout(5000)
            download.setReadTimeout(5000)
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // A failed download denies with NETWORK_ERROR, whatever status code it may
                    // carry.
                    if (!success) {
                        Log.debug { "Network error, denying access to book." }
                        emitter.onSuccess(deny(DenialReason.NETWORK_ERROR))
                    } else when {
                        download.httpStatusCode == 401 -> {
                            Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                            emitter.onSuccess(deny(DenialReason.NO_ACCESS))
                        }
                        download.httpStatusCode == 403 -> {
                            Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                            emitter.onSuccess(deny(DenialReason.NO_ENTITLEMENTS))
                        }
                        // This runs after the 401 and 403 branches, so it catches the other 4xx
                        // codes. For example, 404 / 100 == 4 gives NO_ACCESS.
                        download.httpStatusCode / 100 == 4 -> {
                            Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                            emitter.onSuccess(deny(DenialReason.NO_ACCESS))
                        }
                        else -> {
                            Log.debug { "Allowing access to book, HTTP status ${download.httpStatusCode}" }
                            emitter.onSuccess(BookOpeningPolicy.ALLOW)
                        }
                    }
                }
            })

            // The emitter resolves only when the queue runs the download and the listener fires.
            downloadQueue.queueDownload(download)
        }
    }
}
