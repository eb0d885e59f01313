package fi.selbenix.booklibraryui.audiobooks

import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Downloading an audiobook on its details page, from the app's start: it plays with the stub stopped; deleting removes it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class AudiobookOfflineFromStartTest {
    @Test
    fun aDownloadedBookPlaysWithTheStubStoppedAndDeletingTheDownloadRemovesIt() {
        val stub = startStubOnAppPort()
        try {
            validateNetwork(ApplicationProvider.getApplicationContext())
            val library = startSignedIn()
            tapText(library, "Books")
            tapText(library, "The Silent Harbor")
            val download = R.id.booklibraryui_detail_secondary_download_button
            // The details page sets the button up (its label "Download" is the layout's until then) once it knows the book's
            // library entries; with none known yet it shows the book as downloaded and ignores clicks.
            val label = R.id.booklibraryui_detail_secondary_download_button_label
            awaitOrTell({ "no download button" }) {
                library.findViewById<View>(download)?.let { it.isShown && it.hasOnClickListeners() } == true &&
                    library.findViewById<TextView>(label)?.text == library.getString(R.string.booklibraryui_detail_secondary_download_unselected)
            }
            library.findViewById<View>(download).performClick()
            val audiobooks = Provider.audiobookLibrary.get()!!
            awaitOrTell({ audiobooks.audiobook(harbor)?.let { "${it.diskState} ${it.loadingState}" } }) {
                audiobooks.audiobook(harbor)?.diskState == Audiobook.DiskState.DOWNLOADED
            }

            // Listening starts while the stub runs (the book's access check), from the downloaded tracks.
            val listen = R.id.book_details_listen_button
            library.findViewById<View>(listen).performClick()
            Robolectric.buildActivity(AudiobookPlayerActivity::class.java, awaitStartedActivity()).setup().get().finish()
            val player = playerOf(harbor)
            awaitOrTell({ player.playbackState }) { player.isPlaying }
            player.togglePlay()
            awaitOrTell({ player.playbackState }) { !player.isPlaying }
            val pausedAt = player.playbackState!!.position

            // With the stub stopped, listening again plays on.
            stub.stop()
            library.findViewById<View>(listen).performClick()
            Robolectric.buildActivity(AudiobookPlayerActivity::class.java, awaitStartedActivity()).setup()
            awaitOrTell({ player.playbackState }) { player.isPlaying && player.playbackState!!.position > pausedAt + 1000 }
            player.togglePlay()

            library.findViewById<View>(R.id.booklibraryui_action_bar_book_actions_button).performClick()
            tapInDialog("Delete the audiobook")
            awaitOrTell({ audiobooks.audiobook(harbor)?.diskState }) { audiobooks.audiobook(harbor) == null }
        } finally {
            stub.stop()
        }
    }
}
