/*
 * Serves a 200,000-byte payload from a JDK HttpServer on loopback and downloads it through
 * AppdataNetworkingImpl's queue into the app's cache folder. The completion listener only records
 * the outcome, and the test pumps the main looper with awaitOnMainLooper until it appears, then
 * checks status code and file bytes. awaitOnMainLooper is top level so the editions tests can
 * share it.
 */
package fi.selbenix.common.urldownload

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class URLDownloadTest {
    /**
     * Port 0 lets the system choose a free port, read back later from server.address.port; a
     * backlog of 0 keeps the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadsAFileThroughTheAppdataQueue() {
        // Bytes run 0, 1, …, 250 and repeat, e.g. index 251 holds 0 and index 252 holds 1, so a
        // chunk written at a wrong offset changes the file's content.
        val content = ByteArray(200_000) { (it % 251).toByte() }
        server.createContext("/files/issue.bin") { exchange ->
            exchange.sendResponseHeaders(200, content.size.toLong())
            exchange.responseBody.use { it.write(content) }
        }
        server.start()

        val context = ApplicationProvider.getApplicationContext<Application>()
        val networking = AppdataNetworkingImpl(context)
        val destination = File(context.cacheDir, "downloads/issue.bin")
        val download = networking.downloadToFile(URL("http://127.0.0.1:${server.address.port}/files/issue.bin"), destination)
        // Stays null until the listener fires, which is exactly what the wait below checks.
        var result: Boolean? = null
        // The listener is attached before queueing so a quick completion can't slip past it.
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                result = success
            }
        }
        networking.queueDownload(download)

        awaitOnMainLooper { result != null }
        assertEquals(true, result)
        assertEquals(200, download.httpStatusCode)
        assertArrayEquals(content, destination.readBytes())
    }
}

/** Runs the main looper's tasks until the condition holds (the listener is told on the main thread). */
fun awaitOnMainLooper(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // Measured in wall-clock time, since the looper's own clock doesn't advance while the download
    // runs on other threads.
    val deadline = System.currentTimeMillis() + timeoutMs
    // The condition is checked first, so an already-true condition returns without pumping the
    // looper at all.
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // Runs the tasks posted to the main thread so far, which is where completion callbacks
        // land.
        ShadowLooper.idleMainLooper()
        // The short sleep gives the background download threads time to progress between pumps.
        Thread.sleep(10)
    }
}
