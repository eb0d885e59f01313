/*
 * Shows a list of Filters with a book count for each, stores the Filter the user taps under a UUID
 * in a shared map, and then returns to the previous screen. create packs the filters, UUID and
 * current selection into the arguments Bundle, and onCreate unpacks them. onCreateView builds the
 * list and computes the counts through onBookLibraryUpdated. onDestroyView drops the view
 * references and the color subscription so that the fragment instance can outlive its view.
 */
package fi.selbenix.booklibraryui.controllers

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentFilterBinding
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

/**
 * The Fragment for the Filter Selection View.
 */
class FilterSelectorFragment : ActionBarUpdatingFragment() {
    override val actionBarId: Int? get() = null
    override val actionBarTitle: String? get() {
        return context?.resources?.getString(R.string.booklibraryui_title_library)
    }

    override val defaultViewModelCreationExtras: CreationExtras get() {
        return CreationExtras.Empty
    }

    // The RecyclerView that lists the available Filters.
    private var listView: RecyclerView? = null
    // The LayoutManager
    private var listViewManager: RecyclerView.LayoutManager? = null
    // The Adapter that manages the Filter list.
    private var listViewAdapter: FilterSelectorListAdapter? = null

    // Utility Provider to retrieve the values to populate the table.
    private val filterController = Provider.libraryFilterController
    private val playlistStore = Provider.playlistStore

    /**
     * The Filters that were retrieved from the Fragment data.
     *
     * These are the Filters that will be available in the RecyclerView.
     */
    private var filters: List<Filter>? = null
    private var selectionUuid: UUID? = null
    private var currentSelection: Filter? = null

    private val disposeBag: CompositeDisposable = CompositeDisposable()

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Without filters from the arguments there is nothing to count, so library updates are
        // ignored.
        val filters = filters ?: return
        // Waits for both the filter controller and the playlist store. apply itself yields another
        // Single, which the flatMap below unwraps into the list of filter and matching-item pairs.
        Single.zip(
            filterController.single,
            playlistStore.single
        ) { filterController, playlistStore ->
            filterController.apply(
                filters,
                bookLibrary,
                playlistStore.value
            )
        }.flatMap {
            it
        }.subscribeBy { result ->
            listViewAdapter?.let { listViewAdapter ->
                val mappedValues = result.map { pair -> Pair(pair.first, pair.second.size) }
                // Each collection is reduced to its size, so a Filter matching 12 books becomes
                // the pair (filter, 12). ALL is highlighted when no current selection is known.
                listViewAdapter.setFilters(mappedValues, currentSelection ?: Filter.ALL)
            }
        }
    }

    /**
     * Stores the selected Filter for the selection UUID and returns to the previous Fragment.
     */
    private fun didSelectFilter(filter: Filter) {
        // The static map lives on FilterListViewSelectorController and is keyed by this fragment's
        // UUID. Without a UUID nothing is stored, but the fragment still pops.
        selectionUuid?.let { uuid ->
            val selections = FilterListViewSelectorController.selections
            selections[uuid] = filter
        }
        // Any failure while popping the back stack is logged and swallowed, so the selection
        // already stored is kept and nothing crashes.
        try {
            CompatUtils.getCompatFragmentManager(this)?.popBackStack()
        } catch (exception: Throwable) {
            Log.warn(exception)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RAssert.assert(arguments != null)
        // Filters arrive as enum ordinals and are looked up by position in Filter.values(). The
        // order of the enum constants must therefore match what create wrote.
        filters = arguments?.getIntArray(KEY_FILTERS)
            ?.map { Filter.values()[it] }
        selectionUuid = arguments?.let {
            // API 33 and newer offer the typed getSerializable. Older versions use the deprecated
            // untyped call with a safe cast, which yields null for a wrong type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(KEY_SELECTION_UUID, UUID::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable(KEY_SELECTION_UUID) as? UUID
            }
        }
        // A missing key or missing arguments gives 0, which is the first Filter constant.
        currentSelection = Filter.values()[arguments?.getInt(KEY_CURRENT_SELECTION) ?: 0]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BooklibraryuiFragmentFilterBinding.inflate(inflater, container, false)

        this.listViewManager = LinearLayoutManager(context)

        // Row taps are routed to didSelectFilter, which stores the choice and leaves the screen.
        val listViewAdapter = FilterSelectorListAdapter(inflater) { filter -> didSelectFilter(filter) }
        this.listViewAdapter = listViewAdapter

        binding.booklibraryuiFilterList.run {
            setHasFixedSize(true)
            layoutManager = listViewManager
            adapter = listViewAdapter
            this@FilterSelectorFragment.listView = this
        }

        // When a library is already loaded, the counts are filled in right away. Otherwise they
        // appear only once onBookLibraryUpdated is called with a library.
        val bookLibrary = Provider.bookLibrary.get()
        bookLibrary?.let { onBookLibraryUpdated(it) }

        // Redraws every row whenever the theme colors change. The subscription sits in disposeBag,
        // so it ends with the view.
        ColorProvider.colorsUpdated.subscribeBy {
            this.listViewAdapter?.notifyDataSetChanged()
        }.disposeIn(disposeBag)

        return binding.root
    }

    override fun onDestroyView() {
        listView = null
        listViewAdapter = null
        listViewManager = null
        // clear, unlike dispose, leaves the bag usable, so a view created again can add new
        // subscriptions to it.
        disposeBag.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * The key for retrieving the Filters to be displayed.
         */
        private const val KEY_FILTERS = "filters"
        /**
         * The key for retrieving the selection UUID.
         */
        private const val KEY_SELECTION_UUID = "selectionuuid"
        /**
         * The key for retrieving the currently selected Filter.
         */
        private const val KEY_CURRENT_SELECTION = "currentselection"

        /**
         * Create the Filter Selector Fragment with the given Filters, selection UUID and current selection.
         */
        fun create(filters: List<Filter>, selectionUuid: UUID, currentSelection: Filter): FilterSelectorFragment {
            val fragment = FilterSelectorFragment()
            val args = Bundle()
            // Ordinals are written here and decoded in onCreate, so both sides depend on the same
            // Filter order.
            args.putIntArray(KEY_FILTERS, filters.map { it.ordinal }.toIntArray())
            args.putSerializable(KEY_SELECTION_UUID, selectionUuid)
            args.putInt(KEY_CURRENT_SELECTION, currentSelection.ordinal)
            fragment.arguments = args
            return fragment
        }
    }
}
