/*
 * Checks that a reading position survives closing the reader. The test builds LaunchActivity and
 * then LibraryActivity itself, from the intent the launch starts, so it holds the library's
 * lifecycle controller. It opens the reader, takes the library through pause and stop as if
 * covered, turns two pages, finishes the reader and brings the library back. It then waits for the
 * details page's progress overlay to show the stored position.
 */
package fi.selbenix.maggio.library.books

import android.widget.TextView
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.installManifestProviders
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, closing the EPUB book in the reader stores its reading position, which its details page shows. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BooksEpubPositionTest {

    @Test
    fun closingTheBookStoresAReadingPositionThatTheDetailsPageShows() {
        val stub = startStubOnAppPort()
        try {
            installManifestProviders()
            Robolectric.buildActivity(LaunchActivity::class.java).setup()
            // A controller on the intent LaunchActivity started lets the test drive this
            // activity's lifecycle below.
            val controller = Robolectric.buildActivity(LibraryActivity::class.java, awaitStartedActivity()).setup()
            val library = openHarborDetails(controller.get())
            val reader = readHarbor(library)
            // The library is moved to stopped while the reader is in front, as it would be on a
            // device.
            controller.pause().stop()
            tapText(reader, "Next page")
            tapText(reader, "Next page")
            reader.finish()
            // Returning to the foreground is when the details page is expected to show the new
            // position.
            controller.restart().start().resume()
            // Page 3 of 10: 2 / 9 of the book.
            awaitOnMainLooper { shownViews(library, R.id.booklibraryui_progress_overlay_text).any { (it as TextView).text.toString() == "22\u200A%" } }
        } finally {
            stub.stop()
        }
    }
}
