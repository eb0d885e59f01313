/*
 * Resolves the download info for a media item, either by fetching a per-item JSON document or, for
 * podcasts, by building it from metadata. downloadInfoForGuid decides whether a token is needed,
 * the private overload builds the URL, and performDownload queues an in-memory download whose
 * completion handler parses the body or maps the HTTP status to a failure. An access error on the
 * first attempt requests a token through checkAccess and re-enters performDownload once with
 * hasCheckedForAccess set, so a second access error fails. Book, album and playlist results arrive
 * through Listener callbacks; podcast results arrive as a Single.
 */
package fi.selbenix.booklibraryui.download

import android.net.Uri
import androidx.annotation.VisibleForTesting
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.BookDownloadInfoResponse
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.extensions.token
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.net.URL
import java.util.UUID

class BookDownloadInfoDownload(downloadRequirements: BookDownload.DownloadRequirements) {
    interface Listener {
        fun onDownloadCompleted(info: DownloadInfo, token: String?)
        fun onDownloadFailed(reason: FailureReason)
    }

    /**
     * These prefix URLs may be null; a request for a kind whose prefix is null fails with
     * MissingMetadata instead of downloading.
     */
    private val bookPrefixUrl = downloadRequirements.urlProvider.bookPrefixUrl
    private val albumPrefixUrl = downloadRequirements.urlProvider.albumPrefixUrl
    private val playlistPrefixUrl = downloadRequirements.urlProvider.playlistPrefixUrl
    private val downloadFactory = downloadRequirements.downloadFactory
    private val downloadQueue = downloadRequirements.downloadQueue
    private val tokenProvider = downloadRequirements.tokenProvider

    @VisibleForTesting
    internal val gson = GsonProvider.defaultGson

    @VisibleForTesting
    internal fun checkAccess(url: URL, bearerToken: String?, userId: UUID, requestReason: TokenProvider.RequestReason, listener: Listener) {
        // The freshly requested token is used for the retry in place of the one the failed request
        // carried, and hasCheckedForAccess = true stops any further retry.
        checkAccess(requestReason) { token, failureReason ->
            if (token != null) {
                performDownload(url, token, userId, hasCheckedForAccess = true, listener = listener)
            } else {
                // The private checkAccess always supplies a failure reason when the token is null,
                // so this check holds.
                listener.onDownloadFailed(checkNotNull(failureReason))
            }
        }
    }

    fun downloadInfoForGuid(guid: Guid, mediaKind: MediaKind, freelyAvailable: Boolean, listener: Listener) {
        // Freely available items are fetched with no bearer token and no token request.
        if (freelyAvailable) {
            downloadInfoForGuid(guid, mediaKind, null, listener)
        } else {
            // The token may come back null; the download still runs and falls back on the
            // access-error retry if the server refuses it.
            tokenProvider.token(
                requestReason = TokenProvider.RequestReason.NoToken(guid.uuid),
                tokenRequestTrigger = TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD
            ) { token ->
                downloadInfoForGuid(guid, mediaKind, token, listener)
            }
        }
    }

    private fun checkAccess(requestReason: TokenProvider.RequestReason, callback: (String?, FailureReason?) -> Unit) {
        tokenProvider.token(
            requestReason = requestReason,
            tokenRequestTrigger = TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD
        ) { token ->
            if (token != null) {
                callback(token, null)
            } else {
                // Deriving the failure from the request reason means a 403 surfaces as an
                // entitlement failure and other 4xx codes as an access failure.
                callback(null, FailureReason.fromRequestReason(requestReason))
            }
        }
    }

