/*
 * Forwards an AudiobookPlayer's callbacks to the given AudiobookPlayerActivity. Each one maps to a
 * UI update of that activity, an error dialog, or closing the activity when the player is
 * invalidated.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.DialogInterface
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.appcompat.app.AlertDialog

import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.PlaybackConnectionMonitor.ErrorReason
import fi.selbenix.common.Log

class AudiobookPlayerActivityAudiobookPlayerListener(private val activity: AudiobookPlayerActivity) : AudiobookPlayer.Listener {
    override fun onUserVisibleError(error: AudiobookPlayerError) {
        // General is the only kind, so the when needs no else. Its exception message is appended
        // in parentheses after a blank line, below the standard text.
        val errorMessage = when (error) {
            is AudiobookPlayerError.General -> {
                "\n\n(${error.exceptionMessage})"
            }
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.audiobooks_alert_playback_error_title))
            .setMessage("${activity.getString(R.string.audiobooks_alert_playback_error_message)}$errorMessage")
            .setPositiveButton(activity.getString(R.string.ok), ::onUserVisibleErrorDismissed)
            .create()
            .show()
    }

    override fun onPositionStored(position: Position) {
        activity.latestStoredPosition = position
    }

    override fun onPresentationMetadataReceived(toc: Toc) = activity.setupUi(toc)

    override fun onConnectionUpdate(isConnected: Boolean, errorReason: ErrorReason?) {
        Log.debug { "Connection available: $isConnected, reason: $errorReason" }
        activity.updateConnectionWarning(isConnected, errorReason)
    }

    override fun onMetadataChanged(mediaMetadata: MediaMetadataCompat?) {
        Log.debug { mediaMetadata.toString() }
        activity.updateSeekBarAndProgressBar()
        activity.updateCover()
    }

    /**
     * Every state change refreshes the play buttons, the seek bar and progress, and the position
     * shown while playing.
     */
    override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
        Log.verbose { playbackState.toString() }
        activity.adjustPlaybackButtonStates(playbackState)
        activity.updateSeekBarAndProgressBar()
        activity.updatePositionWhilePlaying()
    }

    /**
     * When the activity has no tocViewManager, the table and the selected entry below are dropped.
     */
    override fun onTocUpdated(toc: Toc) {
        activity.tocViewManager?.setToc(toc)
    }

    override fun onTocEntry(tocEntry: TocEntry?) {
        activity.tocViewManager?.selectEntry(tocEntry)
    }

    override fun onSleepTimerUpdated(remainingMilliseconds: Long?) {
        activity.sleepTimerPresenter?.updateSleepTimer(remainingMilliseconds)
    }

    override fun onPlayerInvalidated() {
        activity.finish()
    }

    /**
     * The dialog's OK button needs no action of its own, since the AlertDialog closes itself on a
     * button press.
     */
    private fun onUserVisibleErrorDismissed(dialog: DialogInterface, which: Int) = Unit
}
