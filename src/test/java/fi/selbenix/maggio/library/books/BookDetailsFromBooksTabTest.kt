/*
 * From the app's start against the stub, opens the Books tab, taps "Winter Roads" and waits for
 * its details page. The title view must match exactly, an author view must contain "Mikko Aho" and
 * the read button must be shown. With the main looper paused, each wait polls it until the
 * condition holds, and the stub is stopped in finally. The tall screen qualifier lets all the rows
 * be laid out.
 */
package fi.selbenix.maggio.library.books

import android.widget.TextView
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, tapping a book on the Books tab opens its details: title, authors and actions. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BookDetailsFromBooksTabTest {

    @Test
    fun tappingABookOpensItsDetails() {
        val stub = startStubOnAppPort()
        try {
            val library = openBooksTab()
            tapText(library, "Winter Roads")
            // Compares the whole title, while the author check below uses contains, so the author
            // line may hold more than this one name.
            awaitOnMainLooper { shownViews(library, R.id.booklibraryui_detail_title).any { (it as TextView).text.toString() == "Winter Roads" } }
            awaitOnMainLooper { shownViews(library, R.id.booklibraryui_detail_author).any { (it as TextView).text.contains("Mikko Aho") } }
            awaitOnMainLooper { shownViews(library, R.id.book_details_read_button).isNotEmpty() }
        } finally {
            stub.stop()
        }
    }
}
