/*
 * From the app's start, opens the Books tab and waits for two of the featured composition's
 * titles. It then waits until at least one cover image view holds a drawable.
 */
package fi.selbenix.maggio.library.books

import android.widget.ImageView
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startStubOnAppPort
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, the Books tab shows the featured composition's books with their covers. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BooksTabFeaturedTest {

    @Test
    fun booksTabShowsTheFeaturedBooksWithCovers() {
        val stub = startStubOnAppPort()
        try {
            val library = openBooksTab()
            awaitText(library, "The Silent Harbor")
            awaitText(library, "Kings of the North Sea")
            // A cover counts as shown once its ImageView has a drawable; one is enough for the
            // check.
            awaitOnMainLooper { shownViews(library, R.id.bookListItemCover).any { (it as ImageView).drawable != null } }
        } finally {
            stub.stop()
        }
    }
}
