/*
 * From the app's start against the stub, opens All books on the Books tab, then the History
 * category. It waits for that category's two books and then checks that a book shown on the Books
 * tab, "Winter Roads", is not among the visible texts, which shows the list has been narrowed to
 * History.
 */
package fi.selbenix.maggio.library.books

import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.visibleTexts
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, All books lists the stub's categories, and a category its books. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BooksAllBooksTabTest {

    @Test
    fun allBooksListsCategoriesAndACategorysBooks() {
        val stub = startStubOnAppPort()
        try {
            val library = openBooksTab()
            tapText(library, "All books")
            awaitText(library, "History")
            tapText(library, "History")
            awaitText(library, "A History of Salt")
            awaitText(library, "Kings of the North Sea")
            // Winter Roads was shown when the Books tab opened, so its absence means the screen
            // now holds only the category's books.
            assertFalse(visibleTexts(library).contains("Winter Roads"))
        } finally {
            stub.stop()
        }
    }
}
