/*
 * Keeps an in-memory map of each track's download state. The map is fed by offline track events
 * and by a one-time read of completed downloads from the download index. Each change driven by an
 * event is announced on stateChanged with the affected Guid, and readers then call state to get
 * the new value.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadIndex
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class TrackStates(
    private val downloadIndex: DownloadIndex,
    private val offlineTrackEventsObservable: Observable<OfflineTrackEvent>,
) {
  private var isLoadingStates = false
  private val trackStates = mutableMapOf<Guid, TrackState>()

  private val stateChangedSubject: PublishSubject<Guid> = PublishSubject.create()
  val stateChanged: Observable<Guid> = stateChangedSubject

  init {
    // The disposable of this subscription is dropped, so events keep updating the map for as long
    // as the observable emits.
    offlineTrackEventsObservable.subscribeBy { event ->
      when (event) {
        is OfflineTrackEvent.Queued -> {
          setState(event.trackGuid, TrackState.Queued)
        }
        is OfflineTrackEvent.Progress -> {
          setState(event.trackGuid, TrackState.Downloading(event.downloadedBytes, event.contentLength))
        }
        is OfflineTrackEvent.Downloaded -> {
          setState(event.trackGuid, TrackState.Downloaded)
        }
        is OfflineTrackEvent.DownloadFailed -> {
          setState(event.trackGuid, TrackState.Failed(event.error))
        }
        is OfflineTrackEvent.Deleted -> {
          setState(event.trackGuid, TrackState.None)
        }
      }
    }.ignoreDisposable()
  }

  private fun setState(guid: Guid, state: TrackState) {
    trackStates[guid] = state
    stateChangedSubject.onNext(guid)
  }

  fun loadStates(trackGuids: List<Guid>) {
    Assertions.assertNotMainThread()
    Log.debug { "Loading on-disk states for ${trackGuids.size} tracks" }

    // Only the first call reads the index, and every later call returns here. Downloads found
    // completed are written straight into the map without emitting on stateChanged, and they
    // overwrite any state an event has already set.
    if (isLoadingStates) return
    isLoadingStates = true

    for (trackGuid in trackGuids) {
      val download = downloadIndex.getDownload(trackGuid.toString())
      if (download != null && download.state == Download.STATE_COMPLETED) {
        trackStates[trackGuid] = TrackState.Downloaded
      }
    }
  }

  /**
   * A track with no recorded state, for example one seen before loadStates or before any event,
   * reports None.
   */
  fun state(trackGuid: Guid): TrackState {
    return trackStates[trackGuid] ?: TrackState.None
  }
}
