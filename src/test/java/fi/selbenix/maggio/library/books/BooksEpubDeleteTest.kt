/*
 * From the app's start, signs in, opens The Silent Harbor's details and reads it once, which
 * leaves its EPUB on disk under the app's files folder. It then picks Delete in the book actions
 * menu and waits until the file is gone. Finally it checks that the menu offers the download
 * again.
 */
package fi.selbenix.maggio.library.books

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startStubOnAppPort
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, deleting the downloaded EPUB book in its details page's book actions removes its file. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BooksEpubDeleteTest {

    @Test
    fun deletingTheBookRemovesItsFile() {
        val stub = startStubOnAppPort()
        try {
            val library = openHarborDetails()
            // Read downloads the book before opening it; finishing the reader returns to the
            // details page.
            readHarbor(library).finish()
            // The file lives under filesDir in a folder named by the book's GUID.
            val file = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "richie-books/$HARBOR_GUID/book.epub")
            assertTrue(file.exists())
            chooseBookAction(library, "Delete the e-book")
            // Deletion is not done in the tap itself, so the test waits on the main looper until
            // the file disappears.
            awaitOnMainLooper { !file.exists() }
            assertTrue("Download the e-book" in bookActions(library))
        } finally {
            stub.stop()
        }
    }
}
