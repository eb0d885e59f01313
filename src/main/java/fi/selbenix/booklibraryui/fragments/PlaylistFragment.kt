/*
 * Shows one playlist and lets the user reorder, rename, remove and add tracks, delete or download
 * the playlist, and start playback from it. The fragment arguments hold a playlist guid, a
 * new-track guid or both, and playlist() resolves the current data from the edited copy, the
 * tentative copy or the store, in that order. updateViews turns that playlist, the providers, the
 * player, the download state and the local state into a PlaylistViewModel, and it rebinds the
 * buttons and the adapter only when the model differs from the last one. Editing copies the
 * playlist into editedPlaylist, and the adapter callbacks change only that copy. commitEdits sends
 * a create or an edit to the store and, on success, rewrites the arguments to the saved guid. Rx
 * subscriptions go into disposeBag, which is cleared in onDestroyView.
 */
package fi.selbenix.booklibraryui.fragments

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.PlaylistAdapter
import fi.selbenix.booklibraryui.adapters.PlaylistViewHolder
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentPlaylistBinding
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.playlists.DownloadStartResult
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadManager
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.playlists.PlaylistOpeningPolicy
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModel
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModelItem
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Acts as the adapter's listener for taps, drags and edits, and as a player event listener so that
 * playback changes refresh the list.
 */
class PlaylistFragment : ActionBarUpdatingFragment(), PlaylistAdapter.Listener, PlayerEventListener {

    private val playlistStore = Provider.playlistStore
    private val coverInfoProvider = Provider.coverInfoProvider
    private val appContentProvider = Provider.appContentProvider
    /**
     * Collects the subscriptions tied to the view. clear() in onDestroyView disposes them but
     * leaves the bag usable when the view is created again.
     */
    private val disposeBag = CompositeDisposable()

    private val bookLibrary = Provider.bookLibrary

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: BooklibraryuiFragmentPlaylistBinding? = null
    private var listView: RecyclerView? = null
    private var listAdapter: PlaylistAdapter? = null
    private var viewModel: PlaylistViewModel? = null
    /**
     * Local UI mode that is passed into every view model: None or Editing, each with a waiting
     * flag that drives the modal spinner. It is not reset in onDestroyView.
     */
    private var state: PlaylistViewModel.State = PlaylistViewModel.State.None(false)
    private var modalSpinner: ModalSpinner? = null

    /**
     * Working copy while editing. playlist() prefers it, and the reorder, delete and rename
     * callbacks change only this object. It is null outside editing.
     */
    private var editedPlaylist: PlaylistResponse? = null

    /**
     * Built in onCreate when a new-track guid was passed. It is cleared when edits are saved, and
     * on cancel unless the playlist is new.
     */
    private var tentativePlaylist: PlaylistResponse? = null

    /**
     * Created lazily by downloadManager() and disposed in onDestroyView, so each new view gets a
     * fresh one.
     */
    private var downloadManager: PlaylistDownloadManager? = null

