/*
 * Drives one EPUB book through its whole life against a local stub server: the library loads from
 * disk, the book downloads and decrypts, the reader activity opens it and turns pages, the stored
 * page is read back, and the book is deleted. Each asynchronous step ends in waitFor, which pumps
 * the Robolectric main looper so listener callbacks posted there run on the test thread. The test
 * waits for the library's first change before it creates the book, and it destroys the reader
 * before it asks for the stored position.
 */
package fi.selbenix.booklibraryui.books

import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Guid
import fi.selbenix.common.StorageOption
import fi.selbenix.common.networking.AppdataNetworkingImpl
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EpubBookTest {
    /**
     * Port 0 is passed, so every URL below is built from server.baseUrl() and never from a fixed
     * port.
     */
    private val server = StubServer.start(0)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * newGuid returns a nullable value, so a string that does not parse fails the test when the
     * class is built.
     */
    private val guid = Guid.newGuid("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c01")!!

    @After
    fun tearDown() = server.stop()

    /**
     * Polls for up to 10 s, idling the main looper every 10 ms so work posted to it can make the
     * condition true; the last idle and the assert also catch a condition met on the final pass,
     * and a timeout fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", condition())
    }

    @Test
    fun downloadedBookOpensInTheReaderStoresItsPositionAndIsDeleted() {
        val adManager = AdManager.create(app, "test", StorageOption.INTERNAL, AppdataNetworkingImpl(app))
        val library = LibraryProvider.initializeLibrary(app, adManager)
        var loaded = false
        // Any library change sets the flag, so the wait ends on the first notification after
        // loading starts.
        library.addListener { loaded = true }
        library.startLoadingBooksFromDisk()
        waitFor { loaded }

        val book = library.createBook(guid)!!
        var progressEvents = 0
        var succeeded = false
        book.setListener(object : Book.Listener {
            override fun onChangedPresentationState() {}
            override fun onChangedDiskState() {}
            // Only changes that leave a non-null loading state are counted as progress, so the
            // final change that clears the state adds nothing.
            override fun onChangedLoadingState() { if (book.loadingState != null) progressEvents++ }
            override fun onSucceededLoading() { succeeded = true }
            // A failure throws on the main looper, so it surfaces out of the idle() call inside
            // waitFor and fails the test there.
            override fun onFailedLoading(error: Exception) = throw AssertionError(error)
            override fun onStoppedLoading() {}
        })
        // The stub's book is AES-CBC encrypted with the key and iv of its download info.
        book.startDownload(URL("${server.baseUrl()}/books/epub/$guid.epub"), 1, "ABEiM0RVZneImaq7zN3u/w==", "Dw4NDAsKCQgHBgUEAwIBAA==")
        waitFor { succeeded }
        assertTrue(progressEvents > 0)
        assertEquals(Book.DiskState.DOWNLOADED, book.diskState)
        assertEquals("The Silent Harbor", book.title)

        // setup() takes the activity through create, start and resume with the intent the library
        // builds for this book.
        val controller = Robolectric.buildActivity(EpubReaderActivity::class.java, library.readerIntent(app, book)).setup()
        val root = controller.get().window.decorView
        val texts = mutableListOf<String>()
        // Depth-first walk that gathers every TextView's text; buttons are TextViews too, so their
        // labels are gathered as well.
        fun collect(view: android.view.View) {
            if (view is TextView) texts += view.text.toString()
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        assertTrue(texts.toString(), "The Silent Harbor" in texts)
        // Returns the first Button labelled "Next page" found depth-first, or null when the tree
        // has none.
        fun nextButton(view: android.view.View): Button? =
            if (view is Button && view.text == "Next page") view
            else (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { nextButton(g.getChildAt(it)) } }
        // Two clicks from the first page move the reader from index 0 to 1 to 2, which is the
        // pageIndex asserted below.
        nextButton(root)!!.performClick()
        nextButton(root)!!.performClick()
        // Taking the activity through pause, stop and destroy ends the reading session before the
        // stored position is queried.
        controller.pause().stop().destroy()

        var stored: PositionMarker? = null
        library.readingPositionForBook(guid) { stored = it }
        waitFor { stored != null }
        assertEquals(2, stored!!.pageIndex)

        // The file is kept before deleteBook so the test can wait for it to disappear from disk.
        val file = book.bookFile
        library.deleteBook(book)
        waitFor { !file.exists() }
        assertFalse(library.books.any { it.guid == guid })
    }
}
