/*
 * Shows the user's library as a filtered book list, with an edit mode for deleting selected items.
 * Library snapshots are run through the filter controller together with the playlist store. The
 * per-filter results go to BookListFragmentHelper, which owns the list view, the filter selector
 * and the selection. The helper calls back into this class as its delete delegate on entering or
 * leaving delete mode, on selection changes and on deletion; deleted items are split into
 * reading-list removals and playlist deletions. The chosen filter is kept in lastKnownFilter
 * across view recreation and in the saved bundle across process recreation, and every subscription
 * lives in disposeBag.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.updateViewsWithViewState
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentLibraryBinding
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

/**
 * The fragment registers itself as the helper's delete delegate only when the edit-mode boolean
 * resource is true; otherwise the delete callbacks below are never wired.
 */
public class LibraryFragment : ActionBarUpdatingFragment(), BookListFragmentHelper.DeleteDelegate {

    private val readingListController = Provider.readingListController
    private val filterController = Provider.libraryFilterController
    private val playlistStore = Provider.playlistStore
    private val bookLibraryController = Provider.bookLibraryController

    /**
     * Non-null only between onCreateView and onDestroyView; every method that touches views
     * returns early or no-ops while it is null.
     */
    private var binding: BooklibraryuiFragmentLibraryBinding? = null
    private var deleteButtonContainer: View? = null
    private var helper: BookListFragmentHelper? = null
    /**
     * Passed to the helper as booktypeFilterSelectorId; it is restored from the saved bundle so a
     * recreated fragment reuses the same id, otherwise a new random UUID is made.
     */
    private var filterUuid: UUID? = null
    /**
     * Last library received; onResume rebuilds the list from it.
     */
    private var library: BookLibrary? = null
    private var topBarDeleteButton: TextView? = null
    /**
     * Items of the ALL filter from the last successful update, null until the first success; used
     * to tell a first-load failure from a failed refresh, to detect emptiness and to map guids
     * back to items when deleting.
     */
    private var books: List<Metadata>? = null

    private val disposeBag = CompositeDisposable()

    /**
     * setViewState only stores a state while a binding exists, so onViewCreated reapplies the last
     * state shown to a view, LOADING at first.
     */
    private var viewState = ViewState.LOADING

    public override val actionBarId: Int = R.id.booklibraryui_navigation_library
    public override val actionBarTitle: String? = null
    public override val defaultViewModelCreationExtras: CreationExtras = CreationExtras.Empty

    /**
     * Filter captured in onDestroyView or read from the saved bundle; onStart hands it to the
     * helper and then clears it.
     */
    private var lastKnownFilter: Filter? = null

    private fun configureEditModeContainer(binding: BooklibraryuiFragmentLibraryBinding) {
        deleteButtonContainer = binding.booklibraryuiEditModeButtonContainer

        binding.booklibraryuiEditModeSelectAllButton.setOnClickListener {
            helper?.didPressSelectAllButton()
        }
        binding.booklibraryuiEditModeDeleteButton.setOnClickListener {
            onDidPressDeleteButton()
        }
    }

    /**
     * Stores the library first so onResume can refresh from it, then starts an asynchronous list
     * update.
     */
    public override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        library = bookLibrary
        updateBookList(bookLibrary)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a context the helper is never created, so every later helper?. call does
        // nothing.
        val context = context ?: return

        helper =
            BookListFragmentHelper(
                context = requireContext(),
                listType = BookCoverOverlayProvider.Type.LIBRARY_LIST_ITEM,
                deleteDelegate = if (enableEditMode()) this else null,
                selectionDidChangeListener = { checkIfListIsEmpty() },
            )
        // The serializable read is split by API level because the class-typed getSerializable
        // exists only from API 33.
        val bundle = savedInstanceState
        filterUuid =
            if (bundle != null && bundle.containsKey("filteruuid")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getSerializable("filteruuid", UUID::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    bundle.getSerializable("filteruuid") as? UUID
                }
            } else {
                UUID.randomUUID()
            }

