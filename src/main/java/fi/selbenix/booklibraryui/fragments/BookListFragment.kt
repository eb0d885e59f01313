/*
 * Shows one book list taken from a named composition, with its title in the action bar and an
 * analytics event on open. createFragment packs the arguments, and onCreate reads them back,
 * builds the helper and fills it at once if the library is already loaded. After that, each
 * library update from the base class fetches the composition again from the local source and
 * pushes the filtered books to the helper. The helper sets up the views in onCreateView, reapplies
 * the filter in onStart and is torn down in onDestroyView.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookListBinding
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy

class BookListFragment : ActionBarUpdatingFragment() {

    companion object {

        private const val LIST_IDENTIFIER_KEY = "listidentifier"

        private const val TITLE_KEY = "title"

        private const val COMPOSITION_NAME_KEY = "compositionname"

        private const val PARENT_TITLE_KEY = "parenttitle"

        /**
         * Creates a [BookListFragment] with its arguments set.
         */
        fun createFragment(listIdentifier: String?, title: String?, compositionName: String? = null, parentTitle: String?): BookListFragment {
            val arguments = Bundle()
            arguments.putString(LIST_IDENTIFIER_KEY, listIdentifier)
            // The title falls back to the list identifier, so a "fiction" list with a null title
            // is titled "fiction".
            arguments.putString(TITLE_KEY, title ?: listIdentifier)
                arguments.putString(COMPOSITION_NAME_KEY, compositionName)
            arguments.putString(PARENT_TITLE_KEY, parentTitle)
            val fragment = BookListFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Stays null if onCreate had no context, and every call on it is then skipped.
     */
    private var helper: BookListFragmentHelper? = null
    private var listIdentifier: String? = null
    private var parentTitle: String? = null
    private var title: String? = null

    private val eventLogger = Provider.eventLogger
    private val compositionProvider = Provider.compositionProvider
    /**
     * Read from the arguments on each access instead of being stored in onCreate.
     */
    private val compositionName get() = arguments?.getString(COMPOSITION_NAME_KEY)

    override val actionBarTitle: String?
        get() = title

    override val actionBarId: Int?
        get() = null

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Without a composition name the list is never filled.
        val compositionName = compositionName ?: return
        // Errors are not handled
        compositionProvider.single
            .flatMap { provider -> provider.composition(compositionName, SourcePreference.LOCAL, false) }
            .subscribeBy { composition ->
                val books = composition.bookListBooks(listIdentifier) ?: emptyList()
                // A list missing from the composition gives an empty list, which clears the shown
                // books rather than leaving old ones.
                helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(books))
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves the helper, identifier and titles null and logs no event.
        val context = context ?: return

        listIdentifier = arguments?.getString(LIST_IDENTIFIER_KEY)

        title = arguments?.getString(TITLE_KEY)

        parentTitle = arguments?.getString(PARENT_TITLE_KEY)

        helper = BookListFragmentHelper(context, BookCoverOverlayProvider.Type.CATEGORY_LIST_ITEM)

        // Fills the list at once when the library is already loaded, instead of waiting for the
        // next update from the base class.
        Provider.bookLibrary.get()?.let(::onBookLibraryUpdated)

        eventLogger.get { eventLoggerOptional ->
            eventLoggerOptional.value?.let { eventLogger ->
                val event = Event.create("Did open book category")
                event.setAttribute("BookCategory", title)
                // Nulls are dropped, so a parent of "Fiction" and a title of "Crime" give
                // ["Fiction", "Crime"], and a missing parent gives ["Crime"].
                event.setAttribute("BookCategoryPath", listOf(parentTitle, title).filterNotNull())
                eventLogger.onEvent(event)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentLibraryBinding = BooklibraryuiFragmentBookListBinding.inflate(inflater, container, false)
        val bookListFilterBinding = fragmentLibraryBinding.fragmentLibraryBookType

        // The helper takes both the list view and the filter bar, which are inflated fresh for
        // each view creation.
        helper?.setupView(fragmentLibraryBinding.booklibraryBookListView.root, bookListFilterBinding.root, BookListFragmentHelper.bookListFilters)

        return fragmentLibraryBinding.root
    }

    override fun onDestroyView() {
        // The helper is torn down before the base class destroys the view.
        helper?.onDestroy()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Reapplies the filter on each start, including a return from the back stack.
        helper?.setFilter()
    }
}
