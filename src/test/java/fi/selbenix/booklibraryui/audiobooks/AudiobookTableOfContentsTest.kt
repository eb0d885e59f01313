/*
 * Opens the player screen for the two-track harbor book, opens its table of contents drawer and
 * taps the second row. It then checks that the player moves to that entry and keeps playing, and
 * that the track title label follows.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** The player screen's table of contents, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class AudiobookTableOfContentsTest {
    @Test
    fun theTableOfContentsListsBothTracksAndATapMovesToTheSecond() {
        val stub = startStubOnAppPort()
        try {
            val screen = listenFromTheBooksTab(startSignedIn())
            val player = playerOf(harbor)
            awaitOrTell({ player.playbackState }) { player.isPlaying }
            screen.findViewById<View>(R.id.audiobooks_toc_button).performClick()
            // The drawer slides open as the screen draws its frames.
            val root = screen.window.decorView
            // An off-screen bitmap the size of the window; drawing into it on each poll lets the
            // drawer's slide advance frame by frame.
            val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
            awaitOrTell({ visibleTexts(screen) }) {
                root.draw(frame)
                // Each row shows the chapter title, two spaces and the track's length, here 12 s
                // and 8 s.
                visibleTexts(screen).containsAll(listOf("Chapter 1  0:12", "Chapter 2  0:08"))
            }
            val toc = screen.findViewById<ListView>(R.id.audiobooks_toc_view)
            // Clicks the list's second child as position 1 with id 1; currentTocEntry counts from
            // 0, so index 1 is Chapter 2.
            toc.performItemClick(toc.getChildAt(1), 1, 1)
            awaitOrTell({ "${player.currentTocEntry} ${player.playbackState}" }) { player.currentTocEntry?.index == 1 && player.isPlaying }
            assertEquals("Chapter 2", screen.findViewById<TextView>(R.id.audiobooks_track_title_label).text.toString())
        } finally {
            stub.stop()
        }
    }
}
