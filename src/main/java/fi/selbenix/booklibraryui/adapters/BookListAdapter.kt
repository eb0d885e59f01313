/*
 * Feeds a RecyclerView with book Metadata, drawing each row through BookListItemHelper and, when
 * position tracking is on, passing in that book's text and audio progress. setBooks drives the
 * flow: it compares the old and new lists to register or unregister position listeners, fetches
 * current positions for the new list, optionally computes one shared cover height, then redraws
 * everything. Later position changes arrive through bookPositionListener, which patches the two
 * position maps and refreshes only the affected row. A width change reported by the width
 * calculator redraws the whole list, and onDestroy releases the calculator and the listeners for
 * the current books.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactoryImpl
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListItemHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.allGuids
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.promise.ProviderSingleWrapper

class BookListAdapter(
    private val layoutInflater: LayoutInflater,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: DeleteDelegate? = null,
    private val shouldCalculateMaxHeightForUnifiedCoverContainerHeight: Boolean = false,
    private val iconAndTextColor: Int? = null,
    private val selectionListener: (Metadata) -> Unit
) : RecyclerView.Adapter<BookLibraryListViewHolder>() {

    private val progressOverlayEnabled = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_progress_overlay_enabled)

    private var books: List<Metadata>? = null

    /**
     * Both maps stay null until the first positions callback, so rows bound before then show no
     * progress and listener updates are dropped.
     */
    private var epubPositions: MutableMap<Guid, PositionMarker>? = null
    private var audiobookPositions: MutableMap<Guid, Position>? = null

    private val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider> = Provider.coverInfoProvider

    // Reading positions are only tracked when the progress overlay is enabled and a delete delegate is given.
    private val bookPositions: ProviderSingleWrapper<BookPositions>? =
        if (progressOverlayEnabled && deleteDelegate != null) {
            Provider.bookPositions
        } else {
            null
        }
    /**
     * A null marker or position means the book no longer has one, so its entry is removed rather
     * than kept stale. Only the first book whose guids contain the updated guid is refreshed, and
     * a guid matching no book refreshes nothing.
     */
    private val bookPositionListener: PositionUpdate = PositionUpdate(false) { guid, positionMarker, position ->
        if (positionMarker != null) {
            epubPositions?.put(guid, positionMarker)
        } else {
            epubPositions?.remove(guid)
        }

        if (position != null) {
            audiobookPositions?.put(guid, position)
        } else {
            audiobookPositions?.remove(guid)
        }

        val index = books?.indexOfFirst { book ->
            book.guids().contains(guid)
        } ?: -1

        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    private val bookListItemHelper = BookListItemHelper(
        layoutInflater.context,
        itemWidthCalculator,
        listType,
        deleteDelegate,
        bookPositions != null,
        selectionListener
    )

    init {
        // Stable ids come from getItemId, which hashes each book's guid.
        setHasStableIds(true)

        itemWidthCalculator.setListener(object : BookListItemWidthCalculator.Listener {
            override fun onItemSizeChanged() {
                notifyDataSetChanged()
            }
        })
    }

    /**
     * Throws if no binding factory is available or if it returns no binding, so the factory must
     * be set up before the list is shown.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder =
        BookLibraryListViewHolder(getBindingOverrideAdapterFactory()?.bookListItemBinding(layoutInflater, parent) ?: throw IllegalStateException("Binding is not available"))

    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        books?.get(position)?.let { book: Metadata ->
            bookListItemHelper.updateView(
                holder.binding,
                book,
                epubPositions?.get(book.textGuid),
                audiobookPositions?.get(book.audioGuid),
                iconAndTextColor
            )
        }
    }

    private fun getBindingOverrideAdapterFactory(): BindingOverrideAdapterFactoryImpl? =
        Provider.bindingOverrideAdapterFactory.get()

    private fun setUnifiedMaxItemHeightIfNeeded(books: List<Metadata>?) {
        if (shouldCalculateMaxHeightForUnifiedCoverContainerHeight && books != null) {
            // Starts at -1 so that the height is set only when at least one cover gives a positive
            // ratio. An empty list keeps any earlier unified height.
            var maxItemHeightRatio: Float = -1f
            books.forEach { book: Metadata ->
                val coverInfo = coverInfoProvider.get()?.coverInfoForMetadata(book) ?: CoverInfo.empty

                val heightRatio = (coverInfo.height.toFloat()) / (coverInfo.width.toFloat())

                if (heightRatio > maxItemHeightRatio) {
                    maxItemHeightRatio = heightRatio
                }
            }

            if (maxItemHeightRatio > 0f) {
                // For example, covers of 300x450 and 300x400 give ratios 1.5 and about 1.33, so
                // with an item width of 200 every row gets height 300.
                bookListItemHelper.unifiedMaxItemHeight = (itemWidthCalculator.itemWidth * maxItemHeightRatio).toInt()
            }
        }
    }

    /**
     * Runs only when tracking is enabled. Listeners are added only for books new to the list and
     * removed only for books that left it, so books present in both lists are not registered
     * twice.
     */
    private fun updateBookPositions(oldBooks: List<Metadata>?, newBooks: List<Metadata>?) {
        bookPositions?.get { provider: BookPositions ->
            oldBooks?.let { oldBooks ->
                oldBooks.minus(newBooks ?: listOf()).flatMap { book -> book.guids() }.forEach { guid ->
                    provider.unregister(guid, bookPositionListener)
                }
            }

            newBooks?.let { newBooks ->
                newBooks.minus(oldBooks ?: listOf()).flatMap { book -> book.guids() }.forEach { guid ->
                    provider.register(guid, bookPositionListener)
                }
            }

            // Positions are fetched for every book in the new list. Maps that are not already
            // mutable are copied, because the listener puts into them and removes from them later.
            // A null list fetches nothing and leaves the old maps in place.
            newBooks?.let { allGuids(it) }?.let { guids ->
                provider.positions(guids) { epubPositions, audiobookPositions ->
                    this.epubPositions = if (epubPositions is MutableMap<Guid, PositionMarker>) { epubPositions } else { epubPositions.toMutableMap() }
                    this.audiobookPositions = if (audiobookPositions is MutableMap<Guid, Position>) { audiobookPositions } else { audiobookPositions.toMutableMap() }

                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun getItemCount(): Int = books?.count() ?: 0

    /**
     * Returns -1 when there is no list or no book at this position.
     */
    override fun getItemId(position: Int): Long = books?.get(position)?.guid?.hashCode()?.toLong() ?: -1

    fun onDestroy() {
        itemWidthCalculator.onDestroy()

        bookPositions?.get { provider: BookPositions ->
            books?.flatMap { book -> book.guids() }?.forEach { guid ->
                provider.unregister(guid, bookPositionListener)
            }
        }
    }

    fun setBooks(books: List<Metadata>?) {
        // Must run before the field is replaced, because it needs the previous list to work out
        // which listeners to remove.
        updateBookPositions(this.books, books)
        this.books = books

        // The height is recalculated before the redraw so that rows are bound with the new value.
        setUnifiedMaxItemHeightIfNeeded(books)
        notifyDataSetChanged()
    }

    /**
     * Besides handling delete-mode selection, simply passing a delegate enables position tracking,
     * provided the progress overlay resource is also true.
     */
    interface DeleteDelegate {
        fun isInDeleteMode(): Boolean

        fun isItemSelected(offer: Guid): Boolean

        fun onDidSelectItem(offer: Guid)

        fun onDidLongPressItem(offer: Guid)
    }

    enum class ListType {
        VERTICAL,
        HORIZONTAL
    }
}
