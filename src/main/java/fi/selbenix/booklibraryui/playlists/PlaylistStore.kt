/*
 * Keeps an in-memory map of playlists keyed by Guid, filled from disk by load() and later replaced
 * by network results in refresh(). Refresh, create, edit and delete all wait on
 * localPlaylistsLoaded, which load() opens when its disk read ends, so their network calls are
 * held until then. Each successful change goes server, then audiobooks gateway, then disk, then
 * the map, and finally emits on didUpdate. An edit rejected with HTTP 400 forces a refresh and is
 * retried once with the fresh revision, or turned into a create if the playlist has vanished.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.Context
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import fi.selbenix.rxjava.subjects.SingleSubject
import java.net.URL

/**
 * Hub for playlists data, both from network and disk, with edit methods and awareness of playback.
 */
class PlaylistStore(
  private val networking: PlaylistsNetworking,
  private val diskStore: PlaylistsDiskStore,
  private val audiobooksGateway: PlaylistsAudiobooksGateway
) {

  /**
   * Replaced as a whole by load, refresh and clear, and changed in place by create, edit and
   * delete, so callers should copy rather than hold it.
   */
  private var playlists: MutableMap<Guid, PlaylistResponse> = mutableMapOf()

  /**
   * A PublishSubject does not replay, so a subscriber only hears updates made after it subscribes
   * and should read allPlaylists() itself first.
   */
  private val didUpdateSubject = PublishSubject.create<Unit>()

  /**
   * Gate for server work: refresh, create, edit and delete block on getSingle() until load() sets
   * it.
   */
  private val localPlaylistsLoaded = ProviderSingleWrapper<Boolean>()
  /**
   * Holds the refresh, create, edit and delete subscriptions; clear() disposes them, stopping any
   * chain still in flight.
   */
  private val disposeBag = CompositeDisposable()

  /**
   * Emits when the playlists were updated.
   */
  val didUpdate: Observable<Unit>
    get() = didUpdateSubject

  /**
   * Returns a new list, so later changes to the map do not show up in a list already handed out.
   */
  fun allPlaylists(): List<PlaylistResponse> {
    return playlists.values.toList()
  }

  /**
   * A null from the gateway becomes an empty Observable that completes at once without events.
   */
  fun audiobookEvents(playlistId: Guid): Observable<Audiobook.Event> {
    return audiobooksGateway.audiobookEvents(playlistId) ?: Observable.empty()
  }

  /**
   * The keys are copied before the map is replaced below; this gateway subscription is not in
   * disposeBag, so disposeBag.clear() does not cancel it.
   */
  fun clear() {
    audiobooksGateway.deletePlaylists(playlists.keys.toList())
      .subscribeBy(onSuccess = { Log.debug { "Playlist audiobooks deleted" } })
    playlists = mutableMapOf()
    disposeBag.clear()
    diskStore.clear()
    networking.clearEtag()
    didUpdateSubject.onNext(Unit)
  }

  /**
   * Reads the playlists stored on disk and verifies them against the local audiobooks.
   */
  fun load() {
    // On success the map is replaced but didUpdate is not emitted; on error the map stays as it
    // was and a warning is logged.
    diskStore
      .read()
      .flatMap { playlists ->
        audiobooksGateway
          .verifyLocalPlaylists(playlists)
          .map { playlists }
      }
      .doFinally {
        // doFinally also runs on error or disposal, so a failed disk read still opens the gate and
        // does not block later network calls.
        localPlaylistsLoaded.set(true)
      }
      .subscribeBy(
        onError = { Log.warn(it) },
        onSuccess = { playlists ->
          this.playlists = playlists.toMutableMap()
        }
      )
  }

  /**
   * rejectCache is passed to the network call. When the response has no value, verify and save are
   * skipped and the current map goes on as the result. Playlists dropped by the server are deleted
   * from disk before the map is replaced and didUpdate fires.
   */
  fun refresh(rejectCache: Boolean = false): Single<Unit> {
    // The caller gets this subject, while the real subscription lives in disposeBag, so disposing
    // the returned Single does not stop the refresh.
    val subject = SingleSubject.create<Unit>()

    localPlaylistsLoaded.getSingle()
      .flatMap { networking.allPlaylists(rejectCache) }
      .flatMap { responseOpt ->
        responseOpt.value?.let { response ->
          audiobooksGateway
            .verifyPlaylists(response.playlists, playlists.values.toList())
            .map { responseOpt }
        } ?: Single.just(responseOpt)
      }
      .flatMap { responseOpt ->
        responseOpt.value?.let { response ->
          diskStore.save(response)
        } ?: Single.just(playlists)
      }
      .flatMap { playlists ->
        val removedPlaylistGuids = this.playlists.keys - playlists.keys

        // Example: the map holds A and B and the new result holds A and C, so removed is {B} and
        // only B is deleted from disk.
        if (removedPlaylistGuids.isNotEmpty())
          // zip waits for every delete and ignores their values, passing on the new map.
          Single.zip(removedPlaylistGuids.map { playlistGuid -> diskStore.delete(playlistGuid) }) { playlists }
        else
          Single.just(playlists)
      }
      .subscribeBy(
        onError = {
          Log.error(it)
          subject.onError(it)
        },
        onSuccess = { playlists ->
          this.playlists = playlists.toMutableMap()
          didUpdateSubject.onNext(Unit)
          subject.onSuccess(Unit)
        }
      )
      .let { disposeBag.add(it) }

    return subject
  }

  fun playlist(guid: Guid): PlaylistResponse? {
    return playlists[guid]
  }

  /**
   * Returns a value describing if and how to start playback for the playlist.
   */
  fun openPlaylist(
    context: Context,
    playlistId: Guid,
    autoplay: Boolean,
    autoplayPosition: Position? = null
  ): Single<PlaylistOpeningPolicy> {
    // An unknown id fails at once with OpeningFailure and does not reach the gateway.
    val playlist = playlist(playlistId) ?: run {
      return Single.just(PlaylistOpeningPolicy.OpeningFailure)
    }

    return audiobooksGateway.openPlaylist(context, playlist, autoplay, autoplayPosition)
  }

  fun download(playlistId: Guid, contentLanguage: String?): DownloadStartResult {
    return audiobooksGateway.download(playlistId, contentLanguage)
  }

  fun existingPlayer(playlistId: Guid): AudiobookPlayer? {
    return audiobooksGateway.existingPlayer(playlistId)
  }

  fun downloadState(playlistId: Guid): PlaylistDownloadState {
    // A playlist without an audiobook has nothing on disk.
    return audiobooksGateway.downloadState(playlistId) ?: PlaylistDownloadState(Audiobook.DiskState.CREATED, null)
  }

  fun updatePrefixUrl(prefixUrl: URL) {
    networking.updatePrefixUrl(prefixUrl)
  }

  /**
   * shouldRetry allows one retry: the recursive call passes false, so a second 400 goes to the
   * caller. Only an UnknownException with status 400 retries; any other error is passed on
   * unchanged.
   */
  private fun editPlaylistWithRetry(
    guid: Guid,
    editedPlaylist: PlaylistEdit,
    shouldRetry: Boolean = true
  ): Single<PlaylistResponse> {
    return Single.create { emitter ->
      networking.editPlaylist(guid, editedPlaylist)
        .subscribeBy(
          onSuccess = { result ->
            emitter.onSuccess(result)
          },
          onError = { error ->
            if (shouldRetry && error is TokenProviderDownload.UnknownException && error.httpStatusCode == 400) {
              // playlist might have been deleted or revision is wrong. Refresh playlist list and retry.
              refresh(true)
                .subscribeBy(
                  onError = {
                    emitter.onError(it)
                  },
                  onSuccess = {
                    val latestValidPlaylist = playlists[guid]
                    if (latestValidPlaylist != null) {
                      // Example: the edit was sent with previousRevision 3 but the refreshed
                      // playlist has revision 5, so the retry sends 5.
                      val updatedPlaylist = editedPlaylist.copy(previousRevision = latestValidPlaylist.revision)
                      editPlaylistWithRetry(guid, updatedPlaylist, false)
                        .subscribeBy(
                          onSuccess = {
                            emitter.onSuccess(it)
                          },
                          onError = {
                            emitter.onError(it)
                          }
                        )
                    } else {
                      // apparently playlist was deleted, create a new one
                      createPlaylist(editedPlaylist)
                        .subscribeBy(
                          onSuccess = {
                            emitter.onSuccess(it)
                          },
                          onError = {
                            emitter.onError(it)
                          }
                        )
                    }
                  }
                )
            } else {
              emitter.onErrorIfNotDisposed(error)
            }
          }
        )
    }
  }

  /**
   * The server edit (with retry) runs first, then the gateway, then disk, then the map. A failure
   * at any step leaves the map untouched and reaches the caller.
   */
  fun editPlaylist(
    playlistId: Guid,
    edit: PlaylistEdit
  ): Single<PlaylistResponse> {
    return Single.create { emitter ->
      localPlaylistsLoaded.getSingle()
        .flatMap { editPlaylistWithRetry(playlistId, edit) }
        .flatMap {
          // The gateway result is dropped and the server response is passed on.
          audiobooksGateway.editPlaylist(it).map { _ -> it }
        }
        .flatMap { response ->
          diskStore.save(response)
        }
        .map { response ->
          // Update locally.
          playlists[response.guid] = response
          // Emitted after the map is written, so listeners reading allPlaylists() see the edit.
          didUpdateSubject.onNext(Unit)
          response
        }
        .subscribeBy(
          onSuccess = { result ->
            emitter.onSuccess(result)
          },
          onError = { error ->
            emitter.onErrorIfNotDisposed(error)
          }
        )
        .let { disposeBag.add(it) }
    }
  }

  /**
   * Runs the same pipeline as editPlaylist and is also reached from the retry path when a playlist
   * vanished after a 400.
   */
  fun createPlaylist(edit: PlaylistEdit): Single<PlaylistResponse> {
    return Single.create { emitter ->
      localPlaylistsLoaded.getSingle()
        .flatMap { networking.createPlaylist(edit) }
        .flatMap { response ->
          audiobooksGateway.createPlaylist(response).map { _ -> response }
        }
        .flatMap { response ->
          diskStore.save(response)
        }
        .map { response ->
          // Update locally.
          playlists[response.guid] = response
          didUpdateSubject.onNext(Unit)
          response
        }
        .subscribeBy(
          onSuccess = { result ->
            emitter.onSuccess(result)
          },
          onError = { error ->
            emitter.onErrorIfNotDisposed(error)
          }
        )
        .let { disposeBag.add(it) }
    }
  }

  /**
   * The server delete runs first; if it fails, the gateway, disk and map are left unchanged.
   */
  fun deletePlaylist(playlistId: Guid): Single<Unit> {
    return Single.create { emitter ->
      localPlaylistsLoaded.getSingle()
        .flatMap { networking.deletePlaylist(playlistId) }
        .flatMap {
          audiobooksGateway.deletePlaylist(playlistId)
        }
        .flatMap { diskStore.delete(playlistId) }
        .map { playlists.remove(playlistId) }
        .map {
          // onNext returns Unit, which becomes the value of the returned Single.
          didUpdateSubject.onNext(Unit)
        }
        .subscribeBy(
          onSuccess = { result ->
            emitter.onSuccess(result)
          },
          onError = { error ->
            emitter.onErrorIfNotDisposed(error)
          }
        )
        .let { disposeBag.add(it) }
    }
  }

}
