/*
 * Shows the signed-in user's bookmarks in a grid whose first row is a full-width header, and lets
 * the user select and delete them. Bookmarks come from the BookmarksProvider fetched in onCreate:
 * onCreateView shows the provider's cached lastBookmarks, and loadBookmarks asks it for a fresh
 * list. A DeleteItemsToolbar drives delete mode through the Listener callbacks. In that mode,
 * clicks toggle positions in selectedPositions, which the adapter reads back through isSelected;
 * outside it, clicks go to the hosting IssueCallbacks. onCreate must run before onCreateView,
 * because loadBookmarks reads userProfile.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

class BookmarksFragment : Fragment(), DeleteItemsToolbar.Listener, BookmarksAdapter.SelectionDelegate,
    ScrollableFragment {
    companion object {
        @JvmStatic
        fun newInstance(): BookmarksFragment {
            return BookmarksFragment().apply { arguments = Bundle() }
        }
    }

    private lateinit var gridView: RecyclerView
    private lateinit var layoutManager: DynamicColumnsGridLayoutManager
    private lateinit var bookmarksAdapter: BookmarksAdapter
    private lateinit var deleteItemsToolbar: DeleteItemsToolbar
    private lateinit var emptyText: TextView

    /**
     * The list most recently shown; positions in selectedPositions index into it when deleting.
     */
    private var bookmarks: List<Bookmark>? = null
    private var inDeleteMode = false
    /**
     * Grid positions from onBookmarkClicked. Cleared when delete mode starts or ends, and after
     * deletion requests are sent.
     */
    private var selectedPositions = HashSet<Int>()
    /**
     * Stays null if the holder had no provider; every use goes through ?., so loading and removing
     * then do nothing.
     */
    private var bookmarksProvider: BookmarksProvider? = null

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private lateinit var userProfile: UserProfile
    private lateinit var issueCallback: IssueCallbacks

    // SelectionDelegate overrides

    override fun isSelected(position: Int): Boolean = selectedPositions.contains(position)

    // Fragment overrides

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? IssueCallbacks)?.let { issueCallback = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = BookmarksProviderHolder.bookmarksProvider()
        if (provider != null) {
            bookmarksProvider = provider
        } else {
            Log.error("BookmarksFragment instantiated without a configured bookmarks provider instance")
        }

        // Fails onCreate with IllegalStateException rather than leaving userProfile unset for
        // loadBookmarks.
        userProfile = UserProfile.newInstance(requireContext())
            ?: error("UserProfile returned null")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(com.timesunion.newsapp.R.layout.m_fragment_bookmarks, container, false)
        if (view != null) {
            // Initialize grid
            val groupHeaderView = inflater.inflate(com.timesunion.newsapp.R.layout.m_recycler_grid_group_separator, container, false)
            val groupHeaderTextView = groupHeaderView.requireViewById<TextView>(com.timesunion.newsapp.R.id.m_group_separator_text)
            groupHeaderTextView.text = localeContext.getString(com.timesunion.newsapp.R.string.ui_tab_title_bookmarks)
            val context = context!!
            // The adapter gets the header view, the click handler and this fragment as its
            // SelectionDelegate.
            bookmarksAdapter = BookmarksAdapter(context, groupHeaderView, ::onBookmarkClicked, this)
            gridView = view.requireViewById<RecyclerView>(com.timesunion.newsapp.R.id.m_grid).apply {
                addItemDecoration(SingleProductGridMarginDecoration(context))
                adapter = bookmarksAdapter
            }

            emptyText = view.requireViewById<TextView>(android.R.id.empty).apply {
                text = localeContext.getString(com.timesunion.newsapp.R.string.ui_bookmarks_empty_msg)
            }

            // Dynamic amount of columns
            layoutManager = DynamicColumnsGridLayoutManager(context).apply {
                // Caps column width at 200dp, converted to pixels for the device's density.
                maxColumnWidth = Helpers.convertDpToPixels(context, 200f).toInt()
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Position 0 is the group header and takes the full span count, so with 3
                        // columns the header fills one row and each bookmark takes 1 span.
                        // layoutManager is read when the lookup runs, after the assignment above.
                        if (position == 0) {
                            return layoutManager.spanCount
                        } else {
                            return 1
                        }
                    }
                }
            }
            gridView.layoutManager = layoutManager

            // The provider may deliver the load result before or after the next lines, so the
            // cached lastBookmarks fill the grid and empty message in the meantime.
            loadBookmarks()

            bookmarks = bookmarksProvider?.lastBookmarks
            bookmarksAdapter.setBookmarks(bookmarks)
            updateNoBookmarksMessage(bookmarks)

            val toolbarStub = view.findViewById<View>(com.timesunion.newsapp.R.id.m_delete_items_toolbar)
            val inactiveStub = view.findViewById<View>(com.timesunion.newsapp.R.id.m_toolbar_delete_items_edit_inactive)
            val activeStub = view.findViewById<View>(com.timesunion.newsapp.R.id.m_toolbar_delete_items_edit_active)
            deleteItemsToolbar = DeleteItemsToolbar(
                    toolbarStub,
                    inactiveStub,
                    activeStub,
                    localeContext.getString(com.timesunion.newsapp.R.string.ui_delete_bookmarks),
                    this)
            // Select-all stays off, matching the empty onSelectButton.
            deleteItemsToolbar.setSelectAllEnabled(false)
        }
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Reload bookmarks when the fragment becomes visible
        if (isVisibleToUser && isResumed) {
            loadBookmarks()
        }
    }

    // DeleteItemsToolbar.Listener implementation

    override fun onItemDeletionModeActivated() {
        inDeleteMode = true
        // A new delete session starts with nothing selected.
        selectedPositions.clear()
    }

    override fun onDeleteButton() { deleteSelectedItems() }

    override fun onSelectButton() {}

    override fun onDone() {
        inDeleteMode = false
        // Leaving delete mode drops the selection, then redraws so no item shows as selected.
        selectedPositions.clear()

        updateViews()
    }

    // ScrollableFragment overrides

    override fun resetScroll() { UIUtils.scrollRecyclerViewToTop(gridView) }

    override fun viewContainsItems(): Boolean = bookmarksAdapter.itemCount > 0

    // Internal functionality

    private fun deleteSelectedItems() {
        // With no list loaded nothing happens, and the selection is kept.
        bookmarks?.run {
            for (position in selectedPositions) {
                // One removal request is sent per selected position, each with its own callback.
                val bookmark = get(position)
                bookmarksProvider?.removeBookmark(bookmark.pageNumber, bookmark.issueUuid,
                        object : BookmarksGateway.BookmarksGatewayCallback {
                    override fun onRequestFinished(success: Boolean) {
                        if (success) {
                            // Runs once per successful removal, so deleting three bookmarks can
                            // reload three times.
                            loadBookmarks()
                            updateViews()
                        }
                        else {
                            // The selection is already cleared by now, so the user must select the
                            // failed item again.
                            Toast.makeText(context, resources.getString(fi.selbenix.editions.R.string.ui_error_removing_bookmark),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }

            // Cleared as soon as the requests are sent, so the toolbar update below sees an empty
            // selection.
            selectedPositions.clear()

            // Show the provider's last known bookmarks right away; the callback reloads when a removal finishes.
            bookmarksAdapter.setBookmarks(bookmarksProvider?.lastBookmarks)
            updateViews()
        }
    }

    private fun loadBookmarks() {
        if (userProfile.isAuthenticated) {
            // The result replaces both the field and the adapter data, keeping later deletions
            // indexed against what is shown.
            bookmarksProvider?.load { result ->
                bookmarks = result
                bookmarksAdapter.setBookmarks(result)
                updateNoBookmarksMessage(bookmarks)
            }
        }
        else {
            // When the user is not authenticated, the grid is emptied and the empty message shown
            // without asking the provider.
            bookmarks = null
            bookmarksAdapter.setBookmarks(null)
            emptyText.visibility = View.VISIBLE
        }
    }

    private fun onBookmarkClicked(bookmark: Bookmark, position: Int) {
        if (inDeleteMode) {
            // Toggles the position: clicking a selected item deselects it.
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position)
            } else {
                selectedPositions.add(position)
            }
            updateViews()
        } else {
            // Outside delete mode, the host opens the bookmark's issue at its page number.
            issueCallback.onBookmarkSelected(bookmark.issueUuid, bookmark.pageNumber)
        }
    }

    private fun updateNoBookmarksMessage(bookmarks: List<Bookmark>?) {
        // Both null and an empty list show the message.
        if (bookmarks.isNullOrEmpty()) {
            emptyText.visibility = View.VISIBLE
        } else {
            emptyText.visibility = View.GONE
        }
    }

    private fun updateViews() {
        // The toolbar is told whether any item is selected, e.g. false after the last one is
        // deselected. Rebinding every item updates the selection highlights.
        deleteItemsToolbar.update(!selectedPositions.isEmpty())
        bookmarksAdapter.notifyDataSetChanged()
    }
}
