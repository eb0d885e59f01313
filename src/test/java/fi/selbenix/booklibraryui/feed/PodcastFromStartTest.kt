/*
 * Runs the app from its start screen against a stub on the app's own port: the player service is
 * bound by hand, the Books tab opens, Podcasts and then one podcast are tapped, and the first
 * episode's cover starts playback. The looper is paused, so the helpers idle it while they wait,
 * and the shadows listed in Config route the media session and its transport controls. The screen
 * is 720 by 2400 dp. The test passes once the player is playing the expected episode more than 1 s
 * in.
 */
package fi.selbenix.booklibraryui.feed

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.service.media.MediaBrowserService
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaController
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaSession
import fi.selbenix.booklibraryui.audiobooks.ShadowSessionTransportControls
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.books.awaitText
import fi.selbenix.maggio.library.books.openBooksTab
import fi.selbenix.maggio.library.books.shownViews
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** From the app's start: the Books tab's Podcasts tab, a podcast's page with the stub feed's episodes, and one playing. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h2400dp", shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class PodcastFromStartTest {

    @Test
    fun aPodcastShowsItsEpisodesAndOnePlays() {
        // The stub is stopped in finally, so a failed wait does not leave it holding the port for
        // the next test.
        val stub = startStubOnAppPort()
        try {
            // Done first, before any screen opens.
            bindPlayerService()
            val library = openBooksTab()
            tapText(library, "Podcasts")
            awaitText(library, "Harbor Talk")
            tapText(library, "Harbor Talk")
            awaitText(library, "The first tide")
            awaitText(library, "Fog and fishermen")
            // Clicks the first episode cover shown in the list.
            shownViews(library, R.id.booklibraryui_podcast_episode_cover).first().performClick()
            // Robolectric records the started activity's intent but does not launch it, so the
            // player activity is built from that intent here.
            Robolectric.buildActivity(AudiobookPlayerActivity::class.java, awaitStartedActivity()).setup()
            awaitOnMainLooper {
                val player = Provider.bookLibrary.get()?.getAudiobookPlayer()
                // Playback has to be running, on the entry with this guid, and past 1000 ms, so an
                // entry that is merely selected is not enough.
                player != null && player.isPlaying && player.currentTocEntry?.guid.toString() == "3b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3e01" &&
                    player.playbackState!!.position > 1000
            }
        } finally {
            stub.stop()
        }
    }

    /** Robolectric binds no service by itself: the player's media browser gets the real service's binder. */
    private fun bindPlayerService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The service is created but never started.
        val service = Robolectric.buildService(AudiobookPlayerService::class.java).create().get()
        // Binding with the MediaBrowserService action returns the binder a media browser would
        // get.
        val binder = service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))
        // Later binds to this component receive that binder through the application shadow.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudiobookPlayerService::class.java), binder)
        // mediaSession is a private field, so reflection reads it from the created service.
        val session = AudiobookPlayerService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service)
        // The shadow transport controls are given the framework MediaSession underneath the compat
        // session.
        ShadowSessionTransportControls.session = (session as android.support.v4.media.session.MediaSessionCompat).mediaSession as android.media.session.MediaSession
    }
}
