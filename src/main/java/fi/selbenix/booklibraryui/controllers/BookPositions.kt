package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Single

/**
 * The reading and listening positions of books, read from the library, and the listeners
 * ([PositionUpdate]) of one book's positions: they are told when [requestUpdate] is asked for the
 * book, and while its audiobook plays (continuous listeners on every playback state change, the
 * others when playback stops or pauses).
 */
class BookPositions internal constructor(private val bookLibrary: BookLibrary) : PlayerEventListener {

    private val listeners = HashMap<Guid, MutableList<PositionUpdate>>()

    fun positions(guids: List<Guid>, callback: (Map<Guid, PositionMarker>, Map<Guid, Position>) -> Unit) {
        bookLibrary.positions(guids, callback)
    }

    fun positions(guids: List<Guid>): Single<Pair<Map<Guid, PositionMarker>, Map<Guid, Position>>> =
        Single.create { emitter ->
            bookLibrary.positions(guids) { markers, positions ->
                if (!emitter.isDisposed) {
                    emitter.onSuccess(Pair(markers, positions))
                }
            }
        }

    fun register(guid: Guid, update: PositionUpdate) {
        listeners.getOrPut(guid) { ArrayList() }.add(update)
    }

    fun unregister(guid: Guid, update: PositionUpdate) {
        listeners[guid]?.let {
            it.remove(update)
            if (it.isEmpty()) {
                listeners.remove(guid)
            }
        }
    }

    fun requestUpdate(guid: Guid) {
        notify(guid) { true }
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        val stopped = state != PlayerEventListener.State.PLAYING
        notify(audiobookPlayer.guid) { it.continuousUpdates || stopped }
    }

    private fun notify(guid: Guid, filter: (PositionUpdate) -> Boolean) {
        val updates = listeners[guid]?.filter(filter)?.takeIf { it.isNotEmpty() } ?: return
        bookLibrary.positions(listOf(guid)) { markers, positions ->
            updates.forEach { it.callback(guid, markers[guid], positions[guid]) }
        }
    }
}
