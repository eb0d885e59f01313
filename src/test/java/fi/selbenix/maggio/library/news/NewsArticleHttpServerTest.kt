/*
 * Runs NewsArticleHttpServer on a temporary asset pack directory. It checks that a page inside the
 * pack is served as HTML, and that a path climbing out of the pack gets 404. The server gets the
 * pack directory from a supplier, a supplier returning null, two executors and port 0. The test
 * starts it, and tearDown stops it and deletes the directory.
 */
package fi.selbenix.maggio.library.news

import android.app.Application
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsArticleHttpServerTest {
    private val assetPack: File = Files.createTempDirectory("assetpack").toFile()
    private val server = NewsArticleHttpServer(
        { assetPack },
        { null },
        Executors.newSingleThreadScheduledExecutor(),
        Executors.newCachedThreadPool(),
        0,
    )

    @After
    fun tearDown() {
        server.stop()
        assetPack.deleteRecursively()
    }

    @Test
    fun assetPackPagesAreServedOnLoopbackAndPathsOutsideArePrevented() {
        File(assetPack, "paywall").mkdirs()
        File(assetPack, "paywall/paywall.html").writeText("<html><body>Subscribe</body></html>")
        // The file sits beside the pack, not inside it, so serving it would mean the path had
        // escaped the pack.
        File(assetPack.parentFile, "secret.txt").writeText("not served")
        server.start()
        val port = server.getListeningPort()
        // Created with port 0, the server must report a real bound port once started.
        assertTrue(port > 0)

        // The URL comes from the app's own factory, so the test follows the server's path scheme.
        val base = NewsArticleHttpUrlFactory.appAsset(port, "paywall", "injectionContext-1234/")
        val connection = URL(base + "paywall.html").openConnection() as HttpURLConnection
        assertEquals(200, connection.responseCode)
        assertTrue(connection.contentType.startsWith("text/html"))
        assertEquals("<html><body>Subscribe</body></html>", connection.inputStream.bufferedReader().readText())

        // "/app/../secret.txt" reaches the pack's parent if resolved naively, and must give 404
        // instead.
        val outside = URL("http://localhost:$port/app/../secret.txt").openConnection() as HttpURLConnection
        assertEquals(404, outside.responseCode)
        // HttpURLConnection throws FileNotFoundException when reading the body of a 404, and the
        // test expects that.
        try {
            outside.inputStream.close()
        } catch (expected: FileNotFoundException) {
        }
    }
}
