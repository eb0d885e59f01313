/*
 * Shows a search screen that turns typed queries into a list of library items. Text changes,
 * submits and library updates all push the trimmed query into one subject, and a debounced Rx
 * chain asks the search results provider and sends each result to the list, the initial background
 * or an error toast. Arguments set by the companion factories choose the title, the category and
 * the media kinds searched. The binding and search view exist only between onCreateView and
 * onDestroyView, so UI updates check the binding first and the subscription is cleared with the
 * view.
 */
package fi.selbenix.booklibraryui.fragments

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentSearchBinding
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.search.SearchResultsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Fragment for search-specific interface
 */
class SearchFragment : ActionBarUpdatingFragment() {
    /**
     * Stored in arguments by ordinal, so the order of these constants decides what a saved integer
     * decodes to.
     */
    enum class SearchMediaKind {
        ALL,
        BOOKS,
        MUSIC,
        PODCASTS
    }

    private val resultsProvider: ProviderSingleWrapper<SearchResultsProvider> = Provider.searchResultsProvider
    /**
     * A PublishSubject has no replay, so queries pushed before setupSearchObservable subscribes
     * reach no subscriber.
     */
    private val searchTextSubject: PublishSubject<String> = PublishSubject.create()
    private var helper: BookListFragmentHelper? = null
    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private var binding: BooklibraryuiFragmentSearchBinding? = null
    private var searchView: SearchView? = null
    private var showKeyboardOnResume: Boolean = false
    /**
     * Starts as InvalidQuery so a fresh view shows the background; later compared with new results
     * to skip redrawing an identical Success.
     */
    private var latestResult: SearchResultsProvider.Result = SearchResultsProvider.Result.InvalidQuery

