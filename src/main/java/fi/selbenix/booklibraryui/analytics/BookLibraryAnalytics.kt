package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.library.Book

/** The host's listener of what the user does in the book library; every member has a default. */
interface BookLibraryAnalytics {
    fun onDidOpenBookDetailsView(activity: Activity?, book: Book) {}

    fun onNavigatedToPage(activity: Activity, book: Book, page: Int, pageCount: Int) {}

    fun onDidSelectLibraryTab(activity: Activity, tab: Tab) {}
}
