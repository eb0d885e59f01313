/*
 * Turns per-track states from a TrackStore into one DownloadProgress stream for a set of tracks.
 * progress computes a first value at once and, unless that value already ends the stream,
 * subscribes to trackStateChanged. On each change it rereads every listed track's state and
 * compares it with the previous snapshot to emit byte totals, newly finished tracks, completion or
 * an error. Subscriptions live in a file-wide CompositeDisposable and are removed once the stream
 * completes or fails.
 */
@file:JvmName("DownloadProgressKt")

package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Mutable
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Holds the subscriptions of every progress call across calls.
 */
private val disposeBag by lazy { CompositeDisposable() }

fun progress(trackStore: TrackStore, tracks: List<Guid>): CurrentValueObservable<DownloadProgress> {
    // Replaced after each event so a Downloaded state can be checked against what the track was
    // before.
    var previousProgressStates = progressStates(tracks, trackStore)

    val progressSubject = BehaviorSubject.createDefault(
        initialProgress(trackStore, previousProgressStates)
    )
    val progressObservable = CurrentValueObservable(progressSubject)
    // A finished or failed set ends the stream at once and no subscription is made.
    if (progressSubject.value is DownloadProgress.AllTracksDownloaded) {
        progressSubject.onComplete()
        return progressObservable
    } else if (progressSubject.value is DownloadProgress.DownloadFailed) {
        progressSubject.onError((progressSubject.value as DownloadProgress.DownloadFailed).error)
        return progressObservable
    }

    // The lambda needs the disposable before subscribe returns it; if an event arrives while
    // subscribing, the value is still null and removal is skipped.
    val disposableRef: Mutable<Disposable> = Mutable()

    val disposable: Disposable = trackStore.trackStateChanged
        .filter { tracks.contains(it) }
        .subscribe { guid ->
            val progressStates = progressStates(tracks, trackStore)

            // The changed track's state picks what is emitted, while the whole map feeds totals
            // and the all-done check.
            val currentProgressState = progressStates[guid]
            val previousProgressState = previousProgressStates[guid]

            when (currentProgressState) {
                is TrackState.None -> {
                    // no-op
                }
                is TrackState.Downloading -> {
                    progressSubject.onNext(totalProgress(trackStore, progressStates))
                }
                is TrackState.Downloaded -> {
                    // A track going from Queued straight to Downloaded emits no TrackDownloaded
                    // but still counts toward the all-done check.
                    if (previousProgressState is TrackState.Downloading) {
                        // Report a finished track only when it was seen downloading before
                        trackStore.track(guid)?.let {
                            progressSubject.onNext(DownloadProgress.TrackDownloaded(it))
                        }
                    }
                    val allDownloaded =
                        progressStates.values.all { it is TrackState.Downloaded }
                    if (allDownloaded) {
                        progressSubject.onNext(DownloadProgress.AllTracksDownloaded)
                        progressSubject.onComplete()
                        disposableRef.value?.let {
                            disposeBag.remove(it)
                        }
                    }
                }
                is TrackState.Failed -> {
                    // The first failure ends the stream with that track's error.
                    progressSubject.onError(currentProgressState.error)
                    disposableRef.value?.let {
                        disposeBag.remove(it)
                    }
                }
                is TrackState.Queued -> {
                    // no ops
                }
                null -> {
                    Log.warn { "No state for guid: $guid" }
                }
            }
            // Stored for every case, including None, Queued and a missing state.
            previousProgressStates = progressStates
        }
    disposableRef.value = disposable
    disposeBag.add(disposable)

    return progressObservable
}

/**
 * A failure outranks downloading: {Downloaded, Failed} gives DownloadFailed, {Queued, Downloading}
 * gives Progress, {Queued, None} gives Waiting, and an empty list counts as all downloaded.
 */
private fun initialProgress(
    trackStore: TrackStore,
    progressStates: Map<Guid, TrackState>
): DownloadProgress =
    if (progressStates.isEmpty()) DownloadProgress.AllTracksDownloaded
    else if (progressStates.values.all { it is TrackState.Downloaded }) DownloadProgress.AllTracksDownloaded
    else if (progressStates.values.any { it is TrackState.Failed }) {
        val trackState = progressStates.values.first { it is TrackState.Failed } as TrackState.Failed
        DownloadProgress.DownloadFailed(trackState.error)
    }
    else if (progressStates.values.any { it is TrackState.Downloading }) totalProgress(trackStore, progressStates)
    else DownloadProgress.Waiting

private fun totalProgress(
    trackStore: TrackStore,
    progressStates: Map<Guid, TrackState>
): DownloadProgress.Progress {
    var bytesExpected = 0L
    var bytesDownloaded = 0L
    for ((guid, progress) in progressStates) {

        // Length from the track's metadata, or 0 when the store has no such track.
        var byteLength: Long = trackStore.track(guid)?.byteLength ?: 0L

        if (progress is TrackState.Downloaded) {
            bytesDownloaded += byteLength
        } else if (progress is TrackState.Downloading) {
            bytesDownloaded += progress.downloadedBytes
            // With A Downloaded at 1000 bytes and B Downloading 300 of contentLength 800 with
            // byteLength 0, the result is 1300 of 1800; a Queued track of unknown length adds
            // nothing.
            if (byteLength <= 0L) {
                byteLength = progress.contentLength
            }
        }
        bytesExpected += byteLength
    }
    return DownloadProgress.Progress(bytesDownloaded, bytesExpected)
}

/**
 * Duplicate guids in tracks collapse to one entry, so they are counted once.
 */
private fun progressStates(
    tracks: List<Guid>,
    trackStore: TrackStore
) = tracks.associateWith(trackStore::state)
