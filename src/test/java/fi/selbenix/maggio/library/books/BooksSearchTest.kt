/*
 * From the app's start, opens the Books tab and its Search screen. It waits for the SearchView to
 * be shown, types "salt" into it and expects "A History of Salt" among the results.
 */
package fi.selbenix.maggio.library.books

import androidx.appcompat.widget.SearchView
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, the books' Search finds a stub book by a word of its title. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BooksSearchTest {

    @Test
    fun searchFindsABookByAWordOfItsTitle() {
        val stub = startStubOnAppPort()
        try {
            val library = openBooksTab()
            tapText(library, "Search")
            awaitOnMainLooper { shownViews(library, R.id.fragment_search_search_view).isNotEmpty() }
            (shownViews(library, R.id.fragment_search_search_view).first() as SearchView).setQuery("salt", false)
            awaitText(library, "A History of Salt")
        } finally {
            stub.stop()
        }
    }
}
