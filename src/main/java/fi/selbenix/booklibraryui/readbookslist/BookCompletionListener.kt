/*
 * Marks a book as read when a reader page turn reaches the page count, when an audiobook player
 * reports that the book completed, or when the optional edition stream emits an id. Each of these
 * triggers goes through setCompleted. That method looks up the item metadata for the id and passes
 * the returned guids to ReadBooksListStore.setCompleted with completed set to true. The other
 * reader callbacks are left empty.
 */
package fi.selbenix.booklibraryui.readbookslist

import android.app.Activity

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerStateContext
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable

class BookCompletionListener(
    private val readBooksListStore: ReadBooksListStore,
    private val didCompleteEdition: Observable<Guid>?,
) : PlayerEventListener, ReaderUiEventListener {
    private val appContentProvider = Provider.appContentProvider

    init {
        // The optional stream is subscribed once, at construction; when it is null, only the
        // reader and player callbacks mark books as read.
        didCompleteEdition?.let {
            it.subscribeBy(onNext = { guid -> setCompleted(guid) }).ignoreDisposable()
        }
    }

    override fun onPresented(
        activity: Activity,
        book: Book,
        themeIdentifier: String,
        orientation: ReaderUiEventListener.Orientation,
    ) {
    }

    override fun onTocOpened(activity: Activity, book: Book) {}
    override fun onTocClosed(activity: Activity, book: Book) {}
    override fun onDismissed(activity: Activity, book: Book) {}
    override fun onThemeChanged(activity: Activity, book: Book, themeIdentifier: String) {}
    override fun onFontSizeChanged(activity: Activity, book: Book, scale: Int) {}
    override fun onLayoutChanged(
        activity: Activity,
        book: Book,
        orientation: ReaderUiEventListener.Orientation,
        pageIndex: Int,
        pageCount: Int,
    ) {
    }

    override fun onNavigatedToPage(activity: Activity, book: Book, pageIndex: Int, pageCount: Int) {
        // Completion fires only on an exact match: for example, pageIndex 120 with pageCount 120
        // counts, but 119 with 120 does not.
        if (pageIndex == pageCount) {
            setCompleted(book.guid)
        }
    }

    override fun onPlaybackStateChanged(
        audiobookPlayer: AudiobookPlayer,
        state: PlayerEventListener.State,
    ) {
        // Only the BOOK_DID_COMPLETE context counts, and the id used comes from the player itself
        // rather than from a Book.
        if (state.context == AudiobookPlayerStateContext.BOOK_DID_COMPLETE) {
            val playable = audiobookPlayer.guid
            setCompleted(playable)
        }
    }

    private fun setCompleted(guid: Guid) {
        // The store receives only the guids of the metadata that the lookup returns, so an id with
        // no metadata marks nothing.
        appContentProvider.single
            .flatMap { it.itemMetadata(listOf(guid)) }
            .subscribeBy {
                readBooksListStore.setCompleted(it.map(Metadata::guid), true)
            }
    }
}