        // A library already held by the Provider is loaded right away instead of waiting for an
        // update.
        Provider.bookLibrary?.get()?.let { onBookLibraryUpdated(it) }
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val viewBinding = BooklibraryuiFragmentLibraryBinding.inflate(inflater, container, false)
        val radioGroup = viewBinding.root.findViewById<RadioGroup>(R.id.fragmentLibraryBookType)
        val filterPickerViewContainer = viewBinding.root.findViewById<View>(R.id.booklibraryui_media_filter_picker_item)
        binding = viewBinding

        configureEditModeContainer(viewBinding)

        // Uses filterUuid from onCreate, so onCreate must run first; the fallback filter list
        // comes from getFilters.
        helper?.setupView(
            bookListView = viewBinding.booklibraryBookListView.bookListView,
            segmentedControl = radioGroup,
            segmentedFilterListView = filterPickerViewContainer,
            filters = getFilters(),
            booktypeFilterSelectorId = filterUuid,
        )

        viewBinding.booklibraryuiLibraryEmptyButton.setOnClickListener {
            readingListController.get {
                it.onEmptyListPlaceholderButtonClicked()
            }
        }

        return viewBinding.root
    }

    /**
     * Each guid is matched to the first item in books whose guids contain it, and unmatched guids
     * are dropped. Example: guids [a, b] that both belong to one SharedBookMetadata with guids [a,
     * b] yield audiobooksToDelete [a, b, a, b].
     */
    public override fun onDeleteItems(guids: List<Guid>) {
        Log.debug { "Count of items to delete: ${guids.size}" }

        val context = this.context ?: return

        val audiobooksToDelete = mutableListOf<Guid>()
        val playlistsToDelete = mutableListOf<Guid>()

        guids
            .mapNotNull { guid ->
                books?.firstOrNull { metadata -> guid in metadata.guids() }
            }
            .forEach { metadata ->
                when (metadata) {
                    is SharedBookMetadata,
                    is PodcastEpisode,
                    -> audiobooksToDelete.addAll(metadata.guids())
                    is PlaylistResponse -> playlistsToDelete.add(metadata.guid)
                }
            }

        // Called even when no audiobooks were selected, in which case the list is empty.
        readingListController.get {
            it.removeFromReadingList(audiobooksToDelete)
        }

        // With playlists involved, delete mode is left only after the combined deletion succeeds;
        // on error the spinner closes, a toast appears and delete mode stays on, so the selection
        // can be retried.
        if (playlistsToDelete.isNotEmpty()) {
            val playlistStore = playlistStore.get()?.value
            val spinner = ModalSpinner(context).apply { show() }

            // One pending deletion per playlist guid; the result is null when the store is not yet
            // available.
            val deletions = playlistsToDelete.map {
                playlistStore?.deletePlaylist(it)
            }
            Single.zip(deletions) {
                Log.debug { "Deletion completed" }
            }.subscribeBy(
                onError = {
                    Log.error(it)
                    spinner.dismiss()
                    Toast.makeText(context, R.string.booklibraryui_playlist_delete_failed, Toast.LENGTH_SHORT).show()
                },
                onSuccess = {
                    spinner.dismiss()
                    helper?.inDeleteMode = false
                },
            )
        } else {
            // With no playlists, delete mode ends at once, without waiting for the reading-list
            // removal.
            helper?.inDeleteMode = false
        }
    }

    /**
     * Also clears disposeBag and tears down the helper, as onDestroyView does, which covers a
     * fragment destroyed without its view cycle.
     */
    public override fun onDestroy() {
        disposeBag.clear()
        helper?.onDestroy()
        super.onDestroy()
    }

    public override fun onDestroyView() {
        // The filter must be read before the helper is torn down; onStart restores it when the
        // view is rebuilt.
        lastKnownFilter = helper?.currentFilter
        helper?.onDestroy()
        disposeBag.clear()
        binding = null
        deleteButtonContainer = null
        topBarDeleteButton = null
        super.onDestroyView()
    }

    /**
     * The top-bar button becomes a Done toggle, and the delete buttons are refreshed from the
     * helper's current selection before the container is shown.
     */
    public override fun onDidEnterDeleteMode() {
        Log.debug { "" }
        topBarDeleteButton?.text = getString(R.string.booklibraryui_done)
        updateEditModeButtons(helper?.selectedItemCount ?: 0)
        deleteButtonContainer?.visibility = View.VISIBLE
    }

    public override fun onDidExitDeleteMode() {
        Log.debug { "" }
        topBarDeleteButton?.text = getString(R.string.booklibraryui_edit)
        deleteButtonContainer?.visibility = View.GONE
    }

    public override fun onDidUpdateSelection(selectedItemCount: Int) {
        Log.debug { "selected item count: $selectedItemCount" }
        updateEditModeButtons(selectedItemCount)
    }

    /**
     * Refreshes on every resume so changes made elsewhere appear; nothing happens before the first
     * library arrives.
     */
    public override fun onResume() {
        super.onResume()

        library?.let {
            updateBookList(it)
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        filterUuid?.let {
            outState.putSerializable("filteruuid", it)
        }
        // Stored as the enum ordinal and read back through Filter.values() in onViewCreated, so
        // the entries' order must stay stable between saving and restoring.
        helper?.currentFilter?.let {
            outState.putInt("filter", it.ordinal)
        }
        super.onSaveInstanceState(outState)
    }

    public override fun onStart() {
        super.onStart()

        // onViewCreated runs before onStart, so a filter restored from the saved bundle is applied
        // here; null is passed when none was captured.
        helper?.setFilter(lastKnownFilter)
        lastKnownFilter = null
    }

    @Suppress("PrivateResource")
    public override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        setViewState(viewState)

        // Retry reloads from the Provider's current library rather than the stored one.
        binding?.booklibraryuiLibraryLoadingError?.booklibraryuiLoadingErrorOverlayRetryButton?.apply {
            setOnClickListener {
                Provider.bookLibrary?.get()?.let {
                    updateBookList(it)
                }
            }
        }

        topBarDeleteButton = view.findViewById<TextView>(R.id.booklibraryui_action_bar_delete_mode_button)?.apply {
            setOnClickListener {
                // Toggles delete mode; the helper answers through onDidEnterDeleteMode and
                // onDidExitDeleteMode.
                helper?.run { inDeleteMode = !inDeleteMode }
            }
        }

        // Playlist changes trigger a full list rebuild; the subscription sits in disposeBag and
        // ends with the view.
        playlistStore.get { marshalledPlaylistStore ->
            marshalledPlaylistStore.value?.didUpdate
                ?.subscribeBy {
                    Provider.bookLibrary?.get()?.let(::updateBookList)
                }
                ?.disposeIn(disposeBag)
        }

        savedInstanceState?.let { savedInstance ->
            if (savedInstance.containsKey("filter")) {
                lastKnownFilter = Filter.values()[savedInstance.getInt("filter")]
            }
        }
    }

    /**
     * The placeholder shows only when the ALL list is empty and the current filter is not
     * DOWNLOADED with items. Example: books empty, DOWNLOADED selected with 2 items, so the list
     * stays visible.
     */
    private fun checkIfListIsEmpty() {
        val binding = binding ?: return
        val currentFilter = helper?.currentFilter

        val hasAllContent = !books.isNullOrEmpty()
        val hasDownloadedContent = if (currentFilter == Filter.DOWNLOADED) {
            !helper?.listForFilter(Filter.DOWNLOADED).isNullOrEmpty()
        } else {
            false
        }

        if (!hasAllContent && !hasDownloadedContent) {
            binding.booklibraryBookListView.bookListView.visibility = View.INVISIBLE

            readingListController.get { controller ->
                val placeholder = controller.emptyListPlaceholder()
                // A null placeholder leaves a blank screen; a placeholder without a button title
                // hides the button but keeps its space.
                if (placeholder != null) {
                    binding.booklibraryuiLibraryEmptyContainer.visibility = View.VISIBLE
                    binding.booklibraryuiLibraryEmptyDescription.text = placeholder.description
                    placeholder.buttonTitle?.let {
                        binding.booklibraryuiLibraryEmptyButton.visibility = View.VISIBLE
                        binding.booklibraryuiLibraryEmptyButton.text = it
                    } ?: run {
                        binding.booklibraryuiLibraryEmptyButton.visibility = View.INVISIBLE
                    }
                } else {
                    binding.booklibraryuiLibraryEmptyContainer.visibility = View.INVISIBLE
                }
            }
        } else {
            binding.booklibraryBookListView.bookListView.visibility = View.VISIBLE
            binding.booklibraryuiLibraryEmptyContainer.visibility = View.INVISIBLE
        }
    }

    /**
     * Used when the library controller or its UI configuration is not available yet.
     */
    private fun getFilters(): List<Filter> {
        return bookLibraryController.get()
            ?.uiConfiguration
            ?.libraryFilters
            ?: listOf(Filter.ALL, Filter.AUDIOBOOKS, Filter.DOWNLOADED)
    }

    /**
     * Reads the selection count when the dialog is built; confirming runs the helper's delete
     * action, and cancelling only closes the dialog.
     */
    private fun onDidPressDeleteButton() {
        val helper = helper ?: return
        val context = this.activity ?: return
        val selectedItemCount = helper.selectedItemCount
        AlertDialog.Builder(context).run {
            setTitle(context.getString(R.string.booklibraryui_delete_books_alert_title))
            setMessage(context.resources.getQuantityString(R.plurals.booklibraryui_delete_books_alert_message, selectedItemCount, selectedItemCount))
            setPositiveButton(context.getString(R.string.booklibraryui_delete_books_alert_delete)) { _, _ ->
                helper.didPressDeleteButton()
            }
            setNegativeButton(context.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _, _ ->
            }
            create()
        }.show()
    }

    private fun setViewState(viewState: ViewState) {
        // Returns before storing the state when no view exists, so viewState always matches what
        // the views last showed.
        val binding = binding ?: return

        this.viewState = viewState

        updateViewsWithViewState(
            viewState,
            binding.booklibraryuiLibraryContent,
            binding.booklibraryuiLibraryLoading.root,
            binding.booklibraryuiLibraryLoadingError.root,
        )
    }

    /**
     * LOADING appears only while there is no content, so refreshes do not blank an existing list.
     * Both singles are zipped, and the Single returned by apply is flattened into a list of filter
     * and item-list pairs. An error shows ERROR only if books is null, so a failed first load that
     * left books empty stays on LOADING. Success hands all pairs to the helper and keeps the ALL
     * list as books.
     */
    private fun updateBookList(library: BookLibrary) {
        if (books.isNullOrEmpty()) {
            setViewState(ViewState.LOADING)
        }
        Single
            .zip(filterController.single, playlistStore.single) { filterController, playlistStore ->
                filterController.apply(getFilters(), library, playlistStore.value)
            }
            .flatMap { it }
            .subscribeBy(
                onError = { error ->
                    Log.warn(error)
                    if (books == null) {
                        setViewState(ViewState.ERROR)
                    }
                },
                onSuccess = { result ->
                    setViewState(ViewState.CONTENT)
                    helper?.onBookListShouldUpdate(result)

                    // books of the "all" filter
                    books = result.firstOrNull { it.first == Filter.ALL }?.second

                    checkIfListIsEmpty()
                },
            )
            .disposeIn(disposeBag)
    }

    /**
     * The label is pluralised by count, and the button is disabled at zero, so nothing can be
     * deleted without a selection.
     */
    private fun updateEditModeButtons(selectedItemCount: Int) {
        binding?.booklibraryuiEditModeDeleteButton?.text =
            resources.getQuantityString(R.plurals.booklibraryui_delete_books, selectedItemCount, selectedItemCount)
        binding?.booklibraryuiEditModeDeleteButton?.isEnabled = selectedItemCount > 0
    }

    /**
     * Read once in onCreate, so the resource decides delete support for the fragment's whole
     * lifetime.
     */
    private fun enableEditMode(): Boolean {
        return resources.getBoolean(R.bool.booklibraryui_library_edit_mode_enabled)
    }
}
