/*
 * Runs the app from its start against the stub: it signs in, opens the Music section, and on the
 * album's page adds the first song to a new playlist named Tides and the second to that same
 * playlist. It then opens Tides under My books, presses listen, and waits for the two songs to
 * play in turn. The player service is bound before the library starts. Each tap is preceded by
 * awaitText, because the pages load asynchronously. awaitOrTell gets two lambdas: the first gives
 * the playlists or the playback state, and the second is the condition.
 */
package fi.selbenix.booklibraryui.playlists

import android.app.Application
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaController
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaSession
import fi.selbenix.booklibraryui.audiobooks.ShadowSessionTransportControls
import fi.selbenix.booklibraryui.audiobooks.awaitOrTell
import fi.selbenix.booklibraryui.audiobooks.bindPlayerService
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.books.awaitText
import fi.selbenix.maggio.library.books.shownViews
import fi.selbenix.maggio.library.signIn
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** From the app's start: the stub album's two songs put in a new playlist, one after the other, and the playlist played. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h2400dp", shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class PlaylistFromStartTest {

    @Test
    fun aNewPlaylistWithTwoSongsPlaysThemInOrder() {
        // The stub is stopped in finally, so a failed step does not leave it running.
        val stub = startStubOnAppPort()
        try {
            bindPlayerService(ApplicationProvider.getApplicationContext<Application>())
            val library = startLibrary()
            // The library is signed in with a subscriber account on the stub before any browsing.
            signIn(library, "subscriber@example.com", "secret")
            tapText(library, "Books")
            tapText(library, "All books")
            awaitText(library, "Music")
            tapText(library, "Music")
            awaitText(library, "Harbor Songs")
            tapText(library, "Harbor Songs")

            // Choosing "New playlist" opens the playlist editor with its name field in the header.
            addToPlaylist(library, "Morning Tide", "New playlist")
            // single() fails the test unless exactly one shown header title exists, and the cast
            // fails unless it is an EditText.
            val name = shownViews(library, R.id.booklibraryui_playlist_header_title).single() as EditText
            name.setText("Tides")
            // The Done editor action is sent as the keyboard would send it after typing the name.
            name.onEditorAction(EditorInfo.IME_ACTION_DONE)
            // While the new playlist is edited, Cancel stands in the back button's place.
            shownViews(library, R.id.booklibraryui_action_bar_playlist_cancel_button).single()
            tapText(library, "Done")
            // "Edit" appearing shows the editor has left edit mode after Done.
            awaitText(library, "Edit")
            // Back past the add-to-playlist page and the song's details to the album's page.
            repeat(3) {
                library.onBackPressed()
                // Idling after each back press lets each navigation step finish before the next
                // press.
                shadowOf(Looper.getMainLooper()).idle()
            }

            // Now the existing playlist is picked by its new name instead of "New playlist".
            addToPlaylist(library, "Evening Tide", "Tides")
            awaitOrTell({ Provider.playlistStore.get()?.value?.allPlaylists() }) {
                // singleOrNull means a second playlist fails the condition, so the second song
                // must have joined Tides and not made a new list.
                Provider.playlistStore.get()?.value?.allPlaylists()?.singleOrNull()?.tracks?.size == 2
            }
            tapText(library, "My books")
            awaitText(library, "Tides")
            tapText(library, "Tides")
            awaitText(library, "Evening Tide")
            shownViews(library, R.id.booklibraryui_playlist_header_listen_button).single().performClick()
            Robolectric.buildActivity(AudiobookPlayerActivity::class.java, awaitStartedActivity()).setup()

            // Kept as lambdas so the player is looked up anew on every poll, since it may not
            // exist yet when waiting starts.
            val player = { Provider.bookLibrary.get()?.getAudiobookPlayer() }
            // A title counts only while playback is running, so a paused or stopped player reads
            // as null.
            val playing = { player()?.takeIf { it.isPlaying }?.currentTocEntry?.title }
            awaitOrTell({ player()?.playbackState }) { playing() == "Morning Tide" }
            // Run after the previous wait, so the songs have to be heard in playlist order.
            awaitOrTell({ player()?.playbackState }) { playing() == "Evening Tide" }
        } finally {
            stub.stop()
        }
    }

    /** On the album's page: the song's details, Add to playlist, and the row [playlist] of the list it shows. */
    private fun addToPlaylist(library: LibraryActivity, song: String, playlist: String) {
        awaitText(library, song)
        tapText(library, song)
        awaitText(library, "Add to playlist")
        tapText(library, "Add to playlist")
        awaitText(library, playlist)
        tapText(library, playlist)
    }
}
