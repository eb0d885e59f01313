package fi.selbenix.maggio.library.event

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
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
            Robolectric.buildActivity(LibraryActivity::class.java, awaitStartedActivity()).setup()
            val article = awaitStartedActivity()
            assertEquals(NewsArticleActivity::class.java.name, article.component?.className)
            Robolectric.buildActivity(NewsArticleActivity::class.java, article).setup()

            fun pageViews() = JSONArray(URL("${stub.baseUrl()}/analytics/events").readText()).let { events ->
                (0 until events.length()).map { JSONObject(events.getString(it)) }.filter { it.optString("event") == "Article: page view" }
            }
            awaitOnMainLooper { pageViews().isNotEmpty() }
            assertEquals("Council votes on the new library budget", pageViews().first().getJSONObject("attributes").getString("Article title"))
        } finally {
            stub.stop()
        }
    }
}
