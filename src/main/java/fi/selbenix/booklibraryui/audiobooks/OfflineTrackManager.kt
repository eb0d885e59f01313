/*
 * Queues audiobook tracks for offline download. Each track first gets a playable URL: MP3 URLs get
 * the cookies as a token query parameter, and DASH URLs are resolved through PlaybackUrlFetch. A
 * DRM track that comes first among those sharing an audio key id then has its license fetched
 * before the URL goes to the Media3 DownloadManager. Pending URL and license work is held as
 * disposables per content id and track guid, so it can be cancelled and is pruned as each chain
 * ends. Queued, failed and deleted events go through one subject, which is also passed to the
 * download listener; subscribers receive them on the given scheduler.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.net.Uri
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.URL

class OfflineTrackManager(
    private val downloadManager: DownloadManager,
    private val playbackUrlFetch: PlaybackUrlFetch,
    private val offlineLicenseStore: OfflineLicenseStore,
    scheduler: Scheduler,
) {
    private val offlineTrackEventsPublisher = PublishSubject.create<OfflineTrackEvent>()
    /**
     * The outer key is the content id given to download; each inner map holds one disposable per
     * track guid until that track's URL and license chain ends.
     */
    private val downloadDisposables = mutableMapOf<String, MutableMap<Guid, Disposable>>()

    init {
        val downloadListener = DownloadListener(offlineTrackEventsPublisher, scheduler = scheduler)
        downloadManager.addListener(downloadListener)
    }

    val offlineTrackEvents: Observable<OfflineTrackEvent> = offlineTrackEventsPublisher.observeOn(scheduler)

    fun download(id: String, tracks: List<Track>, drmCookies: String?) {
        // An empty list returns before any event is emitted or any map entry is created.
        if (tracks.isEmpty()) return

        for (track in tracks) {
            offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Queued(track.guid))
        }

        // Only the first track of each audio key id gets its license downloaded.
        val drmTracks = tracks.distinctBy { it.audioAsset.audioKeyId }.associateBy { it.guid }

        val playbackUrlsDisposables = tracks.map { track ->
            val urlSources: Single<List<URL>> = when (track.audioAsset.audioFormat) {
                AudioFormat.MP3 -> {
                    // A track URL ending in a.mp3 with cookies "abc" becomes one ending in
                    // a.mp3?token=abc; null cookies leave the URL unchanged.
                    val uri = Uri.parse(track.audioAsset.url.toString())
                        .buildUpon()
                        .apply {
                            if (drmCookies != null) {
                                appendQueryParameter("token", drmCookies)
                            }
                        }
                        .build()
                    Single.just(listOf(URL(uri.toString())))
                }

                AudioFormat.DASH -> {
                    playbackUrlFetch.playbackUrls(listOf(track.audioAsset.url), drmCookies)
                }
            }

            // Only the first resolved URL is used. An empty list throws inside flatMap, and that
            // error reaches onError as DownloadFailed.
            val disposable = urlSources
                .flatMap { urls ->
                    val mediaItemUrl = urls[0]
                    // Three tracks sharing one key id trigger a single license download, for the
                    // first of them in list order; the other two go straight to the download
                    // request.
                    return@flatMap if (track.audioAsset.hasDrm && drmTracks.containsKey(track.guid)) {
                        offlineLicenseStore.downloadLicense(track.audioAsset, track.guid, mediaItemUrl, drmCookies)
                            .map { mediaItemUrl }
                    } else {
                        Single.just(mediaItemUrl)
                    }
                }
                .doFinally {
                    // Removing the settled track and then pruning drops the content entry once all
                    // of its tracks have finished or failed.
                    downloadDisposables[id]?.remove(track.guid)
                    checkDisposables(id)
                }
                .subscribeBy(
                    onError = { throwable ->
                        offlineTrackEventsPublisher.onNext(
                            OfflineTrackEvent.DownloadFailed(track.guid, throwable)
                        )
                    },
                    onSuccess = { mediaItemUri: URL ->
                        downloadManager.addDownload(
                            DownloadRequest.Builder(
                                /* id = */ track.guid.toString(),
                                /* uri = */ Uri.parse(mediaItemUri.toString())
                            ).build()
                        )
                        downloadManager.resumeDownloads()
                    }
                )

            track.guid to disposable
        }

        // This replaces any earlier map stored under the same id.
        downloadDisposables[id] = playbackUrlsDisposables.toMap().toMutableMap()
    }

    fun delete(tracks: List<Track>) {
        for (track in tracks) {
            // The download is removed by the same guid string that download used as the request
            // id.
            downloadManager.removeDownload(track.guid.toString())
            offlineLicenseStore.removeLicense(track)
            offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Deleted(track.guid))
        }
    }

    fun cancelDownload(id: String) {
        // The values are copied first because disposing runs doFinally, which removes entries from
        // this same map.
        downloadDisposables[id]?.values?.toList()?.forEach { it.dispose() }
        checkDisposables(id)
    }

    fun forceRenewLicenses(tracks: Collection<Track>): Single<Unit> {
        // The index lookup runs on the io scheduler. Tracks with no stored download are dropped,
        // and renewal is chained on the UI scheduler.
        return Single.fromCallable {
                tracks.mapNotNull { track ->
                    downloadManager.downloadIndex.getDownload(track.guid.toString())?.let { track to it }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(UiScheduler.scheduler)
            .flatMap { offlineLicenseStore.forceRenewLicenses(it) }
    }

    /**
     * The content id entry is removed only when its inner map is empty; an unknown id does
     * nothing.
     */
    private fun checkDisposables(contentId: String) {
        downloadDisposables[contentId]?.let {
            if (it.isEmpty()) {
                downloadDisposables.remove(contentId)
            }
        }
    }
}
