/*
 * Checks that Fetch rejects a file whose content does not match the SHA-256 listed in its
 * manifest. A JDK HttpServer serves a manifest naming one file with the size and hex digest of
 * expected. The file's own URL returns served, a different byte string of the same length. A
 * delegate records success or failure and counts down a latch, and the test waits on the latch
 * while idling the main looper. It then expects a failure whose message mentions sha256, the
 * manifest on disk, and neither the target file nor any entry under DownloadedFiles.
 */
package fi.selbenix.common.richiefetch

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.download.Download
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FetchManifestDownloadTest {
    /**
     * TemporaryFolder gives each run a fresh directory and deletes it afterwards, so files from
     * earlier runs cannot affect the existence checks.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: HttpServer

    private val expected = "the bytes the manifest names".toByteArray()
    // Same length, so only the sha256 tells them apart.
    private val served = "the bytes the server sends!!".toByteArray()

    @Before
    fun startServer() {
        // The digest is written as hex with two lowercase digits per byte, the form placed in the
        // manifest's sha256 field.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(expected).joinToString("") { "%02x".format(it) }
        // bytes is the expected length, which equals the served length, so a size check alone
        // would not reject the file.
        val manifest = """{"files":[{"file":"article/body.txt","bytes":${expected.size},"sha256":"$sha256","encryption":null}]}"""
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/pack/manifest.json") { exchange ->
            val body = manifest.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/pack/article/body.txt") { exchange ->
            exchange.sendResponseHeaders(200, served.size.toLong())
            exchange.responseBody.use { it.write(served) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    @Test
    fun fileWhoseSha256DoesNotMatchTheManifestFailsTheDownload() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val baseDir = folder.newFolder("fetch")
        val filesDir = File(folder.root, "assets")
        val manifestPath = File(folder.root, "manifest").absolutePath
        val fetch = Fetch(baseDir, folder.newFolder("fetch-temp"), AppdataNetworkingImpl(context))

        val failure = AtomicReference<Exception>()
        val succeeded = AtomicBoolean(false)
        val done = CountDownLatch(1)
        val delegate = object : Download.DownloadDelegate {
            override fun onDownloadSuccess(download: Download) {
                succeeded.set(true)
                done.countDown()
            }

            override fun onDownloadFail(download: Download, error: Exception?) {
                // A null error is replaced with a plain Exception, so a failure is still recorded
                // and the message check below has an object to read.
                failure.set(error ?: Exception())
                done.countDown()
            }

            override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {}

            override fun onDownloadProgress(download: Download, downloadedBytes: Long, totalBytes: Long) {}
        }
        val url = "http://127.0.0.1:${server.address.port}/pack/manifest.json"
        // Only a non-null return is checked here; the outcome arrives later through the delegate.
        assertNotNull(fetch.startDownloadingManifest(url, manifestPath, filesDir.absolutePath, delegate))

        val deadline = System.currentTimeMillis() + 20_000
        // The URL download's listener is called on the main looper, which Robolectric runs only
        // when asked.
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertFalse(succeeded.get())
        assertTrue(failure.get()?.message.orEmpty().contains("sha256"))
        // The manifest itself was kept, but the file whose bytes don't match was not.
        assertTrue(File(manifestPath).isFile)
        assertFalse(File(filesDir, "article/body.txt").exists())
        // list() returns null when the directory does not exist, and that counts as empty here.
        assertEquals(emptyList<String>(), File(baseDir, "DownloadedFiles").list()?.toList() ?: emptyList<String>())
    }
}
