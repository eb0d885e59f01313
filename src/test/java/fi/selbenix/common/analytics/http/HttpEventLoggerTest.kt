/*
 * Checks that an event written to LibraryAnalytics reaches an HTTP endpoint, built from
 * HttpAnalyticsConfiguration, as a JSON POST. A JDK HttpServer on a free local port records each
 * request's method and body and answers 204. The event is written before
 * LibraryAnalytics.configure is given the logger, a session coordinator and a decorator. The test
 * then expects exactly one request. Its attributes must hold the event's own attribute, the
 * logger's extra Edition value, the session id and the decorator's Screen value.
 */
package fi.selbenix.common.analytics.http

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.awaitOnMainLooper
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.event.AnalyticsEventDecorator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpEventLoggerTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stopServer() {
        server.stop(0)
        // LibraryAnalytics is reached through static calls, so it is reset here to keep this
        // test's configuration out of the next test.
        LibraryAnalytics.reset()
    }

    @Test
    fun anEventWrittenToTheAppsAnalyticsReachesTheConfiguredEndpoint() {
        // This is a thread-safe list because the server's handler adds to it on its own thread
        // while the test reads it.
        val received = CopyOnWriteArrayList<Pair<String, String>>()
        server.createContext("/events") { exchange ->
            received += exchange.requestMethod to exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        val config = Gson().fromJson(
            """{"url": "http://127.0.0.1:${server.address.port}/events"}""",
            HttpAnalyticsConfiguration::class.java,
        )
        val context = ApplicationProvider.getApplicationContext<Application>()
        val logger = HttpEventLogger(
            config, null, URLDownloadQueue("Event logger queue", context), "test-agent",
            { null }, null, JSONObject().put("Edition", "daily"), SharedStateStorage(),
        )

        val sessions = AnalyticsSessionIdCoordinator()
        // The event is written before configure, so the assertions show that an event written
        // earlier is still sent, with the decorator and session id applied.
        LibraryAnalytics.write(Event.create("Article: page view started").withAttribute("ArticleId", "a-17"))
        LibraryAnalytics.configure(listOf(logger), sessions, object : AnalyticsEventDecorator {
            override fun decorate(event: Event) = event.setAttribute("Screen", "Article")
        })

        awaitOnMainLooper { received.isNotEmpty() }
        // single() fails if more than one request arrived.
        val (method, body) = received.single()
        assertEquals("POST", method)
        val json = JSONObject(body)
        assertEquals("Article: page view started", json.getString("event"))
        assertEquals("a-17", json.getJSONObject("attributes").getString("ArticleId"))
        assertEquals("daily", json.getJSONObject("attributes").getString("Edition"))
        assertEquals(sessions.sessionId, json.getJSONObject("attributes").getString("SessionId"))
        assertEquals("Article", json.getJSONObject("attributes").getString("Screen"))
    }
}
