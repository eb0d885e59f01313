/*
 * Translates audiobook player callbacks into PlayerEventListener states, and ignores every other
 * callback. Each playback state change is mapped to a PlayerEventListener.State carrying the book
 * title, the current chapter title and any state context found in the state's extras. When the
 * player is invalidated, the listener is sent NONE.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Build
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/**
 * Forwards audiobook player playback state changes to a `PlayerEventListener`.
 */
class AudiobookPlayerListener(
    private val audiobookPlayer: AudiobookPlayer,
    private val playerEventListener: PlayerEventListener
) : AudiobookPlayer.Listener {
    override fun onTocUpdated(toc: Toc) {}

    override fun onTocEntry(tocEntry: TocEntry?) {}

    override fun onPresentationMetadataReceived(toc: Toc) {}

    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        // Here state is the extension property below, so the raw state is mapped and enriched
        // before it is forwarded.
        playerEventListener.onPlaybackStateChanged(audiobookPlayer, state.state)
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {}

    override fun onPositionStored(position: Position) {}

    override fun onSleepTimerUpdated(value: Long?) {}

    /**
     * An invalidated player is reported as NONE, with no titles or context attached.
     */
    override fun onPlayerInvalidated() {
        playerEventListener.onPlaybackStateChanged(audiobookPlayer, PlayerEventListener.State.NONE)
    }

    override fun onConnectionUpdate(isConnected: Boolean, reason: PlaybackConnectionMonitor.ErrorReason?) {}

    override fun onUserVisibleError(error: AudiobookPlayerError) {}

    /**
     * Maps a possibly null session state to a listener state, adding the titles and the context to
     * it.
     */
    private val PlaybackStateCompat?.state: PlayerEventListener.State
        get() {
            // A missing TOC or title becomes an empty book title, while the chapter title may stay
            // null.
            val bookTitle = audiobookPlayer.toc?.info?.title.orEmpty()
            val chapterTitle = audiobookPlayer.currentTocEntry?.title

            // The state context travels as a parcelable in the playback state extras
            val stateContext = this?.extras?.let { extras ->
                if (Build.VERSION.SDK_INT >= 33) {
                    extras.getParcelable("statecontext", AudiobookPlayerStateContext::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    extras.getParcelable<Parcelable>("statecontext") as? AudiobookPlayerStateContext
                }
            }
            // A pending track change or book completion is reported as STOPPED, whatever the raw
            // session state says.
            if (stateContext == AudiobookPlayerStateContext.TRACK_WILL_CHANGE
                || stateContext == AudiobookPlayerStateContext.BOOK_WILL_COMPLETE) {
                return PlayerEventListener.State.STOPPED.with(bookTitle, chapterTitle, stateContext)
            }

            // A null state falls into the else branch and becomes UNKNOWN; STATE_ERROR is reported
            // the same as STATE_STOPPED.
            return when (this?.state) {
                PlaybackStateCompat.STATE_NONE -> PlayerEventListener.State.NONE
                PlaybackStateCompat.STATE_PLAYING -> PlayerEventListener.State.PLAYING
                PlaybackStateCompat.STATE_PAUSED -> PlayerEventListener.State.PAUSED
                PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_ERROR -> PlayerEventListener.State.STOPPED
                else -> PlayerEventListener.State.UNKNOWN
            }.with(bookTitle, chapterTitle, stateContext)
        }
}
