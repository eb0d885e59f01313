/*
 * Relays audiobook player events into a replayable state stream and forwards open requests to the
 * book library controller. Closing the miniplayers is expressed as a NONE state for that player.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

class AudioPlayerGateway(private val bookLibraryController: BookLibraryController) : PlayerEventListener {

    class StateContainer(val audiobookPlayer: AudiobookPlayer, val state: PlayerEventListener.State) {
        val guid: Guid get() = audiobookPlayer.guid
    }

    /**
     * Created without an initial value, so the first event always passes the change check below,
     * because the current value is null.
     */
    private val stateSubject: BehaviorSubject<StateContainer?> = BehaviorSubject.create()
    val state: CurrentValueObservable<StateContainer?> = CurrentValueObservable(stateSubject)

    internal fun openPlayer(guid: Guid) {
        bookLibraryController.openAudioPlayerWithItemGuid(guid)
    }

    internal fun closeMiniplayers(audiobookPlayer: AudiobookPlayer) {
        onPlaybackStateChanged(audiobookPlayer, PlayerEventListener.State.NONE)
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        val currentState = this.state.value
        // Emits only on a real change. For example, a repeated PLAYING from the same guid is
        // dropped, but the same state from a different player is emitted.
        if (currentState?.guid != audiobookPlayer.guid || currentState.state != state) {
            stateSubject.onNext(StateContainer(audiobookPlayer, state))
        }
    }
}
