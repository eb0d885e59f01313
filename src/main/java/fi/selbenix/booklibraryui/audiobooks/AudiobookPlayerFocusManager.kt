/*
 * Requests and releases Android audio focus for spoken media and turns focus and phone-call
 * changes into Listener callbacks. requestAudioFocus builds a fresh AudioFocusRequest each time.
 * Only when the request is granted does it start call-state listening, below Android S, and call
 * onDidGetFocus. abandonAudioFocus stops call listening and abandons the most recently stored
 * request.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
import android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Manage focus of the playback, i.e. requesting and abandoning audio focus, and listening to
 * relevant state changes.
 */
class AudiobookPlayerFocusManager(context: Context, private val listener: Listener) {
    private val audioManager: AudioManager
    private val telephonyManager: TelephonyManager
    /**
     * Null until requestAudioFocus first runs, so an earlier abandonAudioFocus releases nothing
     * from the audio manager.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    interface Listener {
        fun onDidGetFocus()
        fun onDidLoseFocus(reason: LossReason)
        fun onDidGainFocus(transient: Boolean)
    }

    enum class LossReason {
        PHONE_RING,
        PHONE_OFFHOOK,
        FOCUS,
        FOCUS_TRANSIENT,
    }

    fun abandonAudioFocus() {
        // PhoneStateListener registration is used only below Android S; on newer versions no
        // call-state callbacks are registered at all.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    }

    fun requestAudioFocus(): Boolean {
        audioFocusRequest = with(AudioFocusRequest.Builder(AUDIOFOCUS_GAIN)) {
            setAudioAttributes(
                with(AudioAttributes.Builder()) {
                    setUsage(AudioAttributes.USAGE_MEDIA)
                    setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    build()
                }
            )
            // With pause-when-ducked set, the system does not duck automatically; a can-duck loss
            // reaches the focus listener and is reported as a transient loss below.
            setWillPauseWhenDucked(true)
            setOnAudioFocusChangeListener(audioFocusChangeListener)
            build()
        }

        // A delayed or failed request returns false and registers neither the phone listener nor
        // the onDidGetFocus callback.
        val granted = audioManager.requestAudioFocus(audioFocusRequest!!) == AUDIOFOCUS_REQUEST_GRANTED

        if (granted) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
            listener.onDidGetFocus()
        }

        return granted
    }

    @Suppress("DEPRECATION")
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                // A call ending reports onDidGainFocus(false), while regaining audio focus reports
                // onDidGainFocus(true).
                TelephonyManager.CALL_STATE_IDLE -> listener.onDidGainFocus(false)
                TelephonyManager.CALL_STATE_RINGING -> listener.onDidLoseFocus(LossReason.PHONE_RING)
                TelephonyManager.CALL_STATE_OFFHOOK -> listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
            }
        }
    }

    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AUDIOFOCUS_LOSS -> listener.onDidLoseFocus(LossReason.FOCUS)
            // Both transient losses map to FOCUS_TRANSIENT, so the listener cannot tell a duckable
            // loss from a plain transient one.
            AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            AUDIOFOCUS_LOSS_TRANSIENT -> listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT)
            AUDIOFOCUS_GAIN -> listener.onDidGainFocus(true)
        }
    }

    init {
        // Runs after the property initializers above, which only create listener objects and do
        // not use these managers.
        audioManager = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
