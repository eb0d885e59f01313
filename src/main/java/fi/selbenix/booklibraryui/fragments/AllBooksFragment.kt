/*
 * Shows the library's categories as a vertical list, optionally split into groups picked through a
 * segmented radio control, and opens a category screen or a search screen in the current library
 * tab. Category data comes from a shared provider. onCreate reads the cached value once, and
 * onCreateView subscribes to later changes. Both paths go through updateCategories, which picks
 * the group, shows or hides the control and refills the adapter. View-bound fields are created in
 * onCreateView and nulled in onDestroyView, where subscriptions are cleared; disposeBag is
 * disposed for good in onDestroy.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BooksInCategories
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.AllBooksCategoryListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.SegmentedControlController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentAllBooksBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSegmentedControlRadioButtonBinding
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable

class AllBooksFragment : ActionBarUpdatingFragment() {

    override val actionBarId: Int = R.id.booklibraryui_navigation_all_books
    override val actionBarTitle: String? = null

    private var binding: BooklibraryuiFragmentAllBooksBinding? = null
    private var listView: RecyclerView? = null
    private var listViewAdapter: AllBooksCategoryListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private val bookLibraryCategories: ProviderSingleWrapper<BookLibraryCategories> =
        Provider.bookLibraryCategories

    private val categoryListIconProvider: CategoryListIconProvider?
        get() = Provider.categoryListIconProvider

    /**
     * Read from resources on each access; when true, search is limited to the books kind.
     */
    private val hideMusic: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)

    private val showSearchButton: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_all_books_list_is_search)
    private var categories: BooksInCategories? = null
    /**
     * A blank value makes updateCategories fall back to the first group.
     */
    private var selectedGroup: String = ""
    private var segmentedControlController: SegmentedControlController? = null

    private val disposeBag = CompositeDisposable()

    private fun onCategorySelected(category: String) {
        Log.debug { category }
        // Yields null before the first data arrives or when the category isn't in the selected
        // group, and then nothing opens.
        val categoryDescription = categories?.category(selectedGroup, category)
        if (categoryDescription != null) {
            val fragment = CompositionFragment.createCategoryFragment(
                category,
                categoryDescription.compositionName,
                categoryDescription.bookListName
            )
            openFragmentInCurrentBookLibraryTab(fragment)
        }
    }

    private fun onSearchButtonClicked() {
        val title = getString(R.string.booklibraryui_title_search)
        val searchFragment = searchFragment(title)
        openFragmentInCurrentBookLibraryTab(searchFragment)
    }

    private fun searchFragment(title: String): SearchFragment {
        return if (hideMusic) {
            SearchFragment.kindSpecificSearchFragment(
                title,
                SearchFragment.SearchMediaKind.BOOKS
            )
        } else {
            SearchFragment.kindSpecificSearchFragment(title, SearchFragment.SearchMediaKind.ALL)
        }
    }

    private fun updateCategories(categories: BooksInCategories) {
        this.categories = categories
        // Keeps the previous group only if it is non-blank, there are several groups and it still
        // exists. For example, with groups [A, B] and B selected it stays B; if the groups become
        // [C] it resets to C; with no groups it becomes blank.
        this.selectedGroup =
            if (this.selectedGroup.isBlank() || categories.groups.size == 1 || !categories.groups.contains(this.selectedGroup))
                categories.groups.firstOrNull() ?: ""
            else
                selectedGroup
        // The control only appears when there is a choice to make; one group or none hides it.
        when {
            categories.groups.size > 1 -> {
                binding?.booklibrarySegmentedControl?.root?.visibility = View.VISIBLE
                updateSegmentedControl(binding?.booklibrarySegmentedControl?.root, categories)
            }

            else -> {
                binding?.booklibrarySegmentedControl?.root?.visibility = View.GONE
            }
        }
        // False keeps the scroll position on data refreshes; only a user switching groups resets
        // it.
        updateCategoryList(false)
    }

    private fun updateCategoryList(resetScroll: Boolean) {
        // Does nothing until categories have been received.
        val categories = categories ?: return
        this.listViewAdapter?.setCategories(categories.categories(selectedGroup))
        if (resetScroll) {
            this.listViewManager?.scrollToPosition(0)
        }
    }

    private fun updateSegmentedControl(group: RadioGroup?, model: BooksInCategories) {
        if (group == null) return
        // Buttons are rebuilt on every data update, so old ones are removed first to avoid
        // duplicates.
        group.removeAllViews()
        var selected: RadioButton? = null
        val items = model.groups.map { item ->
            val button = BooklibraryuiSegmentedControlRadioButtonBinding.inflate(layoutInflater, group, false).root.apply {
                text = item
            }
            if (selectedGroup == item) {
                selected = button
            }
            group.addView(button)
            button
        }
        // Falls back to the first button when selectedGroup matches none. The caller only gets
        // here with more than one group, so items is never empty.
        segmentedControlController =
            SegmentedControlController(items, selectedButton = selected ?: items.first()) { button ->
                this.selectedGroup = button.text.toString()
                updateCategoryList(true)
            }
    }

    /**
     * No work here; this fragment reacts only to the category stream.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Try to get cached value immediately
        bookLibraryCategories.get {
            // A missing cached value becomes an empty model. Binding is still null in onCreate, so
            // only the data and the selection are stored; onCreateView applies them later.
            val booksInCategories = it.booksInCategories.value ?: BooksInCategories.empty()
            updateCategories(booksInCategories)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BooklibraryuiFragmentAllBooksBinding.inflate(inflater, container, false)
        this.binding = binding

        this.listViewManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        this.listViewAdapter = AllBooksCategoryListAdapter(
            LayoutInflater.from(context),
            categoryListIconProvider
        ) {
            onCategorySelected(it)
        }
        // Applies categories that may have arrived in onCreate before the view existed.
        this.listViewAdapter?.setCategories(categories?.categories(selectedGroup))

        binding.categoryListView.apply {
            setHasFixedSize(true)
            layoutManager = listViewManager
            adapter = listViewAdapter
        }.also {
            this.listView = it
        }

        // Subscribe changes
        bookLibraryCategories.single.toObservable()
            .flatMap { it.booksInCategories }
            .subscribeBy { updateCategories(it) }
            .disposeIn(disposeBag)

        // The subscription above lives in disposeBag and is cleared in onDestroyView, so each
        // recreated view holds exactly one.
        return binding.root
    }

    override fun onDestroy() {
        // Dispose ends the bag permanently, which is only right once the fragment itself is gone.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        listView = null
        listViewAdapter = null
        listViewManager = null
        binding = null
        segmentedControlController = null
        // Clear rather than dispose, because the view may be created again and onCreateView adds a
        // new subscription to this same bag.
        disposeBag.clear()
        super.onDestroyView()
    }

    /**
     * Hands view models created through the default factory an empty set of creation extras.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (showSearchButton) {
            // The button is set up only if the view contains it and it is an ImageButton;
            // otherwise the search entry is silently skipped.
            view.findViewById<View>(R.id.booklibraryui_action_bar_right_button)
                ?.let { it as? ImageButton }?.let { searchButton ->
                searchButton.setImageResource(R.drawable.booklibraryui_search_button)
                searchButton.visibility = View.VISIBLE
                searchButton.setOnClickListener {
                    onSearchButtonClicked()
                }
            }
        }

        // A color change rebinds every row. This subscription also sits in disposeBag, so it is
        // cleared together with the view.
        ColorProvider.colorsUpdated.subscribeBy {
            listViewAdapter?.notifyDataSetChanged()
        }.disposeIn(disposeBag)
    }
}
