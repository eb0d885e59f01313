/*
 * From the app's start, signs in on the stub, waits until the login state reports it, and opens
 * The Silent Harbor from the Books tab. It adds the book to the user's list, waits for the "On my
 * list" confirmation, and then expects the book on the My books tab.
 */
package fi.selbenix.maggio.library.books

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.signIn
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, a signed-in user's book (added to the list on its details page) is listed on the My books tab. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BooksLibraryTabTest {

    @Test
    fun theLibraryTabListsTheUsersBooks() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            signIn(library, "subscriber@example.com", "secret")
            // Waits for the login state to report signed in before touching Books. The `!!`
            // requires Provider.async to be set once the app has started.
            awaitOnMainLooper { Provider.async!!.loginStateProvider.isLoggedIn }
            tapText(library, "Books")
            awaitText(library, "The Silent Harbor")
            tapText(library, "The Silent Harbor")
            awaitText(library, "Add to my list")
            tapText(library, "Add to my list")
            // The label change confirms the add before the test moves to My books.
            awaitText(library, "On my list")
            tapText(library, "My books")
            awaitText(library, "The Silent Harbor")
        } finally {
            stub.stop()
        }
    }
}
