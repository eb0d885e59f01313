/*
 * Checks that events the app writes reach the stub's analytics log, which is read back over HTTP
 * as a JSON array of event strings. The first test opens the app on an article through its launch
 * intent. It follows the chain of started activities by hand (launch, library, article) and waits
 * for a page view naming the article's title. The second test binds the player service, stores a
 * subscriber token, plays a book from the Books tab and waits for a listening event with the
 * book's title.
 */
package fi.selbenix.maggio.library.event

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaController
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaSession
import fi.selbenix.booklibraryui.audiobooks.ShadowSessionTransportControls
import fi.selbenix.booklibraryui.audiobooks.bindPlayerService
import fi.selbenix.booklibraryui.audiobooks.listenFromTheBooksTab
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** The app's analytics from its start: events of what the user does reach the stub's analytics log. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AnalyticsFromStartTest {
    @Test
    fun openingAnArticlePutsItsPageViewInTheStubsLog() {
        val stub = startStubOnAppPort()
        try {
            startLibrary()
            // The app opened on an article (as a link or a notification names it).
            val open = Intent(ApplicationProvider.getApplicationContext<Application>(), LaunchActivity::class.java)
                .putExtra("publisher_item_id", "tu-1002")
            Robolectric.buildActivity(LaunchActivity::class.java, open).setup()
            // Robolectric starts no activity on its own: each intent the previous activity asked
            // for is taken with awaitStartedActivity and built here.
            Robolectric.buildActivity(LibraryActivity::class.java, awaitStartedActivity()).setup()
            // The library in turn starts the article named by the publisher_item_id extra, and the
            // assert checks that it is the article activity.
            val article = awaitStartedActivity()
            assertEquals(NewsArticleActivity::class.java.name, article.component?.className)
            Robolectric.buildActivity(NewsArticleActivity::class.java, article).setup()

            // Each array element is a string holding one event's JSON, so it is parsed again. The
            // log is fetched anew on each call, so the wait below sees events as they arrive.
            fun pageViews() = JSONArray(URL("${stub.baseUrl()}/analytics/events").readText()).let { events ->
                (0 until events.length()).map { JSONObject(events.getString(it)) }.filter { it.optString("event") == "Article: page view" }
            }
            // Sending is asynchronous, so the log is polled until a page view shows up.
            awaitOnMainLooper { pageViews().isNotEmpty() }
            assertEquals("Council votes on the new library budget", pageViews().first().getJSONObject("attributes").getString("Article title"))
        } finally {
            stub.stop()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
    fun playingABookPutsItsListeningEventsInTheStubsLog() {
        val stub = startStubOnAppPort()
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            bindPlayerService(app)
            // The subscriber signed in on an earlier run.
            UserProfile.newInstance(app).distfreeToken = "subscriber-token-1"
            listenFromTheBooksTab(startLibrary())

            fun listening() = JSONArray(URL("${stub.baseUrl()}/analytics/events").readText()).let { events ->
                (0 until events.length()).map { JSONObject(events.getString(it)) }.filter { it.optString("event") == "Did start listening to book" }
            }
            awaitOnMainLooper { listening().isNotEmpty() }
            // Only the first listening event is checked for the book's title.
            assertEquals("The Silent Harbor", listening().first().getJSONObject("attributes").getString("BookTitle"))
        } finally {
            stub.stop()
        }
    }
}
