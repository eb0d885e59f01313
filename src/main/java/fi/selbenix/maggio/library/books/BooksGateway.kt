package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single
import fi.selbenix.booklibraryui.Provider as BooksProvider

/** The app's way to the book library: its controller, when the app config has books. */
object BooksGateway {
    /** The controller, or null while none is made (no books in the app config, or not yet configured). */
    @JvmStatic
    fun bookLibraryController(): BookLibraryController? = Provider.bookLibraryController.get()

    /** Whether the app has a book library, once that is known. */
    @JvmStatic
    fun hasBookLibraryControllerSingle(): Single<Boolean> =
        Provider.bookLibraryController.single.map { it.value != null }

    /** The tabs of the book library: its default ones, and search when the books app config has a search service. */
    @JvmStatic
    fun libraryTabs(): List<Tab> {
        val searchConfigured = BooksProvider.bookLibraryAppconfig.value?.value?.searchConfig != null
        return if (searchConfigured) Tab.defaultTabs + Tab.SEARCH else Tab.defaultTabs
    }
}
