/*
 * Wraps one playlist in a playlist store. At construction it subscribes to that playlist's
 * audiobook events and folds them into two coarse events published on events. Download state is
 * read straight from the store, and downloads start after a token is fetched. Call dispose when
 * done, or the store subscription stays live.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Helper class to perform playlist downloads and to listen to their state changes.
 */
class PlaylistDownloadManager(
	private val playlistStore: PlaylistStore,
	private val playlistId: Guid,
) {
	sealed class Event {
		/**
		 * Indicates that playlist download state has changed.
		 */
		object DownloadStateChanged : Event()

		/**
		 * Indicates that playlist download has failed.
		 */
		object DownloadError : Event()
	}

	private val eventPublisher = PublishSubject.create<Event>()
	private val tokenProvider = Provider.tokenProvider
	private var eventDisposable: Disposable?

	init {
		// audiobookEvents may return null; then nothing is subscribed and events never emits.
		eventDisposable = playlistStore.audiobookEvents(playlistId)?.subscribeBy(
			onNext = {
				handleEvent(it)
			}
		)
	}

	/**
	 * A PublishSubject replays nothing, so subscribers see only events emitted after they
	 * subscribe.
	 */
	val events: Observable<Event> = eventPublisher

	private fun handleEvent(event: Audiobook.Event) {
		// Only LoadingFailed maps to DownloadError; the other listed events all become
		// DownloadStateChanged.
		when (event) {
			Audiobook.Event.DiskStateChanged -> eventPublisher.onNext(Event.DownloadStateChanged)
			Audiobook.Event.LoadingStateChanged -> eventPublisher.onNext(Event.DownloadStateChanged)
			is Audiobook.Event.LoadingFailed -> eventPublisher.onNext(Event.DownloadError)
			Audiobook.Event.LoadingStopped -> eventPublisher.onNext(Event.DownloadStateChanged)
			Audiobook.Event.LoadingSucceeded -> eventPublisher.onNext(Event.DownloadStateChanged)
			Audiobook.Event.PresentationStateChanged -> eventPublisher.onNext(Event.DownloadStateChanged)
		}
	}

	fun dispose() {
		eventDisposable?.dispose()
	}

	fun getDownloadState(): PlaylistDownloadState = playlistStore.downloadState(playlistId)

	fun toggleDownload(): Single<DownloadStartResult> {
		// The token request is keyed by the playlist's uuid, and the store download runs only once
		// a token arrives; its result becomes the Single's value.
		return tokenProvider.token(TokenProvider.RequestReason.NoToken(playlistId.uuid), TokenProvider.TokenRequestTrigger.PLAYLISTS).map {
			playlistStore.download(playlistId, it.value)
		}
	}
}
