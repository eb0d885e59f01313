/*
 * Pauses the service when audio focus is lost and decides whether playback resumes when focus
 * returns. A non-null focusLossReason means focus is lost, and resumeOnFocusRegain records whether
 * the player was playing at a transient or phone loss.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.support.v4.media.session.PlaybackStateCompat

import fi.selbenix.common.Log
import fi.selbenix.common.rx.success

class AudioFocusManagerListener(private val service: AudiobookPlayerService) :
    AudiobookPlayerFocusManager.Listener {
    private var focusLossReason: AudiobookPlayerFocusManager.LossReason? = null
    /**
     * Cleared by a full loss, by onDidGetFocus, or once play() succeeds on regain.
     */
    private var resumeOnFocusRegain = false

    private val hasFocus: Boolean
        get() = focusLossReason == null

    override fun onDidGetFocus() {
        Log.debug { "Did get focus" }
        resumeOnFocusRegain = false
        focusLossReason = null
    }

    override fun onDidGainFocus(wasGranted: Boolean) {
        Log.debug { "Focus granted: $wasGranted" }
        // Returns only when focus is already held and the callback reports no grant.
        if (hasFocus && !wasGranted) {
            Log.debug { "Already has focus." }
            return
        }
        focusLossReason = null

        Log.debug { "Will try to resume: $resumeOnFocusRegain" }
        if (resumeOnFocusRegain && service.play()) {
            resumeOnFocusRegain = false
        }
    }

    override fun onDidLoseFocus(reason: AudiobookPlayerFocusManager.LossReason) {
        Log.debug { "$reason" }
        // A later loss, such as a full one after a transient one, is ignored until focus returns.
        if (!hasFocus) {
            Log.debug { "Not handling focus loss when we already don't have focus" }
            return
        }

        when (reason) {
            AudiobookPlayerFocusManager.LossReason.FOCUS_TRANSIENT,
            AudiobookPlayerFocusManager.LossReason.PHONE_OFFHOOK,
            AudiobookPlayerFocusManager.LossReason.PHONE_RING -> {
                service.playbackStateInfo().success { playbackStateInfo ->
                    resumeOnFocusRegain = playbackStateInfo.state == PlaybackStateCompat.STATE_PLAYING
                }
                service.pause(abandonFocus = false)
            }
            // A permanent loss drops any pending resume and gives up focus.
            AudiobookPlayerFocusManager.LossReason.FOCUS -> {
                resumeOnFocusRegain = false
                service.pause(abandonFocus = true)
            }
        }
        focusLossReason = reason
    }
}