    private fun downloadInfoForGuid(guid: Guid, mediaKind: MediaKind, token: String?, listener: Listener) {
        val prefixUrl = when (mediaKind) {
            MediaKind.BOOK -> bookPrefixUrl
            MediaKind.PODCAST -> {
                // Podcasts are handled by downloadInfoForPodcast, so this branch only reports
                // failure and returns before any URL is built.
                Log.warn { "Should not get this far, no download info required for podcasts" }
                listener.onDownloadFailed(FailureReason.Other)
                return
            }
            MediaKind.ALBUM -> albumPrefixUrl
            MediaKind.PLAYLIST -> playlistPrefixUrl
        }

        if (prefixUrl == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Missing prefix url for media kind: $mediaKind"))
            return
        }

        // appendPath adds "<guid>.json" as one encoded path segment, so prefix P yields
        // P/<guid>.json.
        val uri = Uri.parse(prefixUrl.toString()).buildUpon().appendPath("$guid.json").build()
        val url = URL(uri.toString())
        // The item's uuid is passed as userId and ends up in NoEntitlements if the server answers
        // 403.
        performDownload(url, token, guid.uuid, hasCheckedForAccess = false, listener = listener)
    }

    private fun performDownload(url: URL, bearerToken: String?, userId: UUID, hasCheckedForAccess: Boolean, listener: Listener) {
        val download = downloadFactory.downloadToMemory(url)
        bearerToken?.let { download.setBearerToken(it) }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (!success) {
                    listener.onDownloadFailed(FailureReason.Network)
                    return
                }

                // Checking 404 first makes it NotFound and keeps it out of the 4xx access mapping,
                // so it is never retried.
                if (download.httpStatusCode == 404) {
                    listener.onDownloadFailed(FailureReason.NotFound)
                    return
                }

                val statusCode = download.httpStatusCode
                // Integer division groups codes by hundreds: 204 / 100 = 2 counts as success,
                // while 302 gives 3 and falls through to Other.
                val success = statusCode / 100 == 2
                // For example, 403 gives NoEntitlements, 401 gives NoAccess, and 500 gives null,
                // which ends in FailureReason.Other.
                val requestReason = if (statusCode == 403) {
                    TokenProvider.RequestReason.NoEntitlements(userId)
                } else if (statusCode in 400..499) {
                    TokenProvider.RequestReason.NoAccess
                } else {
                    null
                }

                if (success) {
                    val downloadInfoJson = download.responseAsUTF8String
                    // A 2xx response with an empty or blank body is reported as missing metadata
                    // rather than parsed.
                    if (downloadInfoJson.isNullOrBlank()) {
                        listener.onDownloadFailed(FailureReason.MissingMetadata("Download info response JSON missing"))
                        return
                    }

                    val delegate = gson.fromJson(downloadInfoJson, BookDownloadInfoResponse::class.java)
                    // The token that succeeded is handed back so the caller can reuse it.
                    listener.onDownloadCompleted(delegate.downloadInfo, bearerToken)
                } else if (requestReason != null) {
                    // Access errors are retried once after requesting a token for the given reason
                    if (!hasCheckedForAccess) {
                        checkAccess(url, bearerToken, userId, requestReason, listener)
                    } else {
                        listener.onDownloadFailed(FailureReason.fromRequestReason(requestReason))
                    }
                } else {
                    listener.onDownloadFailed(FailureReason.Other)
                }
            }
        })

        // The listener is attached before queueing, so it is in place whenever the queue runs the
        // download.
        downloadQueue.queueDownload(download)
    }

    fun downloadInfoForPodcast(metadata: Metadata): Single<Pair<DownloadInfo, String?>> {
        // Only episodes and series can be turned into download info; any other Metadata yields an
        // error Single.
        val info = when (metadata) {
            is PodcastEpisode -> DownloadInfo.fromPodcastEpisode(metadata)
            is PodcastSeriesMetadata -> DownloadInfo.fromPodcastSeries(metadata)
            else -> null
        }

        return if (info != null) {
            if (!metadata.isFreelyAvailable) {
                // Protected podcasts request a token with the PROTECTED_AUDIO trigger; the
                // optional's value may be null and is passed through as the second element.
                tokenProvider.token(TokenProvider.RequestReason.NoToken(metadata.guid.uuid), TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO)
                    .map { optional -> Pair(info, optional.value) }
            } else {
                Single.just(Pair(info, null))
            }
        } else {
            Single.error(Exception("Could not create download info from podcast episode"))
        }
    }
}
