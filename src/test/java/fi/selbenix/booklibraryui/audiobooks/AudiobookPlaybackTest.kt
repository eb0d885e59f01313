/*
 * Plays the stub's audiobooks from the app's start in Robolectric's paused looper mode, with the
 * media session shadows carrying controller commands and metadata. The first test adds the details
 * page directly as a fragment and checks the title, the cover, an advancing position and the
 * pause. The other two go through the Books tab, to the miniplayer and to the elapsed-time label.
 * Each test starts the stub on the app's port and stops it in finally, so the stub is stopped even
 * when a wait fails.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Guid
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.visibleTexts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Playing a stub audiobook from the app's start: the details page's listen button opens the player screen, which plays. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class AudiobookPlaybackTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The book the first test opens directly; the other tests use harbor.
     */
    private val guid = Guid.newGuid("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c03")!!

    @Test
    fun listenOpensThePlayerWithTitleAndCoverWhosePositionAdvancesUntilPaused() {
        val stub = startStubOnAppPort()
        try {
            // The service is bound before the library starts, so the app's media browser is given
            // the real player service's binder.
            bindPlayerService(app)
            // The subscriber signed in on an earlier run.
            UserProfile.newInstance(app).distfreeToken = "subscriber-token-1"
            val library = startLibrary()
            // The book's details page, as the book library opens it, and its listen button.
            Provider.bookLibraryController.single.blockingGet()
            library.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, BookDetailsFragment.createBookDetailsFragment(guid)).commit()
            // The button may be missing or hidden until the details page has loaded the book,
            // hence the null-safe check.
            awaitOnMainLooper { library.findViewById<android.view.View>(R.id.book_details_listen_button)?.isShown == true }
            library.findViewById<android.view.View>(R.id.book_details_listen_button).performClick()
            // Builds the activity from the intent that the listen click started, and takes it
            // through setup to the resumed state.
            val controller = Robolectric.buildActivity(AudiobookPlayerActivity::class.java, awaitStartedActivity()).setup()
            val screen = controller.get()
            awaitOnMainLooper { visibleTexts(screen).contains("A History of Salt") }
            awaitOnMainLooper { screen.findViewById<ImageView>(R.id.audiobooks_cover_image).drawable != null }

            // The stub's first track plays and its position advances.
            val player = Provider.audiobookLibrary.get()!!.audiobookPlayer(Provider.audiobookLibrary.get()!!.audiobook(guid)!!)
            // A position past 1000 ms shows that playback has moved on, not just started.
            awaitOnMainLooper { player.isPlaying && player.playbackState!!.position > 1000 }
            // awaitStartedActivity already consumed the player screen's intent, so any further
            // started activity would be a second screen.
            assertNull("one player screen opens", shadowOf(app).nextStartedActivity)
            screen.findViewById<android.view.View>(R.id.audiobooks_play_pause_button).performClick()
            awaitOnMainLooper { !player.isPlaying }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun theMiniplayerShowsThePlayingBookWhileBrowsing() {
        val stub = startStubOnAppPort()
        try {
            val library = startSignedIn()
            val screen = listenFromTheBooksTab(library)
            awaitOnMainLooper { playerOf(harbor).isPlaying }
            // After the player screen closes and the tab changes, the miniplayer should show the
            // playing book's title.
            screen.findViewById<View>(R.id.audiobooks_close_button).performClick()
            tapText(library, "Featured")
            val title = library.findViewById<TextView>(R.id.booklibraryui_miniplayer_title)
            awaitOnMainLooper { title.isShown && title.text.toString() == "The Silent Harbor" }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun thePlayerScreensElapsedTimeMovesOnWhileABookPlays() {
        val stub = startStubOnAppPort()
        try {
            val screen = listenFromTheBooksTab(startSignedIn())
            val player = playerOf(harbor)
            awaitOrTell({ player.playbackState }) { player.isPlaying }
            val elapsed = screen.findViewById<TextView>(R.id.audiobooks_seek_bar_position_label)
            val before = elapsed.text.toString()
            // Five seconds of playing, in which the session's state stays (playing, the first track).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // Turns "m:ss" into seconds, so "1:05" becomes 65; it reads only the first two fields.
            val seconds = { text: String -> text.split(":").let { it[0].toInt() * 60 + it[1].toInt() } }
            // Accepting 4 or 5 s allows for the label's whole-second display against 5 s of clock.
            assertTrue("$before, then ${elapsed.text}", seconds(elapsed.text.toString()) - seconds(before) in 4..5)
        } finally {
            stub.stop()
        }
    }
}
