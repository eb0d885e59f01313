package fi.selbenix.common.analytics.http

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.awaitOnMainLooper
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
    fun stopServer() = server.stop(0)

    @Test
    fun postsAnEventToTheConfiguredEndpoint() {
        val received = CopyOnWriteArrayList<Pair<String, String>>()
        server.createContext("/events") { exchange ->
            received += exchange.requestMethod to exchange.requestBody.readBytes().toString(Charsets.UTF_8)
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

        logger.startSession()
        logger.onEvent(Event.create("Article: page view started").withAttribute("ArticleId", "a-17"))

        awaitOnMainLooper { received.isNotEmpty() }
        val (method, body) = received.single()
        assertEquals("POST", method)
        val json = JSONObject(body)
        assertEquals("Article: page view started", json.getString("event"))
        assertEquals("a-17", json.getJSONObject("attributes").getString("ArticleId"))
        assertEquals("daily", json.getJSONObject("attributes").getString("Edition"))
    }
}
