/*
 * Shows one content composition as a grid of book lists, books and podcasts. The arguments bundle
 * written by the companion factories chooses the tab, composition name and category.
 * createViewModel runs when the book library is available or updated: it fetches the composition
 * model through CompositionProvider, turns it into a CompositionViewModel and hands that to the
 * adapter, switching the loading, content and error overlays. View-bound fields live only between
 * onCreateView and onDestroyView. A load dropped by a view teardown is restarted when the next
 * view is created.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.adapters.CompositionListAdapter
import fi.selbenix.booklibraryui.analytics.EventLoggingHelper
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentCompositionBinding
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CompositionFragment : ActionBarUpdatingFragment() {
    /**
     * Non-null only while a view exists; setViewVisibility returns early when it is null, so a
     * result arriving without a view changes nothing on screen.
     */
    private var binding: BooklibraryuiFragmentCompositionBinding? = null
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider> = Provider.compositionProvider
    private val appconfigStore: ProviderSingleWrapper<AppconfigStore<BooksConfig>> = Provider.appconfigStore
    private val viewModelProvider = CompositionViewModelProvider()
    /**
     * Holds at most the current composition load, because each createViewModel clears it first; it
     * is cleared on view teardown and disposed for good in onDestroy.
     */
    private val viewModelDisposeBag = CompositeDisposable()
    /**
     * Set when onDestroyView clears a possibly pending load, so onCreateView knows to start it
     * again.
     */
    private var viewModelLoadCancelled = false
    private val bookLibraryController: ProviderSingleWrapper<BookLibraryController> = Provider.bookLibraryController
    /**
     * Holds subscriptions that must end with the current view, such as the color update listener.
     */
    private val viewLifecycleDisposeBag = CompositeDisposable()

    private var bookListItemWidthCalculator: BookListItemWidthCalculator? = null
    private var listView: RecyclerView? = null
    private var listViewAdapter: CompositionListAdapter? = null
    private var listViewManager: GridLayoutManager? = null
    /**
     * Turns taps in the composition list into navigation within the current library tab.
     */
    private val adapterListener = object : CompositionListAdapter.Listener {
        override fun onBookListSelected(bookListName: String, title: String) {
            // Passes this fragment's own composition name and category arguments along, either of
            // which may be null.
            val fragment = BookListFragment.createFragment(bookListName, title, compositionName, category)
            openFragmentInCurrentBookLibraryTab(fragment)
        }

        override fun onBookSelected(metadata: Metadata) {
            openDetailFragment(metadata)
        }

        override fun onPodcastSelected(title: String, featured: List<Guid>?, podcastGuid: Guid?) {
            // A featured list wins over a single podcast guid; when both are null the tap is only
            // logged and nothing opens.
            val actionBarFragment = when {
                featured != null -> PodcastListFragment.createPodcastListFragment(title, featured)
                podcastGuid != null -> PodcastFragment.createPodcastFragment(title, podcastGuid)
                else -> {
                    Log.warn { "No books or podcast id given" }
                    return
                }
            }

            openFragmentInCurrentBookLibraryTab(actionBarFragment)
        }
    }

    /**
     * These three read the arguments bundle on every access, using the keys written by the
     * companion factories.
     */
    private val compositionName: String? get() = (arguments?.getString("compositionname"))
    private val bookListNameForSearch: String? get() = (arguments?.getString("booklistname"))
    private val category: String? get() = (arguments?.getString("category"))
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * Bundle.getInt returns 0 for a missing key, so a category fragment, which sets no id, reads 0
     * here rather than null.
     */
    override val actionBarId: Int?
        get() = arguments?.getInt("actionbarid")

    /**
     * The action bar is hidden exactly when the featured logo header is shown.
     */
    override val isActionBarHidden: Boolean
        get() = showLogo

    /**
     * A category title takes precedence over a plain "title" argument.
     */
    override val actionBarTitle: String?
        get() = arguments?.getString("category") ?: arguments?.getString("title")

    /**
     * Requires both the resource flag and a searchable context; for example the featured tab never
     * shows it, while a category fragment shows it whenever the flag is true.
     */
    private val showSearchButton: Boolean
        get() {
            val configurationEnabled = resources.getBoolean(R.bool.booklibraryui_search_button_in_composition_category)
            return (category != null || isMusicFragment || isPodcastsFragment) && configurationEnabled
        }

    private val showLogo: Boolean
        get() = isFeaturedFragment && resources.getBoolean(R.bool.booklibraryui_show_featured_logo)
    private val showPodcastItemsInFeatured: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_show_podcast_items_in_featured)

    private val alternateColorsInPodcastList: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_alternate_colors_in_podcast_list)

    private val isFeaturedFragment: Boolean
        get() = actionBarId == Tab.FEATURED.id

    private val isMusicFragment: Boolean
        get() = actionBarId == Tab.MUSIC.id

    private val isPodcastsFragment: Boolean
        get() = actionBarId == Tab.PODCASTS.id

    /**
     * Every library update rebuilds the view model with no explicit source preference, so
     * non-category compositions start from local data.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        createViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no library yet, nothing loads here and the view stays in the loading state until a
        // library update arrives.
        Provider.bookLibrary.get()?.let { bookLibrary ->
            onBookLibraryUpdated(bookLibrary)
        }
        category?.let { category ->
            EventLoggingHelper.didOpenCategory(category)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentCompositionBinding.inflate(inflater, container, false)
        this.binding = binding
        val bookListItemWidthCalculator = BookListItemWidthCalculator(
            view = binding.booklibraryuiCompositionView,
            listType = BookListAdapter.ListType.VERTICAL
        )

        // The column width comes from the measured book item width, so the column count follows
        // screen width; the span lookup decides which rows fill a whole line.
        val gridLayoutManager = DynamicColumnsGridLayoutManager(requireContext()).apply {
            maxColumnWidth = bookListItemWidthCalculator.itemWidthWithPadding
            spanSizeLookup = this@CompositionFragment.spanSizeLookup
        }

        listViewManager = gridLayoutManager

        listViewAdapter = CompositionListAdapter(
            layoutInflater = inflater,
            listener = adapterListener,
            bookListItemWidthCalculator = bookListItemWidthCalculator,
            viewConfiguration = viewConfiguration,
            featuredHeaderViewUpdater = bookLibraryController.get()?.featuredHeaderViewUpdater
        )

        // A view model kept by viewModelProvider from an earlier view is shown at once; otherwise
        // the loading overlay is shown.
        viewModelProvider.viewModel?.let {
            setContentVisible(it)
        } ?: setViewVisibility(ViewState.LOADING)

        // Loading cancelled when the previous view was destroyed starts again with the new view.
        if (viewModelLoadCancelled) {
            viewModelLoadCancelled = false
            // As in onCreate, the load restarts only when a book library is available.
            Provider.bookLibrary.get()?.let { createViewModel() }
        }

        this.bookListItemWidthCalculator = bookListItemWidthCalculator

        binding.booklibraryuiCompositionView.apply {
            layoutManager = listViewManager
            adapter = listViewAdapter
            isNestedScrollingEnabled = false

            this@CompositionFragment.listView = this
        }

        // Only the featured logo header depends on action bar changes; collecting in the view
        // lifecycle scope stops it with the view.
        if (showLogo) {
            viewLifecycleOwner.lifecycleScope.apply {
                launchWithOuterScope {
                    bookLibraryController.single.valueOrThrow().actionBarUpdated
                        .onEach { updateHeader() }
                        .launchIn(this)
                }
            }
        }

        binding.booklibraryuiCompositionLoadingError.booklibraryuiLoadingErrorOverlayRetryButton.setOnClickListener {
            retryLoadingContent()
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Color changes redraw every row, since any row may use the provided colors.
        ColorProvider.colorsUpdated.subscribeBy(
            onNext = {
                listViewAdapter?.notifyDataSetChanged()
            }
        ).disposeIn(viewLifecycleDisposeBag)

        // If the layout has no right action bar button, or it is not an ImageButton, the search
        // button is silently skipped.
        if (showSearchButton) {
            (view.findViewById<View>(R.id.booklibraryui_action_bar_right_button) as? ImageButton)?.apply {
                setImageResource(R.drawable.booklibraryui_search_button)

                visibility = View.VISIBLE
                setOnClickListener {
                    onSearchButtonClicked()
                }
            }
        }
    }

    /**
     * dispose ends both bags permanently, unlike the clear calls in onDestroyView, which leave
     * them reusable for the next view.
     */
    override fun onDestroy() {
        viewModelDisposeBag.dispose()
        viewLifecycleDisposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        bookListItemWidthCalculator?.onDestroy()
        bookListItemWidthCalculator = null
        listView = null
        listViewAdapter = null
        listViewManager = null
        binding = null
        // Clearing cancels a pending load, so the flag below records that it must be restarted.
        viewModelDisposeBag.clear()
        viewModelLoadCancelled = true
        viewLifecycleDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Uses the resolved name, so tab fragments report their appconfig composition rather than
        // a null argument.
        RichieErrorReporting.addBreadcrumb("Composition name: ${compositionName()}")
    }

    private fun onSearchButtonClicked() {
        // A category search also needs the book list name; without it the button does nothing.
        if (category != null) {
            bookListNameForSearch?.let {
                openFragmentInCurrentBookLibraryTab(SearchFragment.categorySearchFragment(category ?: "", it))
            }
        } else if (isMusicFragment) {
            openFragmentInCurrentBookLibraryTab(SearchFragment.kindSpecificSearchFragment(
                title = resources.getString(R.string.booklibraryui_title_search),
                kind = SearchFragment.SearchMediaKind.MUSIC,
            ))
        } else if (isPodcastsFragment) {
            openFragmentInCurrentBookLibraryTab(SearchFragment.kindSpecificSearchFragment(
                title = resources.getString(R.string.booklibraryui_title_search),
                kind = SearchFragment.SearchMediaKind.PODCASTS,
            ))
        }
    }

    /**
     * Forces a network fetch; category compositions use the network anyway.
     */
    private fun retryLoadingContent() {
        setViewVisibility(ViewState.LOADING)
        createViewModel(sourcePreference = SourcePreference.NETWORK)
    }

    private fun setContentVisible(viewModel: CompositionViewModel) {
        listViewAdapter?.viewModel = viewModel
        setViewVisibility(ViewState.CONTENT)
    }

    private fun setViewVisibility(state: ViewState) {
        val binding = binding ?: return
        when (state) {
            ViewState.CONTENT -> {
                binding.booklibraryuiCompositionView.visibility = View.VISIBLE
                binding.booklibraryuiCompositionLoading.root.visibility = View.GONE
                binding.booklibraryuiCompositionLoadingError.root.visibility = View.GONE
            }
            ViewState.LOADING -> {
                binding.booklibraryuiCompositionView.visibility = View.GONE
                binding.booklibraryuiCompositionLoading.root.visibility = View.VISIBLE
                binding.booklibraryuiCompositionLoadingError.root.visibility = View.GONE
            }
            ViewState.ERROR -> {
                binding.booklibraryuiCompositionView.visibility = View.GONE
                binding.booklibraryuiCompositionLoading.root.visibility = View.GONE
                binding.booklibraryuiCompositionLoadingError.root.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Derives the load options from the fragment kind. Category: network, online-only, no
     * owned-book validation. Podcasts tab: online-only, validated, local unless given. Featured:
     * online-only only when podcast items are enabled. Music: neither. Example: retry on featured
     * with podcast items disabled gives NETWORK, not online-only, validation on.
     */
    private fun createViewModel(sourcePreference: SourcePreference? = null) {
        // Gives up silently when no composition name resolves, for example on the featured tab
        // before the appconfig is loaded.
        val compositionName = compositionName() ?: return
        val category = category
        val shouldUseOnlyOnlineModel = (category != null) || (isFeaturedFragment && showPodcastItemsInFeatured) || isPodcastsFragment
        val sourcePref = if (category != null) {
            // Category compositions are always loaded from the network.
            SourcePreference.NETWORK
        } else {
            sourcePreference ?: SourcePreference.LOCAL
        }

        createViewModel(
            compositionName = compositionName,
            shouldUseOnlyOnlineModel = shouldUseOnlyOnlineModel,
            sourcePreference = sourcePref,
            validateOwnedBooks = (category == null)
        )
    }

    private fun createViewModel(compositionName: String, shouldUseOnlyOnlineModel: Boolean = false, sourcePreference: SourcePreference = SourcePreference.LOCAL, validateOwnedBooks: Boolean) {
        // Dropping the previous subscription keeps a slower, older load from overwriting a newer
        // result.
        viewModelDisposeBag.clear()

        // Waits for the composition provider, fetches the model with the chosen source, then maps
        // it through viewModelProvider; each emitted view model replaces the one the adapter
        // shows.
        val viewModelSingle = compositionProvider.single.flatMap { provider ->
            provider.composition(
                compositionName,
                sourcePreference,
                validateOwnedBooks
            )
        }.toObservable()
            .flatMap { compositionModel -> viewModelProvider.viewModel(compositionModel, shouldUseOnlyOnlineModel, showLogo) }

        viewModelSingle.subscribeBy(onError = this::onCompositionError) { viewModel ->
            setContentVisible(viewModel)
        }.disposeIn(viewModelDisposeBag)
    }

    /**
     * An explicit argument wins; otherwise featured uses the first appconfig composition and
     * podcasts the second. With a one-entry list the podcasts tab resolves to null and loads
     * nothing. Music always carries its own name.
     */
    private fun compositionName(): String? {
        val appconfig = appconfigStore.get()?.appconfig

        return compositionName ?: when {
            isFeaturedFragment -> appconfig?.appContentCompositions?.getOrNull(0)
            isPodcastsFragment -> appconfig?.appContentCompositions?.getOrNull(1)
            else -> null
        }
    }

    /**
     * Clearing the etag makes the next request fetch the composition again rather than reuse
     * cached validation.
     */
    private fun onCompositionError(error: Throwable) {
        Log.warn(error)
        compositionName()?.let { compositionName ->
            compositionProvider.get()?.clearEtag(compositionName)
        }
        // The error overlay appears only if nothing is displayed yet, so a failed refresh keeps
        // older content on screen.
        if (listViewAdapter?.viewModel == null) {
            setViewVisibility(ViewState.ERROR)
        }
    }

    /**
     * Inline book items take one span and every other item the full span count; with three
     * columns, headers span all three while books sit three to a row. It reads the provider's view
     * model, not the adapter's.
     */
    private val spanSizeLookup: GridLayoutManager.SpanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (viewModelProvider.viewModel?.items?.get(position)?.type == CompositionViewModel.Item.Type.INLINE_BOOK) {
                1
            } else {
                listViewManager?.spanCount ?: 1
            }
        }
    }

    /**
     * The logo header is expected at adapter position 0.
     */
    internal fun updateHeader() {
        if (showLogo) {
            listViewAdapter?.notifyItemChanged(0)
        }
    }

    /**
     * Only the podcasts tab with alternating colors enabled gets a configuration; every other
     * fragment passes null and uses the adapter's defaults.
     */
    private val viewConfiguration: CompositionListAdapter.CompositionViewConfiguration?
        get() = if (isPodcastsFragment && alternateColorsInPodcastList) {
            CompositionListAdapter.CompositionViewConfiguration(
                mainTextColor = ColorProvider.podcastListMainTextColor!!,
                mainBackgroundColor = ColorProvider.podcastListMainBackgroundColor!!,
                alternateTextColor = ColorProvider.podcastListAlternateTextColor!!,
                alternateBackgroundColor = ColorProvider.podcastListAlternateBackgroundColor!!,
                false
            )
        } else {
            null
        }

    /**
     * Each factory writes only the argument keys its fragment kind needs; the getters above derive
     * everything else from them.
     */
    companion object {
        fun createFeaturedFragment(): CompositionFragment {
            return CompositionFragment().apply {
                val arguments = Bundle()
                arguments.putInt("actionbarid", Tab.FEATURED.id)
                setArguments(arguments)
            }
        }

        /**
         * Music carries a fixed composition name, so it never depends on the appconfig list.
         */
        fun createMusicFragment(): CompositionFragment {
            return CompositionFragment().apply {
                val arguments = Bundle().apply {
                    putString("compositionname", "_music")
                    putInt("actionbarid", Tab.MUSIC.id)
                }
                setArguments(arguments)
            }
        }

        fun createPodcastsFragment(): CompositionFragment {
            return CompositionFragment().apply {
                val arguments = Bundle()
                arguments.putInt("actionbarid", Tab.PODCASTS.id)
                setArguments(arguments)
            }
        }

        /**
         * No action bar id is written, so the featured, music and podcasts checks compare against
         * 0; the book list name is stored only when given.
         */
        fun createCategoryFragment(categoryTitle: String, categoryCompositionName: String, bookListNameForSearch: String?): CompositionFragment {
            val fragment = CompositionFragment()
            val arguments = Bundle()
            arguments.putString("category", categoryTitle)
            arguments.putString("compositionname", categoryCompositionName)

            bookListNameForSearch?.let {
                arguments.putString("booklistname", bookListNameForSearch)
            }

            fragment.arguments = arguments

            return fragment
        }
    }
}
