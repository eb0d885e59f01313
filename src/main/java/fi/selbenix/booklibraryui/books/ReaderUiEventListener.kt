/*
 * Lists the callbacks the EPUB reader sends about an open book: it was shown or dismissed, a page
 * was turned, the table of contents opened or closed, or the font size, theme or layout changed.
 * Library.notifyReadingUiEvent passes each call to every registered listener.
 */
package fi.selbenix.booklibraryui.books

import android.app.Activity

/** What the EPUB reader tells the app while a book is open. */
interface ReaderUiEventListener {
    enum class Orientation {
        PORTRAIT,
        LANDSCAPE,
    }

    fun onPresented(activity: Activity, book: Book, themeIdentifier: String, orientation: Orientation)

    fun onDismissed(activity: Activity, book: Book)

    fun onNavigatedToPage(activity: Activity, book: Book, pageIndex: Int, pageCount: Int)

    fun onTocOpened(activity: Activity, book: Book)

    fun onTocClosed(activity: Activity, book: Book)

    fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int)

    fun onThemeChanged(activity: Activity, book: Book, themeIdentifier: String)

    fun onLayoutChanged(activity: Activity, book: Book, orientation: Orientation, width: Int, height: Int)
}