    companion object {
        private const val KEY_PLAYLIST_GUID = "playlistguid"
        private const val KEY_NEW_TRACK_GUID = "newtrackguid"
        /**
         * Stores only the playlist guid, so the fragment re-reads the playlist from the store. A
         * track guid makes the screen open in edit mode with that track added at the front.
         */
        fun create(playlist: PlaylistResponse, newTrackGuid: Guid? = null): PlaylistFragment =
            PlaylistFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_PLAYLIST_GUID, playlist.guid)
                    if (newTrackGuid != null) {
                        putParcelable(KEY_NEW_TRACK_GUID, newTrackGuid)
                    }
                }
            }

        /**
         * Passes no playlist guid, so isNewPlaylist() is true and the screen opens an unsaved
         * playlist that holds only this track.
         */
        fun create(track: Guid): PlaylistFragment =
            PlaylistFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_NEW_TRACK_GUID, track)
                }
            }
    }

    /**
     * On TIRAMISU and later, the typed overload is used. Older versions read an untyped Parcelable
     * and cast it, so a value that is not a Guid yields null.
     */
    private fun getPlaylistGuid(): Guid? {
        if (arguments == null) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(KEY_PLAYLIST_GUID, Guid::class.java)
        } else {
            arguments?.getParcelable<Parcelable>(KEY_PLAYLIST_GUID) as? Guid
        }
    }

    private fun getNewTrackGuid(): Guid? {
        if (arguments == null) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(KEY_NEW_TRACK_GUID, Guid::class.java)
        } else {
            arguments?.getParcelable<Parcelable>(KEY_NEW_TRACK_GUID) as? Guid
        }
    }

    /**
     * Example: while editing a new playlist, editedPlaylist is set and the store is never
     * consulted. With no local copy and no playlist guid, the result is null.
     */
    private fun playlist(): PlaylistResponse? = editedPlaylist
        ?: tentativePlaylist
        ?: playlistStore.get()?.value?.playlist(getPlaylistGuid() ?: return null)

    /**
     * Builds the manager only once the store has a value and a playlist guid exists. Until then it
     * returns null and tries again on the next call. Its events refresh the views on a state
     * change and show a toast on an error.
     */
    private fun downloadManager(): PlaylistDownloadManager? {
        return if (downloadManager != null) {
            downloadManager
        } else {
            downloadManager = playlistStore.get()?.value?.let {
                // This return leaves downloadManager() itself, because let is inline.
                PlaylistDownloadManager(it, getPlaylistGuid() ?: return null)
            }?.apply {
                disposeBag.add(events.subscribeBy {
                    when (it) {
                        PlaylistDownloadManager.Event.DownloadStateChanged -> {
                            updateViews()
                        }
                        PlaylistDownloadManager.Event.DownloadError -> {
                            downloadErrorToast()
                        }
                    }
                })
            }
            return downloadManager
        }
    }

    /**
     * Becomes false after a successful commit, because the arguments are then rewritten to hold
     * only the playlist guid.
     */
    private fun isNewPlaylist(): Boolean = getPlaylistGuid() == null && getNewTrackGuid() != null

    /**
     * A blank name is replaced with the default title first. If the edited copy equals the stored
     * playlist, nothing is sent and the mode returns to None.
     */
    private fun commitEdits() {
        val ctx = view?.context ?: return
        val store = playlistStore.get()?.value ?: return
        editedPlaylist?.name?.let { title ->
            if (title.isBlank()) {
                val newtitle = getString(R.string.booklibraryui_default_playlist_title)
                editedPlaylist = editedPlaylist?.copy(name = newtitle)
            }
        }
        val tempPlaylist = editedPlaylist ?: return
        if (store.playlist(tempPlaylist.guid) == tempPlaylist) {
            state = PlaylistViewModel.State.None(false)
            return
        }
        // toggleEditing calls updateViews right after this, which shows the spinner.
        state = state.copyState(isWaiting = true)

        // A new playlist is created from its tracks and name. An existing one is edited and sends
        // its revision along.
        val edits = if (isNewPlaylist()) {
            store.createPlaylist(
                PlaylistEdit.new(tempPlaylist.tracks, tempPlaylist.name)
            )
        } else {
            store.editPlaylist(
                tempPlaylist.guid,
                PlaylistEdit.edit(
                    tempPlaylist.tracks,
                    tempPlaylist.name,
                    tempPlaylist.revision
                )
            )
        }
        // On error, errorToast puts the screen back into Editing with the edits kept, so the user
        // can retry.
        disposeBag.add(edits.subscribeBy(
            onError = { error ->
                Log.warn(error)
                ctx.errorToast()
            },
            onSuccess = { newPlaylistResponse ->
                Log.debug { "Playlist edited successfully" }
                editedPlaylist = null
                tentativePlaylist = null
                arguments = Bundle().apply {
                    // From here on, getPlaylistGuid() finds the saved playlist and playlist()
                    // reads it from the store, since both local copies are now null.
                    putParcelable(KEY_PLAYLIST_GUID, newPlaylistResponse.guid)
                    remove(KEY_NEW_TRACK_GUID)
                }
                state = PlaylistViewModel.State.None(false)
                updateViews()
            }))
    }

    /**
     * Shows the spinner while the delete runs. Both outcomes restore the previous state; success
     * pops the back stack and failure shows a toast.
     */
    private fun deletePlaylistAndClose() {
        val playlistStore = playlistStore.get()?.value ?: return
        val playlistGuid = getPlaylistGuid() ?: return
        view?.context?.let { ctx ->
            val previousState = state
            state = state.copyState(isWaiting = true)
            updateViews()
            disposeBag.add(playlistStore.deletePlaylist(playlistGuid).subscribeBy(
                onError = { error ->
                    Log.error(error)
                    state = previousState
                    updateViews()
                    Toast.makeText(
                        ctx,
                        R.string.booklibraryui_playlist_delete_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                },
                onSuccess = {
                    state = previousState
                    updateViews()
                    try {
                        // Exceptions from popping the back stack are logged instead of propagated.
                        CompatUtils.getCompatFragmentManager(this)?.popBackStack()
                    } catch (error: Throwable) {
                        Log.warn(error)
                    }
                }
            ))
        }
    }

    /**
     * The title is omitted when the action bar is drawn transparent over the list.
     */
    override val actionBarTitle: String? get() = if (getHasTransparentActionBar()) null else viewModel?.title

    override val actionBarId get() = R.id.booklibraryui_navigation_playlist

    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    /**
     * Allows only vertical drags and no swipes. Because long-press drag is disabled, a drag starts
     * only through onDidStartDrag.
     */
    private val itemTouchHelper = ItemTouchHelper(
        object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Rows that are not tracks return no movement flags and so can never move. This
                // depends on the adapter's view types matching the Type ordinals.
                return if (viewHolder.itemViewType != PlaylistViewModelItem.Type.TRACK.ordinal) {
                    0
                } else {
                    makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder))
                }
            }

            override fun isLongPressDragEnabled() = false

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = onRecyclerViewItemMoved(viewHolder, target, recyclerView)

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { /*no-op*/ }
        }
    )

    /**
     * Always dismisses the current spinner first, so at most one is shown. Without a context, no
     * new spinner is created.
     */
    private fun setSpinnerVisible(visible: Boolean) {
        modalSpinner?.dismiss()
        modalSpinner = null
        if (visible) {
            modalSpinner = context?.let { ModalSpinner(it).apply { show() } } ?: return
        }
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Example: stored tracks [a, b] with new track n give a tentative playlist of [n, a, b].
        // If the store has not loaded yet, the tentative copy stays null, and startEditing copies
        // whatever playlist() returns.
        getNewTrackGuid()?.let { newTrackGuid ->
            tentativePlaylist = if (isNewPlaylist()) {
                PlaylistResponse.new(listOf(newTrackGuid), "")
            } else {
                playlist()?.let { playlist -> playlist.copy(tracks = listOf(newTrackGuid) + playlist.tracks) }
            }
            startEditing()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BooklibraryuiFragmentPlaylistBinding.inflate(inflater, container, false)
        this.binding = binding
        listAdapter = PlaylistAdapter(inflater, this)
        listView = binding.booklibraryuiPlaylistRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = listAdapter
            itemTouchHelper.attachToRecyclerView(this)
        }
        // With a transparent bar, the list starts at the parent's top, under the bar. Otherwise it
        // starts below the bar.
        val params = listView?.layoutParams as? ConstraintLayout.LayoutParams
        if (getHasTransparentActionBar()) {
            params?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            binding.booklibraryCustomActionBar.root.setBackgroundColor(Color.TRANSPARENT)
        } else {
            params?.topToBottom = R.id.booklibrary_custom_action_bar
        }

        // The disposable goes into disposeBag, so this registration is cancelled on clear if the
        // library has not emitted by then.
        bookLibrary.single.subscribeBy { it.addAudiobookPlayerEventListener(this) }.disposeIn(disposeBag)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.root
            ?.findViewById<View>(R.id.booklibraryui_action_bar_playlist_edit_button)
            ?.setOnClickListener { toggleEditing() }
        // Every store update rebuilds the view model, and updateViews rebinds only if it changed.
        playlistStore.get()?.value?.didUpdate
            ?.subscribeBy { updateViews() }
            ?.let { disposeBag.add(it) }
        // A colour change rebinds all rows, because the view model itself is unchanged.
        ColorProvider.colorsUpdated.subscribeBy { listAdapter?.notifyDataSetChanged() }.disposeIn(disposeBag)
        updateViews()
    }

    override fun onDestroyView() {
        binding = null
        // This subscription is added to disposeBag just before disposeBag is cleared.
        bookLibrary.single.subscribeBy { it.removeAudiobookPlayerEventListener(this) }.disposeIn(disposeBag)
        modalSpinner?.dismiss()
        modalSpinner = null
        disposeBag.clear()
        // Setting this to null makes the next updateViews treat any model as new and rebind the
        // new view.
        viewModel = null

        listView = null
        listAdapter?.setListener(null)
        listAdapter = null
        downloadManager?.dispose()
        downloadManager = null
        super.onDestroyView()
    }

    private fun startEditing() {
        // Takes the current playlist, which is the tentative one when a track is being added.
        editedPlaylist = playlist()
        state = PlaylistViewModel.State.Editing(false)
    }

    /**
     * For a new playlist, cancelling closes the screen, since nothing has been saved to show.
     */
    private fun cancelEditing() {
        editedPlaylist = null
        if (!isNewPlaylist()) tentativePlaylist = null
        state = PlaylistViewModel.State.None(false)
        updateViews()
        if (isNewPlaylist()) {
            try {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            } catch (error: Throwable) {
                Log.warn(error)
            }
        }
    }

    private fun toggleEditing() {
        // Saving happens asynchronously. The spinner shows while commitEdits waits, and its
        // callbacks refresh the views again.
        when (state) {
            is PlaylistViewModel.State.None -> startEditing()
            is PlaylistViewModel.State.Editing -> commitEdits()
        }
        updateViews()
    }

    /**
     * Checks the login first. The player is passed in from playback callbacks; otherwise one is
     * looked up from the store.
     */
    private fun updateViews(player: AudiobookPlayer? = null) {
        closeViewIfNotLoggedIn()
        val oldViewModel = viewModel
        // Stops if a provider or the playlist is not available yet.
        val newViewModel = viewModel(player) ?: return
        when {
            newViewModel != oldViewModel -> {
                Log.debug { "View model changed, updating views" }
                // Without a view, the model is not stored, so the next call tries again.
                val root = view ?: return

                val editButton = root.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_edit_button)
                val cancelButton = root.findViewById<View>(R.id.booklibraryui_action_bar_playlist_cancel_button)
                val backButton = root.findViewById<View>(R.id.backButton)

                when (val state = newViewModel.state) {
                    is PlaylistViewModel.State.None -> {
                        editButton.text = getString(R.string.booklibraryui_edit)
                        editButton.isEnabled = true
                        cancelButton.visibility = View.GONE
                        cancelButton.setOnClickListener(null)
                        cancelButton.isEnabled = false
                        backButton.visibility = View.VISIBLE
                        backButton.isEnabled = true
                        setSpinnerVisible(state.isWaiting)
                        // viewModel still holds the previous model here, because it is assigned
                        // below. So the keyboard is hidden only on the change from Editing to
                        // None.
                        if(viewModel?.state is PlaylistViewModel.State.Editing) {
                            val imm = ContextCompat.getSystemService<InputMethodManager>(
                                root.context,
                                InputMethodManager::class.java
                            )
                            imm?.hideSoftInputFromWindow(root.windowToken, 0)
                        }
                    }
                    is PlaylistViewModel.State.Editing -> {
                        editButton.text = getString(R.string.booklibraryui_done)
                        editButton.isEnabled = true
                        editButton.visibility = View.VISIBLE
                        cancelButton.visibility = View.VISIBLE
                        cancelButton.setOnClickListener { cancelEditing() }
                        cancelButton.isEnabled = true
                        backButton.visibility = View.GONE
                        backButton.isEnabled = false
                        setSpinnerVisible(state.isWaiting)
                    }
                }

                viewModel = newViewModel
                // The adapter gets the same model that was just compared, so the next comparison
                // matches what is on screen.
                listAdapter?.setViewModel(newViewModel)
                listAdapter?.notifyDataSetChanged()
            }
            else -> Log.debug { "View model has not changed, not updating views" }
        }
    }

    /**
     * Returns null if either provider or the playlist is missing.
     */
    private fun viewModel(player: AudiobookPlayer? = null): PlaylistViewModel? {
        val appContentProvider = appContentProvider.get() ?: return null
        val coverInfoProvider = coverInfoProvider.get() ?: return null
        val playlist = playlist() ?: return null
        val actualPlayer = player
            ?: getPlaylistGuid()?.let { playlistStore.get()?.value?.existingPlayer(it) }
        // This call can create the download manager as a side effect.
        val downloadState = downloadManager()?.getDownloadState()
        return PlaylistViewModel.create(
            playlist,
            appContentProvider,
            coverInfoProvider,
            actualPlayer,
            downloadState,
            state
        )
    }

    /**
     * Resource flag that chooses the transparent layout. It is false without a context.
     */
    private fun getHasTransparentActionBar(): Boolean {
        return if (context == null) {
            false
        } else {
            context?.resources?.getBoolean(R.bool.booklibraryui_book_detail_view_transparent_action_bar)
                ?: false
        }
    }





