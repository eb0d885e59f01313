/*
 * Keeps book lists grouped by filter, shows the list for the current filter in a grid and manages
 * which books are marked for deletion. setupView must run first: it builds the adapter and layout
 * manager and picks the filter selector from the number of filters. onBookListShouldUpdate then
 * feeds new lists, and filter changes from the selector come back through onSelectionDidChange.
 * Long presses and taps from the adapter toggle ids in a shared selection set, and each change is
 * reported to the delete delegate. onDestroy drops the view objects and subscriptions but keeps
 * the lists.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterListViewSelectorController
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.LinkedHashSet
import java.util.UUID

/**
 * Manages a book list view, its filter selector and the selection of items in delete mode.
 */
class BookListFragmentHelper(
    private val context: Context,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: DeleteDelegate? = null,
    private val selectionDidChangeListener: (() -> Unit)? = null,
) : FilterSelector.SelectionListener,
    BookListAdapter.DeleteDelegate {

    /**
     * The helper registers itself with the adapter for delete callbacks only when an
     * implementation is passed in. Without one, the adapter gets null and no delete-mode events
     * come from this class.
     */
    interface DeleteDelegate {
        fun onDidEnterDeleteMode()
        fun onDidExitDeleteMode()
        fun onDidUpdateSelection(selectionCount: Int)
        fun onDeleteItems(itemsToDelete: List<Guid>)
    }

    /**
     * Order matters: entry 0 supplies the first books shown and drives the selector-hiding check.
     * onBookListShouldUpdate asserts that there are at least two entries.
     */
    private var bookLists: List<Pair<Filter, List<Metadata>>>? = null
    private var bookTypeSelectorController: FilterSelector? = null
    private var listViewAdapter: BookListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    /**
     * The setter acts only on a real change. Leaving delete mode clears the selection before
     * telling the delegate and redraws so the marks disappear. Entering it leaves the selection as
     * it is.
     */
    var inDeleteMode: Boolean = false
        get() {
            return field
        }
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    deleteDelegate?.onDidEnterDeleteMode()
                } else {
                    itemsToDelete.clear()
                    deleteDelegate?.onDidExitDeleteMode()
                    listViewAdapter?.notifyDataSetChanged()
                }
            }
        }
    private var segmentedControl: View? = null
    /**
     * Insertion order is kept, so onDeleteItems gets ids in the order they were picked. Adding an
     * id that is already present does nothing, so select-all after manual picks never double
     * counts.
     */
    private val itemsToDelete = LinkedHashSet<Guid>()

    private val disposeBag = CompositeDisposable()

    val selectedItemCount: Int
        get() = itemsToDelete.size

    /**
     * The argument only decides scrolling: the list shown comes from the controller's selection.
     * Passing null never scrolls. With no controller (a single filter) currentFilter is null and
     * nothing is updated.
     */
    fun setFilter(filter: Filter? = null) {
        bookTypeSelectorController?.verifyCurrentFilterSelection()
        val currentFilter = currentFilter ?: return
        updateBookListViewForFilter(currentFilter, shouldScrollToTop = filter != null && filter != currentFilter)
    }

    /**
     * Hide the filter selector when using the default filters, if the first list only contains
     * ebook-only or only audiobook-only content; otherwise show it.
     * Returns `true` if the selector was hidden, `false` otherwise.
     */
    private fun hideFilterSelectorIfNeeded(): Boolean {
        val currentBooks = bookLists ?: return false
        // With default filters, entry 0 is the ALL list. If it is empty, visibility is left
        // unchanged and false is returned.
        if (isUsingDefaultFilters() && currentBooks[0].second.isNotEmpty()) {
            val books = currentBooks[0].second
            val isEbookOnly = books.all { it.hasEpub && !it.hasAudio }
            val isAudiobookOnly = books.all { it.hasAudio && !it.hasEpub }

            if (isEbookOnly || isAudiobookOnly) {
                segmentedControl?.visibility = View.GONE
                return true
            }
            segmentedControl?.visibility = View.VISIBLE
            return false
        }

        return false
    }

    /**
     * Requires the lists to be exactly [ALL, AUDIOBOOKS] in that order and the radio-group
     * controller to be in use.
     */
    private fun isUsingDefaultFilters(): Boolean {
        return bookLists?.map { it.first } == bookListFilters &&
            bookTypeSelectorController is FilterRadioGroupSelectorController
    }

    private fun notifyDidUpdateSelection() {
        deleteDelegate?.onDidUpdateSelection(
            itemsToDelete.size,
        )
        listViewAdapter?.notifyDataSetChanged()
    }

    private fun updateBookListViewForFilter(
        filter: Filter,
        shouldScrollToTop: Boolean,
    ) {
        // A hidden selector cannot change the filter, so the ALL list is shown whatever is
        // selected.
        val currentFilter = if (hideFilterSelectorIfNeeded()) Filter.ALL else filter
        // This can be null when no entry matches the filter, and the adapter then receives null.
        listViewAdapter?.setBooks(listForFilter(currentFilter))
        if (shouldScrollToTop) {
            listViewManager?.scrollToPosition(0)
        }
    }

    /** Returns the list of [Metadata] for the given [filter], or `null` if no list exists for the filter. */
    fun listForFilter(filter: Filter): List<Metadata>? {
        // If two entries share a filter, the first one wins.
        return bookLists?.find { it.first == filter }?.second
    }

    /** The current filter selected for the book list. */
    val currentFilter: Filter?
        get() = bookTypeSelectorController?.currentSelection

    //
    // Fragment lifecycle
    //

    /**
     * Called from onViewCreated in Fragments.
     */
    fun setupView(
        bookListView: RecyclerView,
        segmentedControl: RadioGroup,
        filters: List<Filter>,
        segmentedFilterListView: View? = null,
        booktypeFilterSelectorId: UUID? = null,
        initialFilter: Filter? = null,
    ) {
        val bookListType = BookListAdapter.ListType.VERTICAL
        val itemWidthCalculator = BookListItemWidthCalculator(bookListView, bookListType)
        // Column count follows from the item width, capped by the calculator's padded item width.
        listViewManager = DynamicColumnsGridLayoutManager(context).apply {
            maxColumnWidth = itemWidthCalculator.itemWidthWithPadding
        }
        this.segmentedControl = segmentedControl
        listViewAdapter = BookListAdapter(
            LayoutInflater.from(context),
            itemWidthCalculator,
            listType,
            if (deleteDelegate != null) this else null,
            selectionListener = { openDetailFragment(it) },
        ).apply {
            // Shows list 0 if lists arrived before the view was set up; otherwise passes null.
            setBooks(bookLists?.get(0)?.second)
        }
        bookListView.setLayoutManager(listViewManager)
        bookListView.setAdapter(listViewAdapter)
        bookListView.setItemAnimator(null)
        // More than three filters uses the list-view selector, and check throws
        // IllegalStateException if either extra argument is missing. Exactly one filter gets no
        // controller and hides both views. Two or three (or zero) use the radio group; for
        // example, 4 filters selects the list-view branch.
        bookTypeSelectorController = if (filters.size > 3) {
            check(segmentedFilterListView != null)
            check(booktypeFilterSelectorId != null)

            segmentedControl.visibility = View.GONE
            segmentedFilterListView.visibility = View.VISIBLE

            FilterListViewSelectorController(segmentedFilterListView, booktypeFilterSelectorId).apply {
                updateView()
                segmentedFilterListView.setOnClickListener { showSelectorView(filters) }
            }
        } else if (filters.size == 1) {
            segmentedControl.visibility = View.GONE
            segmentedFilterListView?.visibility = View.GONE
            null
        } else {
            segmentedControl.visibility = View.VISIBLE
            segmentedFilterListView?.visibility = View.GONE

            FilterRadioGroupSelectorController(
                segmentedControl,
                this,
                filters,
                initialFilter ?: currentFilter,
            )
        }

        // The subscription goes into disposeBag, which onDestroy clears. Calling setupView twice
        // without onDestroy adds a second subscription.
        ColorProvider.colorsUpdated.subscribeBy(onNext = {
            // Reload visible cells to update the graphic
            listViewAdapter?.notifyDataSetChanged()
        }).disposeIn(disposeBag)
    }

    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { filter.toString() }
        // A user-driven filter change always scrolls to the top before the outside listener runs.
        updateBookListViewForFilter(filter, shouldScrollToTop = true)
        selectionDidChangeListener?.invoke()
    }

    override fun onDidLongPressItem(guid: Guid) {
        Log.debug { guid.toString() }
        if (!inDeleteMode) {
            inDeleteMode = true
        }
        // Runs after entering delete mode, so the long-pressed book becomes the first selection. A
        // long press on an already selected item in delete mode deselects it.
        onDidSelectItem(guid)
    }

    override fun onDidSelectItem(guid: Guid) {
        Log.debug { guid.toString() }
        if (itemsToDelete.contains(guid)) {
            itemsToDelete.remove(guid)
        } else {
            itemsToDelete.add(guid)
        }
        // Reports the new count and redraws every cell so selection marks match the set.
        notifyDidUpdateSelection()
    }

    override fun isInDeleteMode(): Boolean {
        return inDeleteMode
    }

    /**
     * Outside delete mode this is false even for ids in the set.
     */
    override fun isItemSelected(guid: Guid): Boolean {
        return inDeleteMode && itemsToDelete.contains(guid)
    }

    fun didPressSelectAllButton() {
        if (!inDeleteMode) {
            Log.warn { "Select all button pressed despite not being in edit mode." }
            return
        }
        Log.debug { "" }

        // Adds every book of the current filter's list without deselecting any. For example, 3
        // picked books that are inside a 5-book list give a count of 5. Returns silently when no
        // controller exists or no list matches.
        listForFilter(currentFilter ?: return)?.also { bookListForFilter ->
            bookListForFilter.forEach {
                itemsToDelete.add(it.guid)
            }
            notifyDidUpdateSelection()
        }
    }

    fun didPressDeleteButton() {
        if (!inDeleteMode) {
            Log.warn { "Delete button pressed despite not being in edit mode." }
            return
        }

        Log.debug { "" }
        // Passes a copy of the selection. Neither clearing the set nor leaving delete mode happens
        // here.
        deleteDelegate?.onDeleteItems(
            itemsToDelete.toList(),
        )
    }

    fun onDestroy() {
        listViewAdapter?.onDestroy()
        // Runs while the adapter is still assigned, so the exit callbacks and redraw reach it
        // before it is dropped. bookLists is kept for the next setupView.
        inDeleteMode = false
        listViewManager = null
        listViewAdapter = null
        segmentedControl = null
        (bookTypeSelectorController as? FilterRadioGroupSelectorController)?.onDestroyView()
        bookTypeSelectorController = null

        disposeBag.clear()
    }

    fun onBookListShouldUpdate(
        bookLists: List<Pair<Filter, List<Metadata>>>,
    ) {
        RAssert.assert(bookLists.size >= 2)
        this.bookLists = bookLists
        // With no controller the ALL list is shown, and new data never scrolls.
        updateBookListViewForFilter(currentFilter ?: Filter.ALL, false)
    }

    companion object {
        val bookListFilters = listOf(
            Filter.ALL,
            Filter.AUDIOBOOKS,
        )

        /**
         * Builds the pairs in bookListFilters order so the result satisfies isUsingDefaultFilters.
         * A null source yields two empty lists, and the second list keeps books whose hasAudiobook
         * is true.
         */
        fun bookListFilteredBooks(source: List<Metadata>?): List<Pair<Filter, List<Metadata>>> {
            val books = source ?: emptyList()

            return listOf(
                Pair(bookListFilters[0], books),
                Pair(bookListFilters[1], books.filter { it.hasAudiobook }),
            )
        }
    }
}
