package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.Book

/**
 * The host's say on opening a book: [onWillOpenBook] gets the library's policy and answers with
 * the one to apply (e.g. deny to show its own paywall); [onDidOpenBook] tells that a book opened.
 */
interface BookOpening {
    fun onWillOpenBook(book: Book, policy: BookOpeningPolicy, callback: (BookOpeningPolicy) -> Unit)

    fun onDidOpenBook(book: Book, type: BookType)
}

/** The default host: keeps the library's policy. */
open class BookOpeningImpl : BookOpening {
    override fun onWillOpenBook(book: Book, policy: BookOpeningPolicy, callback: (BookOpeningPolicy) -> Unit) {
        callback(policy)
    }

    override fun onDidOpenBook(book: Book, type: BookType) {
    }
}
