/*
 * Checks a download's progress from the app's start. The EPUB is served by the test's own
 * HttpServer, which sends half the bytes and then blocks on a latch. The stub's download info is
 * rewritten to point there. While the server is blocked, the actions menu must offer to cancel at
 * 50 % and a progress view must show. Once released, the menu must offer Delete, and the book must
 * be listed under My books, Downloaded. The latch is released again in finally so the handler
 * thread never stays blocked.
 */
package fi.selbenix.maggio.library.books

import com.sun.net.httpserver.HttpServer
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.copyOfStubData
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, downloading the EPUB book shows its progress and marks it downloaded on the My books tab. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BooksEpubDownloadTest {

    @Test
    fun downloadingShowsItsProgressAndMarksTheBookDownloaded() {
        // The book file comes from a server of the test's own that holds back its second half until released.
        val data = copyOfStubData()
        val epub = File(data, "books/epub/$HARBOR_GUID.epub").readBytes()
        val release = CountDownLatch(1)
        // Port 0 picks a free port, read back below from files.address. Backlog 0 leaves the queue
        // length to the system.
        val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        files.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, epub.size.toLong())
            // Writes size / 2 bytes, waits, then writes the rest: a 1001-byte file goes out as 500
            // and then 501 bytes.
            exchange.responseBody.run { write(epub, 0, epub.size / 2); flush(); release.await(); write(epub, epub.size / 2, epub.size - epub.size / 2); close() }
        }
        files.start()
        val info = File(data, "books/downloadinfo/$HARBOR_GUID.json")
        // Only the copy's download info for this book is changed, before the stub starts serving
        // it.
        info.writeText(info.readText().replace("{base}/books/epub/$HARBOR_GUID.epub", "http://127.0.0.1:${files.address.port}/book.epub"))
        val stub = startStubOnAppPort(data.toPath())
        try {
            val library = openHarborDetails()
            chooseBookAction(library, "Download the e-book")
            // Half of the bytes received, as held back by the server, shows as 50 %.
            awaitOnMainLooper { "Cancel the download of the e-book (50 %)" in bookActions(library) }
            assertTrue(shownViews(library, R.id.booklibraryui_detail_secondary_progress).isNotEmpty())
            // Lets the handler write the second half, so the download can finish.
            release.countDown()
            awaitOnMainLooper { "Delete the e-book" in bookActions(library) }
            tapText(library, "My books")
            tapText(library, "Downloaded")
            awaitText(library, "The Silent Harbor")
        } finally {
            // Counting down again is harmless once the latch is at zero, and it frees the handler
            // if the test failed before the release above.
            release.countDown()
            // Stops the server with no delay for open exchanges.
            files.stop(0)
            stub.stop()
        }
    }
}