    private val title get() = arguments?.getString(KEY_TITLE, null)
    /**
     * Bundles from categorySearchFragment lack KEY_SEARCH_KIND, so getInt returns 0, which is the
     * ordinal of ALL; fragments with no arguments fall back to ALL through the elvis.
     */
    private val searchMediaKind get() = arguments?.let { SearchMediaKind.values()[it.getInt(KEY_SEARCH_KIND)] }
        ?: SearchMediaKind.ALL
    private val categoryName get() = arguments?.getString(KEY_CATEGORY_NAME)
    private val onlyBooksAndAudiobooksInBookSearch
        get() = resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)

    /**
     * Read and reset once in onResume, so the keyboard opens on the next resume only.
     */
    internal fun setShowKeyboardOnResume() {
        showKeyboardOnResume = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a context the early return leaves helper null and skips the library check below;
        // later helper calls are null-safe.
        helper = BookListFragmentHelper(context ?: return, BookCoverOverlayProvider.Type.SEARCH_LIST_ITEM)
        // Runs a search at once if a library is already loaded; at this point searchView is still
        // null, so the query sent is empty.
        Provider.bookLibrary.get()?.let { onBookLibraryUpdated(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return BooklibraryuiFragmentSearchBinding.inflate(inflater, container, false).apply {
            helper?.setupView(
                booklibraryBookListView.root,
                fragmentSearchBookType.root,
                listOf(Filter.ALL)
            )
            searchView = configureSearchView(fragmentSearchSearchView)
            setupSearchObservable()
            // A view rebuilt while the last result is InvalidQuery shows the initial background
            // instead of an empty list.
            if (latestResult is SearchResultsProvider.Result.InvalidQuery) {
                showBackgroundView()
            }
            binding = this
        }.root
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        performSearch()
    }

    override fun onResume() {
        super.onResume()
        if (showKeyboardOnResume) {
            // Setting iconified to true and then false expands the search field and gives it
            // focus, which brings up the keyboard.
            searchView?.isIconified = true
            searchView?.isIconified = false
            showKeyboardOnResume = false
        }
    }

    /**
     * Untitled top-level fragments use the navigation search id; titled ones show their title
     * instead.
     */
    override val actionBarId: Int? get() = if (title == null) R.id.booklibraryui_navigation_search else null

    override val actionBarTitle: String? get() = title

    override val isActionBarHidden: Boolean get() = resources.getBoolean(R.bool.booklibraryui_hide_search_top_bar)

    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    override fun onDestroyView() {
        // clear rather than dispose keeps the bag usable, so the next onCreateView can add a fresh
        // subscription; onDestroy disposes it for good.
        disposeBag.clear()
        helper?.onDestroy()
        searchView = null
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposeBag.dispose()
        searchView?.clearFocus()
        super.onDestroy()
    }

    private fun configureSearchView(searchView: SearchView): SearchView {
        customizeSearchView(searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                performSearch()
                // Clearing focus hides the keyboard after submit; both callbacks return true to
                // mark the event as handled.
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Fires on every keystroke; the debounce in setupSearchObservable collapses bursts
                // into one search.
                performSearch()
                return true
            }
        })
        return searchView
    }

    @SuppressLint("RestrictedApi")
    private fun customizeSearchView(searchView: SearchView) {
        // Looks up the text field through an appcompat internal id, hence the RestrictedApi
        // suppression, and uses the default typeface when no search font is set.
        searchView.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text).typeface =
            FontProvider.searchViewFont ?: Typeface.DEFAULT
    }

    private fun performSearch() {
        // A missing view or query yields an empty string, and whitespace is trimmed, so "  cat "
        // searches "cat".
        searchTextSubject.onNext(searchView?.query?.toString()?.trim() ?: "")
    }

    private fun setupSearchObservable() {
        val searchMediaKind = searchMediaKind
        // For example, MUSIC searches albums and playlists only, while ALL covers all four kinds.
        val mediaKindFilters = when (searchMediaKind) {
            SearchMediaKind.ALL -> listOf(MediaKind.BOOK, MediaKind.ALBUM, MediaKind.PLAYLIST, MediaKind.PODCAST)
            SearchMediaKind.BOOKS -> listOf(MediaKind.BOOK)
            SearchMediaKind.MUSIC -> listOf(MediaKind.ALBUM, MediaKind.PLAYLIST)
            SearchMediaKind.PODCASTS -> listOf(MediaKind.PODCAST)
        }
        val isBookSearch = this.searchMediaKind == SearchMediaKind.BOOKS
        // Only a query left unchanged for 500 ms is searched; switchMap drops the pending search
        // of an older query when a newer one arrives, and after doOnError reports a failure, retry
        // resubscribes to the subject so later queries still run.
        val disposable: Disposable = searchTextSubject
            .debounce(500, TimeUnit.MILLISECONDS, UiScheduler.scheduler)
            .switchMap { query ->
                if (query.isNotBlank()) {
                    RichieErrorReporting.addBreadcrumb("Search query: $query")
                    RichieErrorReporting.addBreadcrumb("Search kind filters: $mediaKindFilters")
                }
                // The provider is itself delivered as a Single, so the search Single is flattened
                // onto it and turned into an Observable for switchMap.
                resultsProvider.single.flatMap {
                    it.search(
                        query,
                        mediaKindFilters,
                        categoryName
                    )
                }.toObservable()
            }
            .doOnError { handleError(it) }
            .retry()
            .subscribeBy(
                onError = { handleError(it) },
                onNext = {
                    when (it) {
                        is SearchResultsProvider.Result.Success -> {
                            // An equal Success, such as a library update repeating the same query,
                            // is not redrawn; latestResult is still reassigned below.
                            if (it != latestResult) {
                                // The resource flag drops podcast items only when this fragment
                                // was created for BOOKS.
                                if (isBookSearch && onlyBooksAndAudiobooksInBookSearch) {
                                    displaySearchResults(it.results.filter { result -> !result.isPodcast })
                                } else {
                                    displaySearchResults(it.results)
                                }
                            }
                        }

                        is SearchResultsProvider.Result.InvalidQuery -> {
                            showBackgroundView()
                        }

                        is SearchResultsProvider.Result.Error -> {
                            handleError(it.error)
                        }
                    }
                    latestResult = it
                }
            )
        disposeBag.add(disposable)
    }

    private fun displaySearchResults(results: List<Metadata>) {
        // Returns quietly when the view is gone, for example when a result arrives after
        // onDestroyView.
        val binding = binding ?: return
        val bookListView = binding.booklibraryBookListView.root ?: return
        val noResultsView = binding.booklibraryuiSearchNoResults ?: return
        val initialBackground =
            binding.booklibrarySearchInitialBackground.root ?: return
        // Resets the scroll so a new result set starts at its first item.
        bookListView.scrollToPosition(0)
        if (results.isNotEmpty()) {
            bookListView.visibility = View.VISIBLE
            noResultsView.visibility = View.GONE
        } else {
            bookListView.visibility = View.GONE
            noResultsView.visibility = View.VISIBLE
        }
        // The initial background hides once any result, even an empty one, has been shown.
        initialBackground.visibility = View.GONE
        helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(results))
    }

    private fun showBackgroundView() {
        // Does nothing without a view; onCreateView calls this again once the binding exists.
        val searchBinding = binding ?: return
        with(searchBinding) {
            booklibraryBookListView.root.visibility = View.GONE
            booklibraryuiSearchNoResults.visibility = View.GONE
            booklibrarySearchInitialBackground.root.visibility = View.VISIBLE
        }
    }

    private fun handleError(error: Throwable) {
        Log.error(error)
        // The error is always logged, but the toast appears only while the fragment has a context.
        val context = context ?: return
        // DownloadError and IOException get the network message; every other error gets the
        // generic search message.
        Toast.makeText(
            context,
            if (error is DownloadError || error is IOException) R.string.audiobooksNetworkError else R.string.booklibraryui_search_error,
            Toast.LENGTH_LONG
        ).show()
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_CATEGORY_NAME = "categoryname"
        private const val KEY_SEARCH_KIND = "searchkind"

        /**
         * No arguments: the title is null, so the navigation action bar id is used and the search
         * covers all kinds.
         */
        fun topLevelFragment(): SearchFragment =
            SearchFragment()

        /**
         * Sets title and category but no kind, so the search covers all kinds within that
         * category.
         */
        fun categorySearchFragment(
            title: String,
            categoryName: String
        ) = SearchFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_CATEGORY_NAME, categoryName)
            }
        }

        /**
         * Stores the kind as its ordinal, which searchMediaKind reads back by index.
         */
        fun kindSpecificSearchFragment(
            title: String,
            kind: SearchMediaKind
        ) = SearchFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_TITLE, title)
                putInt(KEY_SEARCH_KIND, kind.ordinal)
            }
        }
    }
}