//------------------------------RecyclerView Callbacks:---------------------------------------//

    override fun onDidStartDrag(viewHolder: PlaylistViewHolder) {
        // Called by the adapter, because long-press drag is turned off.
        itemTouchHelper.startDrag(viewHolder)
    }

    /**
     * Swaps the dragged tracks in the edited playlist.
     */
    private fun onRecyclerViewItemMoved(
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
        recyclerView: RecyclerView
    ): Boolean {
        // Position 0 is never a track, so a move onto or from it is refused. Rows that map to no
        // playlist index give -1 and are refused as well.
        val sourcePosition = source.adapterPosition
        val targetPosition = target.adapterPosition
        if (sourcePosition == 0 || targetPosition == 0) return false

        val viewModel = viewModel ?: return false
        // Moves are applied only while editing, when the working copy exists.
        val playlist = editedPlaylist ?: return false
        val sourceIndex = viewModel.playlistIndexForViewModelIndex(sourcePosition)
        val targetIndex = viewModel.playlistIndexForViewModelIndex(targetPosition)
        if( sourceIndex == -1 || targetIndex == -1) return false

        //reorder every time the adapter changes indexes
        val newTracks = playlist.tracks.toMutableList()
            .apply { this[sourceIndex] = playlist.tracks[targetIndex] }
            .apply { this[targetIndex] = playlist.tracks[sourceIndex] }
        // Example: tracks [a, b, c] with source index 2 and target index 1 give [a, c, b]. onMove
        // fires each time the dragged row passes another row, and each call swaps one pair.
        editedPlaylist = playlist.copy(tracks = newTracks)
        this.viewModel = viewModel()
        listAdapter?.setViewModel(this.viewModel)
        // Only a move is notified, not a full refresh, so the drag that is in progress keeps
        // going.
        recyclerView.adapter?.notifyItemMoved(sourcePosition, targetPosition)
        return true
    }

    /**
     * Invoked when a track is clicked.
     */
    override fun onDidClickCover(item: PlaylistViewModelItem) {
        val track = item as? PlaylistViewModelItem.Track ?: return
        // Starts playback at the tapped track's index.
        openPlaylist(Position(track.index, 0, 0.0))
    }

    override fun onDidClickListenButton(item: PlaylistViewModelItem) {
        openPlaylist()
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        updateViews(audiobookPlayer)
    }

    /**
     * Invoked when playlist playback is started from a button.
     * @param position When starting playback from a track, forward the position of said track so that the
     *     playlist starts from the correct place.
     */
    private fun openPlaylist(position: Position? = null) {
        // Without a playlist guid, as for a new unsaved playlist, nothing can be opened. Any
        // result other than Success shows the download error toast.
        val ctx = context ?: return
        val store = playlistStore.get()?.value ?: return
        val playlistGuid = getPlaylistGuid() ?: return
        state = state.copyState(isWaiting = true)
        updateViews()
        store.openPlaylist(ctx, playlistGuid, autoplay = true, autoplayPosition = position)
            .subscribeBy { actuallyOpeningPlaylist ->
                state = state.copyState(isWaiting = false)
                updateViews()
                if (actuallyOpeningPlaylist != PlaylistOpeningPolicy.Success) {
                    downloadErrorToast()
                }
            }
    }

    override fun onDidClickItem(item: PlaylistViewModelItem) {
        // Only track rows open details. The album metadata supplies the kind for the details
        // screen.
        val item = item as? PlaylistViewModelItem.Track ?: return

        val albumMetadata = appContentProvider.get()?.albumMetadata(item.albumGuid) ?: return
        openFragmentInCurrentBookLibraryTab(
            BookDetailsFragment.createTrackDetailsFragment(item.albumGuid, item.guid, albumMetadata.kind)
        )
    }

    override fun onDidClickDeletePlaylist() {
        val ctx = context ?: return
        // An unsaved playlist is simply closed; an existing one needs confirmation before it is
        // deleted.
        if (isNewPlaylist()) {
            try {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            } catch (error: Throwable) {
                Log.warn(error)
            }
        } else {
            AlertDialog.Builder(ctx)
                .setMessage(ctx.getString(R.string.booklibraryui_delete_playlist_alert_message))
                .setPositiveButton(ctx.getString(R.string.booklibraryui_delete_playlist_alert_delete)) { _, _ ->
                    deletePlaylistAndClose()
                }
                .setNegativeButton(ctx.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _, _ -> }
                .create()
                .show()
        }
    }

    override fun onDidClickDownloadPlaylist() {
        // Reads the field, not downloadManager(), so nothing happens until a view model build has
        // created the manager.
        val downloadManager = downloadManager ?: return
        val previousState = state
        state = state.copyState(isWaiting = true)
        updateViews()
        // The previous state is restored whatever the result is. Only a missing audiobook is
        // reported to the user.
        downloadManager.toggleDownload().subscribeBy {
            state = previousState
            updateViews()
            when (it) {
                DownloadStartResult.AudiobookNotFoundError -> {
                    Log.warn { "Audiobook not found" }
                    downloadErrorToast()
                }
                DownloadStartResult.Downloaded, DownloadStartResult.Started, DownloadStartResult.Stopped -> {
                    Log.debug { "$it" }
                }
            }
        }
    }

    /**
     * Works only while editing, because it needs editedPlaylist.
     */
    override fun onDidDeleteItem(item: PlaylistViewModelItem) {
        val oldViewModel = viewModel ?: return
        val oldPlaylist = editedPlaylist ?: return
        val index = oldViewModel.items.indexOf(item)
        if (index == -1) return
        when (item) {
            is PlaylistViewModelItem.Track -> {
                // List.minus removes only the first occurrence: [a, b, a] minus a gives [b, a].
                editedPlaylist = oldPlaylist.copy(
                    tracks = oldPlaylist.tracks.minus(item.guid)
                )
                viewModel = viewModel()
                listAdapter?.setViewModel(viewModel)
                listAdapter?.notifyItemRemoved(index)
                // The row that moves into the freed slot is rebound as well as the removal being
                // notified.
                listAdapter?.notifyItemChanged(index)
            }
            else -> return
        }
    }

    /**
     * The title is stored only while editing and only if it changed. The views are not refreshed,
     * since the text field already shows the new text.
     */
    override fun onDidEditTitle(title: String) {
        when (state) {
            is PlaylistViewModel.State.Editing -> editedPlaylist?.let { playlist ->
                if (playlist.name == title) return
                editedPlaylist = playlist.copy(name = title)
            }
            else -> return
        }
    }



//----------------------Util/Helper Functions------------------------------------------------//

    private fun closeViewIfNotLoggedIn() {
        // Runs at the start of every updateViews, so losing the token closes the screen on the
        // next refresh.
        if (!Provider.tokenProvider.hasToken) {
            try {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            } catch (error: Throwable) {
                Log.warn(error)
            }
        }
    }

    /**
     * An extension on Context, so the Context captured before the async edit is used even if the
     * view is gone.
     */
    private fun Context.errorToast() {
        Toast.makeText(this, R.string.booklibraryui_playlist_edit_failed, Toast.LENGTH_SHORT).show()
        state = PlaylistViewModel.State.Editing(false)
        updateViews()
    }

    /**
     * Nothing is shown if the fragment is no longer attached to a context.
     */
    private fun downloadErrorToast() {
        context?.let {
            Toast.makeText(it, R.string.booklibraryui_download_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
