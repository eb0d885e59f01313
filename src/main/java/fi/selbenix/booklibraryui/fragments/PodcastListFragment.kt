/*
 * Shows a grid of podcast items for a set of GUIDs passed in as fragment arguments, with a
 * radio-group selector that switches between all items and only items with audio. The companion
 * factory writes the title and GUID strings into a bundle, and onCreate reads them back with the
 * same keys. onCreateView builds the grid and the selector, then starts an asynchronous metadata
 * load whose result is cached in two lists. Selector changes re-filter those cached lists without
 * reloading, while library updates reload everything.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookListBinding
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

class PodcastListFragment : ActionBarUpdatingFragment(), FilterSelector.SelectionListener {
    companion object {
        /**
         * GUIDs are stored as strings under "bookguids" and the title under "podcasttitle";
         * onCreate must read the same keys, or the fragment shows nothing.
         */
        fun createPodcastListFragment(title: String, guids: List<Guid>): PodcastListFragment {
            val bundle = Bundle()
            bundle.putString("podcasttitle", title)
            val guidStrings = guids.map {it.toString() }
            bundle.putStringArrayList("bookguids", ArrayList(guidStrings))
            return PodcastListFragment().also {
                it.arguments = bundle
            }
        }
    }

    /**
     * Last filter chosen through the selector; null until the first selection, in which case
     * updateBooks falls back to Filter.ALL.
     */
    private var currentFilter: Filter? = null

    private var listView: RecyclerView? = null
    private var listViewAdapter: BookListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null

    private var segmentedControl: RadioGroup? = null
    private var bookTypeSelectorController: FilterRadioGroupSelectorController? = null

    private var podcastTitle: String? = null
    private var bookGuids: List<Guid>? = null
    /**
     * Full metadata list and its hasAudio subset, both null until the first load succeeds, so any
     * filtering before then hands null to the adapter.
     */
    private var books: List<Metadata>? = null
    private var audiobooks: List<Metadata>? = null

    private val contentProvider = Provider.appContentProvider
    private val disposeBag = CompositeDisposable()

    override val actionBarId: Int? = null

    override val actionBarTitle: String?
        get() = podcastTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        podcastTitle = arguments?.getString("podcasttitle")

        // mapNotNull drops any string for which Guid.newGuid yields null, so bad entries shrink
        // the list instead of failing.
        bookGuids = arguments?.getStringArrayList("bookguids")?.mapNotNull {
            Guid.newGuid(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BooklibraryuiFragmentBookListBinding.inflate(inflater, container, false)

        listView = binding.booklibraryBookListView.root.also { listView ->
            val bookListItemWidthCalculator = BookListItemWidthCalculator(listView, BookListAdapter.ListType.VERTICAL)

            // The column width comes from the same calculator the adapter uses, so grid columns
            // and item sizes stay consistent.
            listViewManager = DynamicColumnsGridLayoutManager(requireContext()).also { layoutManager ->
                layoutManager.maxColumnWidth = bookListItemWidthCalculator.itemWidthWithPadding
            }

            listViewAdapter = BookListAdapter(
                LayoutInflater.from(context),
                bookListItemWidthCalculator,
                BookCoverOverlayProvider.Type.PODCAST_LIST_ITEM,
                selectionListener = {
                    openDetailFragment(it)
                },
            )

            listView.layoutManager = listViewManager
            listView.adapter = listViewAdapter
        }

        segmentedControl = binding.fragmentLibraryBookType.root.also { segment ->
            bookTypeSelectorController = FilterRadioGroupSelectorController(
                segment,
                selectionListener = this,
                filters = BookListFragmentHelper.bookListFilters,
            )
        }

        // Loading starts only after the list and selector exist, because the success callback
        // writes to both through their fields.
        updateBooks()

        // A colour change rebinds every visible item; the subscription sits in disposeBag so it
        // ends with the view.
        ColorProvider.colorsUpdated.subscribeBy(
            onNext = {
                listViewAdapter?.notifyDataSetChanged()
            }
        ).disposeIn(disposeBag)

        return binding.root
    }

    /**
     * Nulling the view fields turns later callbacks, such as a load finishing after the view is
     * gone, into no-ops through the safe calls.
     */
    override fun onDestroyView() {
        listViewManager = null
        listViewAdapter = null
        listView = null

        segmentedControl = null

        bookTypeSelectorController?.onDestroyView()
        bookTypeSelectorController = null

        disposeBag.clear()

        super.onDestroyView()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateBooks()
    }

    override val defaultViewModelCreationExtras: CreationExtras get() {
        return CreationExtras.Empty
    }

    /**
     * Called by the selector controller; the choice is kept so a later reload reapplies the same
     * filter.
     */
    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { filter.toString() }
        currentFilter = filter
        setBookType(filter)
    }

    private fun setBookType(filter: Filter) {
        // Filters other than ALL and AUDIOBOOKS map to null, which hands the adapter a null list.
        val books = when (filter) {
            Filter.ALL -> this.books
            Filter.AUDIOBOOKS -> this.audiobooks
            else -> null
        }

        setBooks(books)
    }

    private fun setBooks(books: List<Metadata>?) {
        listViewAdapter?.setBooks(books)
        // Every list swap returns to the top, so the scroll position from a longer list is not
        // carried over.
        listViewManager?.scrollToPosition(0)
    }

    private fun updateBooks(): Disposable {
        // With no GUIDs an empty list is requested. For items [audio only, audio and e-book],
        // audiobooksOnly is false and ebooksOnly is false, so the selector is shown. For an empty
        // result, all() is true for both checks, so the selector is hidden.
        return contentProvider.getSingle()
            .flatMap { it.itemMetadata(bookGuids ?: emptyList()) }
            .subscribeBy(
                onSuccess = { items ->
                    books = items
                    audiobooks = items.filter { it.hasAudio }
                    val audiobooksOnly = items.all { it.hasAudio && !it.hasEpub }
                    val ebooksOnly = items.all { it.hasEpub && !it.hasAudio }

                    // The type selector is only useful when the list mixes audio and e-book items
                    if (audiobooksOnly || ebooksOnly) {
                        segmentedControl?.visibility = View.GONE
                        // Resetting to ALL keeps a hidden selector from leaving an earlier
                        // AUDIOBOOKS choice applied that the user can no longer change.
                        currentFilter = Filter.ALL
                    } else {
                        segmentedControl?.visibility = View.VISIBLE
                    }
                    setBookType(currentFilter ?: Filter.ALL)
                },
            )
    }
}
