/*
 * Checks EtagDownload's conditional fetch against a JDK HttpServer. The server answers 304 when
 * If-None-Match equals the quoted tag v1, and otherwise sends the body with that ETag. The
 * delegate keeps the ETag in a local variable, so the second download sends what the first one
 * stored. The test expects SUCCESS and then NOT_MODIFIED. It also expects no header on the first
 * request, the tag on the second, and the file still holding the first body after the 304.
 */
package fi.selbenix.common.networking

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.awaitOnMainLooper
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EtagDownloadTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun secondDownloadWithTheStoredEtagIsNotModified() {
        val body = """{"compositions":[]}""".toByteArray()
        val ifNoneMatchSeen = mutableListOf<String?>()
        server.createContext("/feed.json") { exchange ->
            val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
            ifNoneMatchSeen.add(ifNoneMatch)
            // The tag is compared with its quotes, since the ETag header below is sent quoted.
            if (ifNoneMatch == "\"v1\"") {
                exchange.sendResponseHeaders(304, -1)
            } else {
                exchange.responseHeaders.add("ETag", "\"v1\"")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()

        val context = ApplicationProvider.getApplicationContext<Application>()
        val networking = AppdataNetworkingImpl(context)
        val url = URL("http://127.0.0.1:${server.address.port}/feed.json")
        val file = File(context.cacheDir, "feed.json")
        var storedEtag: String? = null

        fun download(): EtagDownload.Result {
            var outcome: EtagDownload.Result? = null
            // Each call builds a new EtagDownload and file download, so only storedEtag carries
            // state from one call to the next.
            EtagDownload(networking.downloadToFile(url, file), networking).download(object : EtagDownload.Delegate {
                override var etag: String?
                    get() = storedEtag
                    set(value) { storedEtag = value }

                override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                    outcome = result
                }
            })
            awaitOnMainLooper { outcome != null }
            return outcome!!
        }

        assertEquals(EtagDownload.Result.SUCCESS, download())
        assertEquals("\"v1\"", storedEtag)
        assertEquals(EtagDownload.Result.NOT_MODIFIED, download())
        assertEquals(listOf(null, "\"v1\""), ifNoneMatchSeen)
        // The 304 carries no body, so this shows the file from the first download was left as it
        // was.
        assertEquals(String(body), file.readText())
    }
}
