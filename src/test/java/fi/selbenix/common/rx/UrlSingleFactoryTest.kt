/*
 * Checks that UrlSingleFactory's memory single yields a response's status and bytes and passes
 * request headers on. A JDK HttpServer answers one path with 200 and a small JSON body while
 * recording the Authorization header. It answers another path with 404 and no body. Both requests
 * must end in a Memory value, not an error.
 */
package fi.selbenix.common.rx

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UrlSingleFactoryTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun responsesOfAnyStatusComeAsMemory() {
        var authorization: String? = null
        server.createContext("/lists/favourites") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            val body = """{"items":[]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/lists/missing") { exchange ->
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        server.start()

        val factory = UrlSingleFactory.make(AppdataNetworkingImpl(ApplicationProvider.getApplicationContext<Application>()))
        val baseUrl = "http://127.0.0.1:${server.address.port}/lists"
        val found = awaitMemory(factory, UrlDownloadRequest(URL("$baseUrl/favourites"), mapOf("Authorization" to "Bearer token-1")))
        assertEquals(200, found.statusCode)
        assertEquals("""{"items":[]}""", String(found.bytes))
        assertEquals("Bearer token-1", authorization)

        // An error status is a response for the caller to look at, not a DownloadError.
        assertEquals(404, awaitMemory(factory, UrlDownloadRequest(URL("$baseUrl/missing"))).statusCode)
    }

    /**
     * Subscribes, then idles the main looper every 10 ms until success or error arrives. It fails
     * after 20 seconds or on any error, so the 404 case passing shows it was delivered as success.
     */
    private fun awaitMemory(factory: UrlSingleFactory, request: UrlDownloadRequest): UrlSingleFactory.Memory {
        var memory: UrlSingleFactory.Memory? = null
        var error: Throwable? = null
        factory.makeMemorySingle(request).subscribeBy(onError = { error = it }, onSuccess = { memory = it })
        val deadline = System.currentTimeMillis() + 20_000
        while (memory == null && error == null) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertNull(error)
        return memory!!
    }
}
