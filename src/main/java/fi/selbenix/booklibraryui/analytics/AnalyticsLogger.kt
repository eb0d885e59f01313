/*
 * Turns library and reader UI callbacks into notifications for registered BookLibraryAnalytics
 * listeners. Book-details opens and page navigations carry only a guid. For those, book() first
 * waits for the content provider, then fetches that item's metadata and builds a library Book, and
 * listeners are called only once that Single succeeds. Tab selections are passed on at once, and
 * the remaining reader events are dropped.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.singleItemMetadata
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.common.Guid
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single

class AnalyticsLogger(
        private val contentProvider: ProviderSingleWrapper<AppContentProvider>
) : ReaderUiEventListener, TabBarController.TabSelectionListener {

    /**
     * A LinkedHashSet, so adding the same listener twice keeps one entry, and dispatch follows
     * registration order. Each dispatch iterates over a copy, so a listener may add or remove
     * listeners inside its callback without disturbing the loop.
     */
    private val listeners = mutableSetOf<BookLibraryAnalytics>()

    fun addListener(listener: BookLibraryAnalytics) {
        listeners += listener
    }

    fun removeListener(listener: BookLibraryAnalytics) {
        listeners -= listener
    }

    /**
     * Two dependent async steps: singleItemMetadata runs only after the provider Single emits, and
     * its metadata is then mapped to a library Book.
     */
    fun book(guid: Guid): Single<Book> {
        return contentProvider.single.flatMap { contentProvider ->
            contentProvider.singleItemMetadata(guid)
        }.map { metadata ->
            Book.fromMetadata(metadata)
        }
    }

    fun didOpenBookDetailsView(activity: Activity?, guid: Guid) {
        // Listeners are read when the lookup succeeds, not when this is called. Only success is
        // handled, so if the lookup fails, no listener hears of the opened book.
        book(guid).subscribeBy(
                onSuccess = { book ->
                    listeners.toSet().forEach { analytics ->
                        analytics.onDidOpenBookDetailsView(activity, book)
                    }
                }
        )
    }

    override fun onNavigatedToPage(
            activity: Activity,
            book: fi.selbenix.booklibraryui.books.Book,
            pageNumber: Int,
            pageCount: Int,
    ) {
        // Only the reader book's guid is used. The lambda's book shadows the parameter and is the
        // library Book built from metadata, sent on with the page numbers unchanged.
        book(book.guid).subscribeBy(
                onSuccess = { book ->
                    listeners.toSet().forEach { analytics ->
                        analytics.onNavigatedToPage(activity, book, pageNumber, pageCount)
                    }
                }
        )
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        // Selections of any other ITab type get no breadcrumb and no notification.
        if (tab is Tab) {
            RichieErrorReporting.addBreadcrumb("Tab became visible: $tab")
            // Unlike the book events, this dispatch is synchronous and needs no metadata lookup.
            listeners.toSet().forEach { analytics ->
                analytics.onDidSelectLibraryTab(activity, tab)
            }
        }
    }

    /**
     * This and the following reader events are no-ops and reach no listener.
     */
    override fun onDismissed(activity: Activity, book: fi.selbenix.booklibraryui.books.Book) = Unit

    override fun onFontSizeChanged(
            activity: Activity,
            book: fi.selbenix.booklibraryui.books.Book,
            fontSize: Int,
    ) = Unit

    override fun onLayoutChanged(
            activity: Activity,
            book: fi.selbenix.booklibraryui.books.Book,
            orientation: ReaderUiEventListener.Orientation,
            width: Int,
            height: Int,
    ) = Unit

    override fun onPresented(
            activity: Activity,
            book: fi.selbenix.booklibraryui.books.Book,
            themeIdentifier: String,
            orientation: ReaderUiEventListener.Orientation,
    ) = Unit

    override fun onThemeChanged(
            activity: Activity,
            book: fi.selbenix.booklibraryui.books.Book,
            themeIdentifier: String,
    ) = Unit

    override fun onTocClosed(activity: Activity, book: fi.selbenix.booklibraryui.books.Book) = Unit

    override fun onTocOpened(activity: Activity, book: fi.selbenix.booklibraryui.books.Book) = Unit
}
