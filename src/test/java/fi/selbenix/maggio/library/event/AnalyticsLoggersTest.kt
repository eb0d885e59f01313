/*
 * Builds the app's event loggers directly from a parsed configuration and checks that one written
 * event reaches both the stub's HTTP analytics log and the Parsely tracker's queue. The
 * configuration points the HTTP logger at the stub and gives Parsely an article URL template
 * filled from the event's ArticleId. The loggers from createLoggers are installed globally through
 * LibraryAnalytics.configure. The activity loggers, made for a built activity, are added under a
 * random id. tearDown resets LibraryAnalytics so this global setup does not carry into another
 * test.
 */
package fi.selbenix.maggio.library.event

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.parsely.parselyandroid.ParselyTracker
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.awaitOnMainLooper
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsLoggersTest {
    private val stub = StubServer.start(0)

    @After
    fun tearDown() {
        stub.stop()
        LibraryAnalytics.reset()
    }

    private fun events(): JSONArray = JSONArray(URL("${stub.baseUrl()}/analytics/events").readText())

    @Test
    fun anArticleViewReachesTheHttpEndpointAndParselyThroughTheAppsLoggers() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val config = Gson().fromJson(
            """{"url": "${stub.baseUrl()}/analytics/events", "external": {"parsely": {"site_id": "example.org",
                "track_view": {"article": {"url": "https://example.org/articles/{{ArticleId}}"}}}}}""",
            HttpAnalyticsConfiguration::class.java,
        )
        val preferences = context.getSharedPreferences("analytics-test", 0)
        // Besides the loggers, the creator returns a context provider, read for the install id at
        // the end, and a context updater, passed on to the activity loggers.
        val (loggers, contextProvider, contextUpdater) = LibraryEventLoggersCreator.createLoggers(
            context, AppSetInfo.empty(), config, URLDownloadQueue("Event logger queue", context), "test-agent",
            { null }, AppInstallIdentifier(preferences), SharedStateStorage(),
        )
        LibraryAnalytics.configure(loggers, AnalyticsSessionIdCoordinator(), ScreenIdCoordinator())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val activityLoggers = LibraryEventLoggersCreator.createActivityLoggersCreator(context, config) { null }
            .createExternalLoggers(activity, contextUpdater)
        LibraryAnalytics.setActivityLoggers(UUID.randomUUID(), activityLoggers)

        // "a-17" fills the {{ArticleId}} slot of the Parsely template, which gives the article URL
        // looked for in the tracker's queue.
        LibraryAnalytics.write(Event.create("Article: page view started").withAttribute("ArticleId", "a-17"))

        // Exactly one event is expected, so a duplicate send would keep this wait from ending.
        awaitOnMainLooper { events().length() == 1 }
        val sent = JSONObject(events().getString(0))
        assertEquals("Article: page view started", sent.getString("event"))
        assertEquals("a-17", sent.getJSONObject("attributes").getString("ArticleId"))
        // A second identifier over the same preferences must match the one in the analytics
        // context.
        assertEquals(AppInstallIdentifier(preferences).identifier, contextProvider.analyticsContext["app_install_id"])
        assertTrue(ParselyTracker.sharedInstance().queuedEvents.any { it.contains("https://example.org/articles/a-17") })
    }
}
