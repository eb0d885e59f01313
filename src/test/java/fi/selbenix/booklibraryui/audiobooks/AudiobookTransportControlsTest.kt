/*
 * Starts the harbor book from the Books tab and works three player screen controls in turn: a seek
 * bar drag to 9000, the speed dialog's 1.5x and a five-minute sleep timer. After each one it waits
 * on the player's state. For the timer it moves the paused looper on five minutes and expects the
 * player paused and the label "Off".
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.startStubOnAppPort
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** The player screen's transport controls, from the app's start: seek, speed and the sleep timer. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class AudiobookTransportControlsTest {
    @Test
    fun seekSpeedAndTheSleepTimerAct() {
        val stub = startStubOnAppPort()
        try {
            val screen = listenFromTheBooksTab(startSignedIn())
            val player = playerOf(harbor)
            awaitOrTell({ player.playbackState }) { player.isPlaying }
            // A drag of the seek bar to 9 s.
            val seekBar = screen.findViewById<SeekBar>(R.id.audiobooks_position_seek_bar)
            // The listener is taken from the shadow and called around the progress change as a
            // touch drag would call it; setting progress by itself counts only as a change that is
            // not from the user.
            val drag = shadowOf(seekBar).onSeekBarChangeListener
            drag.onStartTrackingTouch(seekBar)
            seekBar.progress = 9000
            drag.onStopTrackingTouch(seekBar)
            // The bar's 9000 must bring the player's position to 9000 or later.
            awaitOrTell({ player.playbackState }) { player.playbackState!!.position >= 9000 }

            screen.findViewById<View>(R.id.audiobooks_speed_button).performClick()
            tapInDialog("1.5x")
            awaitOrTell({ player.playbackState }) { player.playbackState!!.playbackSpeed == 1.5f }
            // The speed button's own text shows the chosen speed.
            assertEquals("1.5x", screen.findViewById<TextView>(R.id.audiobooks_speed_button).text.toString())

            val sleepTimer = screen.findViewById<TextView>(R.id.audiobooks_sleep_timer_icon_button)
            sleepTimer.performClick()
            // Right after this tap the label shows the time left, checked next.
            tapInDialog("5 min")
            // The time left, counted on the wall clock.
            assertTrue(sleepTimer.text.toString(), sleepTimer.text.toString() in listOf("5:00", "4:59"))
            // When the five minutes have passed, the player pauses and the timer is off.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
            // Both conditions are awaited, because the pause and the label's reset may land on
            // different looper turns.
            awaitOrTell({ "${player.playbackState} ${sleepTimer.text}" }) { !player.isPlaying && sleepTimer.text.toString() == "Off" }
        } finally {
            stub.stop()
        }
    }
}
