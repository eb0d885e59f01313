/*
 * Builds a Media3 MediaItem for an audiobook track, wrapped with its audio asset and any local
 * license, choosing between a completed download and a stream. The public mediaItem must be called
 * on the main thread. It looks up the track there, then moves to backgroundExecutor before reading
 * the download index. Downloaded items reuse the download request's MediaItem, and DASH tracks
 * with DRM also fetch a stored license. Streamed DASH resolves a playback URL using the loan token
 * as bearer, while streamed MP3 carries the token as a query parameter. Every path ends in the
 * shared builder extension that adds DRM only when the asset needs it.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadIndex
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.Executor

class MediaItemProvider(
    private val trackStore: TrackStore,
    private val downloadIndex: DownloadIndex,
    private val playbackUrlFetch: PlaybackUrlFetch,
    private val offlineLicenseStore: OfflineLicenseStore,
    private val backgroundExecutor: Executor,
    private val dataSourceFactory: DataSource.Factory
) {
    /**
     * An unknown guid gives an error Single with TrackNotFound. The track lookup runs on the
     * calling thread, and everything after observeOn runs on backgroundExecutor.
     */
    fun mediaItem(trackGuid: Guid, loanToken: String?): Single<MediaItemWrapper> {
        Assertions.assertMainThread()

        return trackStore.track(trackGuid)?.let { track ->
            Single.just(track)
                .observeOn(Schedulers.from(backgroundExecutor))
                .flatMap { trackInternal ->
                    // Now we're on `backgroundExecutor`
                    mediaItem(trackInternal, loanToken)
                }
        } ?: Single.error(AudiobooksError.TrackNotFound(trackGuid))
    }

    private fun mediaItem(track: Track, loanToken: String?): Single<MediaItemWrapper> {
        // The download index is searched by the guid's string form, so only downloads stored under
        // that id count as offline.
        val download = downloadIndex.getDownload(track.guid.toString())

        // Completed downloads are played from local storage, anything else is streamed
        return if (download?.state == Download.STATE_COMPLETED) {
            RichieErrorReporting.addBreadcrumb("Media item is downloaded: ${track.guid}")
            offlineMediaItem(track, download)
        } else {
            RichieErrorReporting.addBreadcrumb("Media item is streaming: ${track.guid}")
            streamingMediaItem(track, loanToken)
        }
    }

    private fun offlineMediaItem(track: Track, download: Download): Single<MediaItemWrapper> {
        return when (track.audioAsset.audioFormat) {
            AudioFormat.DASH -> {
                // Starting from Unit and using flatMap puts the license lookup inside the chain,
                // so it runs when the Single is subscribed, not when it is built.
                Single.just(Unit)
                    .flatMap {
                        if (track.audioAsset.hasDrm) {
                            // The stored license is looked up by the download request's URI
                            // converted to a URL, together with the track guid and asset.
                            offlineLicenseStore.localLicense(
                                URL(download.request.uri.toString()),
                                track.guid,
                                track.audioAsset
                            )
                                .map { Optional(it) }
                        } else {
                            // Non-DRM DASH carries an empty Optional, so the map below sees a null
                            // license and builds the item without DRM.
                            Single.just(Optional<LocalLicense>(null))
                        }
                    }
                    .map<MediaItemWrapper> { localLicenseOptional ->
                        val (localLicense) = localLicenseOptional
                        MediaItemWrapper(
                            audioAsset = track.audioAsset,
                            localLicense = localLicense,
                            mediaItem = download.request
                                .toMediaItem()
                                .buildUpon()
                                .addAudioAssetAndDrmIfRequired(
                                    track = track,
                                    format = localLicense?.format,
                                    localLicense = localLicense
                                )
                                .build()
                        )
                    }
            }

            // No format or license is passed, so this path builds only when hasDrm is false;
            // otherwise requireNotNull throws inside fromCallable.
            AudioFormat.MP3 ->
                Single.fromCallable {
                    MediaItemWrapper(
                        audioAsset = track.audioAsset,
                        localLicense = null,
                        mediaItem = download.request
                            .toMediaItem()
                            .buildUpon()
                            .addAudioAssetAndDrmIfRequired(
                                track = track
                            )
                            .build()
                    )
                }
        }

    }

    private fun streamingMediaItem(track: Track, loanToken: String?): Single<MediaItemWrapper> {
        return when (track.audioAsset.audioFormat) {
            AudioFormat.DASH -> {
                // observeOn moves the mapping, including the manifest read for the Format, onto
                // backgroundExecutor whatever thread playbackUrl emits on.
                playbackUrlFetch.playbackUrl(track.audioAsset.url, bearerToken = loanToken)
                    .observeOn(Schedulers.from(backgroundExecutor))
                    .map<MediaItemWrapper> { url ->
                        val mediaItem =
                            MediaItem.Builder()
                                .setUri(url.toString())
                                .addAudioAssetAndDrmIfRequired(
                                    track = track,
                                    format = formatFromManifest(dataSourceFactory, url)
                                )
                                .build()

                        MediaItemWrapper(
                            audioAsset = track.audioAsset,
                            localLicense = null,
                            mediaItem = mediaItem
                        )
                    }
            }

            AudioFormat.MP3 ->
                Single.fromCallable {
                    val builder = MediaItem.Builder()
                    builder.setUri(
                        Uri.parse(track.audioAsset.url.toString())
                            .buildUpon()
                            .let {
                                // Without a token the URI is rebuilt unchanged. With token abc,
                                // a/b.mp3?x=1 becomes a/b.mp3?x=1&token=abc, and Uri.Builder
                                // encodes the value.
                                if (loanToken != null) {
                                    it.appendQueryParameter("token", loanToken)
                                } else {
                                    it
                                }
                            }
                            .build()
                            .toString()
                    )
                    builder.addAudioAssetAndDrmIfRequired(track)

                    val mediaItem = builder.build()
                    MediaItemWrapper(
                        audioAsset = track.audioAsset,
                        localLicense = null,
                        mediaItem = mediaItem
                    )
                }
        }

    }
}

/**
 * Returns the builder unchanged for non-DRM assets. For DRM assets a Format is mandatory, and the
 * config uses whatever scheme drmScheme returns; if that is null, no DRM configuration is set.
 */
private fun MediaItem.Builder.addAudioAssetAndDrmIfRequired(
    track: Track,
    format: Format? = null,
    localLicense: LocalLicense? = null
): MediaItem.Builder {
    if (track.audioAsset.hasDrm) {
        requireNotNull(format) { "Format is required for items with DRM" }
        // Choosing the UUID: an offline Widevine license gives WIDEVINE_UUID, while a stream or
        // any item without a license falls back to CLEARKEY_UUID.
        val uuid = localLicense?.scheme ?: C.CLEARKEY_UUID
        return drmScheme(format, uuid)?.let { drmScheme ->
            setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(drmScheme.uuid)
                    .setMultiSession(false)
                    .apply {
                        // Only an offline Widevine license sets a key set id, letting playback use
                        // the stored keys. copyOf hands the configuration its own array, and a
                        // null licenseBytes passes null.
                        if ((localLicense != null) && (localLicense.scheme == C.WIDEVINE_UUID)) {
                            this.setKeySetId(localLicense.licenseBytes?.copyOf())
                        }
                    }
                    .build()
            )
        } ?: this
    } else {
        return this
    }

}
