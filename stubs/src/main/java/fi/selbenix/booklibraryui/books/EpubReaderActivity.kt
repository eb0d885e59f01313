// Stand-in for the EPUB reader SDK's page renderer (not available): shows the open book as one plain
// page with its title and page number, with "Previous page" / "Next page" buttons, and reports the
// reader's events (presented, page changes, dismissed) and reading position to the app's Library.
package fi.selbenix.booklibraryui.books

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.common.Guid

class EpubReaderActivity : Activity() {
    private var library: Library? = null
    private var book: Book? = null
    private var pageIndex = 0
    private val pageCount = PAGE_COUNT
    private lateinit var pageLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val library = LibraryProvider.current
        val book = Guid.newGuid(intent.getStringExtra(EXTRA_GUID))?.let { library?.getBook(it) }
        if (library == null || book == null) {
            finish()
            return
        }
        this.library = library
        this.book = book
        library.readerOpened(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(this).apply { text = book.title ?: book.guid.toString(); textSize = 22f })
        pageLabel = TextView(this)
        root.addView(pageLabel)
        root.addView(Button(this).apply { text = "Previous page"; setOnClickListener { goTo(pageIndex - 1) } })
        root.addView(Button(this).apply { text = "Next page"; setOnClickListener { goTo(pageIndex + 1) } })
        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        library.notifyReadingUiEvent { it.onPresented(this, book, "default", ReaderUiEventListener.Orientation.PORTRAIT) }
        val start = savedInstanceState?.getInt(STATE_PAGE)
            ?: library.syncedReadingPositionProvider?.syncedReadingPosition(book)?.pageIndex
        if (start != null) {
            show(start)
        } else {
            library.readingPositionForBook(book.guid) { show(it?.pageIndex ?: 0) }
        }
    }

    private fun show(index: Int) {
        pageIndex = index.coerceIn(0, pageCount - 1)
        pageLabel.text = "Page ${pageIndex + 1} / $pageCount"
    }

    private fun goTo(index: Int) {
        val book = book ?: return
        show(index)
        library?.storeReadingPosition(book, PositionMarker(pageIndex, pageCount))
        library?.notifyReadingUiEvent { it.onNavigatedToPage(this, book, pageIndex + 1, pageCount) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PAGE, pageIndex)
    }

    override fun finish() {
        val book = book
        if (book != null) library?.storeReadingPosition(book, PositionMarker(pageIndex, pageCount))
        super.finish()
    }

    override fun onDestroy() {
        val book = book
        val library = library
        if (book != null && library != null) {
            library.notifyReadingUiEvent { it.onDismissed(this, book) }
            library.readerClosed(this)
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_GUID = "guid"
        private const val STATE_PAGE = "page"
        private const val PAGE_COUNT = 10
    }
}
