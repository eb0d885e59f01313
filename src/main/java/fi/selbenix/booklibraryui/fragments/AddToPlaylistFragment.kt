/*
 * Shows the user's playlists so that one track, passed in the arguments, can be added to the
 * playlist the user taps, or handed to a new-playlist screen. The fragment builds an
 * AddToPlaylistViewModel from the playlist store, the cover info provider and its own waiting
 * state, and gives it to AddToPlaylistAdapter, which reports taps back through onDidClickItem.
 * updateView is the single refresh path: it runs when the view is created, on each store update,
 * on library updates and before and after an edit, and it rebinds the adapter only when the model
 * changes. Subscriptions live in disposeBag until onDestroyView clears them.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentAddToPlaylistBinding
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.rxjava.disposables.CompositeDisposable

class AddToPlaylistFragment : ActionBarUpdatingFragment(), AddToPlaylistAdapter.Listener {

    /**
     * Both providers are read through get() at each use, and every use below returns early when
     * they yield null.
     */
    private val playlistStore = Provider.playlistStore
    private val coverInfoProvider = Provider.coverInfoProvider

    private var listView: RecyclerView? = null
    private var listAdapter: AddToPlaylistAdapter? = null
    private var modalSpinner: ModalSpinner? = null

    private val disposeBag = CompositeDisposable()

    private var viewModel: AddToPlaylistViewModel? = null
    /**
     * Fed into each view model build: WAITING while an edit request runs and NONE otherwise, which
     * decides whether the modal spinner shows.
     */
    private var state: AddToPlaylistViewModel.State = AddToPlaylistViewModel.State.NONE

    override val defaultViewModelCreationExtras: CreationExtras get() {
        return CreationExtras.Empty
    }

    override fun onDestroyView() {
        // Ends the store subscription and any pending edit subscription before the view references
        // are dropped.
        disposeBag.clear()
        // With viewModel reset, the first updateView after the view is recreated always sees a
        // changed model and binds the new adapter.
        viewModel = null
        listView = null
        listAdapter = null

        super.onDestroyView()
    }

    private val albumGuid: Guid?
        get() {
            return when {
                // API 33 added the typed getParcelable; older levels use the deprecated form with
                // a safe cast, so a missing or wrong-typed value gives null.
                Build.VERSION.SDK_INT >= 33 -> arguments?.getParcelable(KEY_ALBUM_GUID, Guid::class.java)
                else -> {
                    @Suppress("DEPRECATION")
                    arguments?.getParcelable<Parcelable>(KEY_ALBUM_GUID) as? Guid
                }
            }
        }

    private val trackGuid: Guid?
        get() {
            return when {
                Build.VERSION.SDK_INT >= 33 -> arguments?.getParcelable(KEY_TRACK_GUID, Guid::class.java)
                else -> {
                    @Suppress("DEPRECATION")
                    arguments?.getParcelable<Parcelable>(KEY_TRACK_GUID) as? Guid
                }
            }
        }

    /**
     * Pops this fragment off the back stack when no token is present; a failed pop is only logged.
     */
    private fun closeViewIfNotLoggedIn() {
        if (!Provider.tokenProvider.hasToken) {
            try {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }
    }

    private fun setSpinnerVisible(visible: Boolean) {
        // Any current spinner is dismissed first, so at most one is shown, and a new one is
        // created only while a context is attached.
        modalSpinner?.dismiss()
        modalSpinner = null

        if (!visible) {
            return
        }

        context?.let {
            modalSpinner = ModalSpinner(it).apply {
                show()
            }
        }
    }

    override val actionBarId: Int?
        get() {
            return R.id.booklibraryui_navigation_add_to_playlist
        }

    override val actionBarTitle: String
        get() {
            return getString(R.string.booklibraryui_add_to_playlist_title)
        }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentAddToPlaylistBinding.inflate(inflater, container, false)

        listAdapter = AddToPlaylistAdapter(inflater, this)

        binding.booklibraryuiAddToPlaylistRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = listAdapter
        }.also { listView = it }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the store or its update stream is absent, no subscription is made and the list
        // refreshes only on the other triggers.
        playlistStore.get()?.value?.let { playlistStore ->
            playlistStore.didUpdate?.subscribeBy(
                onNext = {
                    updateView()
                }
            )?.let {
                disposeBag.add(it)
            }
        }

        updateView()
    }

    private fun updateView() {
        closeViewIfNotLoggedIn()

        val newViewModel = viewModel() ?: return
        // When the new model compares equal to the current one, the spinner and adapter are left
        // untouched and notifyDataSetChanged is skipped.
        if (newViewModel != viewModel) {
            Log.debug { "View model changed, updating view" }

            when (newViewModel.state) {
                AddToPlaylistViewModel.State.NONE -> setSpinnerVisible(false)
                AddToPlaylistViewModel.State.WAITING -> setSpinnerVisible(true)
            }

            viewModel = newViewModel

            listAdapter?.viewModel = newViewModel
            listAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns null, leaving the view as it is, when there is no context, cover provider or
     * playlist store. Playlists are sorted by lowercased name, so "alpha" comes before "Beta".
     */
    private fun viewModel(): AddToPlaylistViewModel? {
        val context = context ?: return null
        val coverInfoProvider = coverInfoProvider.get() ?: return null

        return AddToPlaylistViewModel.create(
            context,
            playlistStore.get()?.value?.allPlaylists()?.sortedBy { it.name.lowercase() } ?: return null,
            coverInfoProvider,
            state
        )
    }

    override fun onDidClickItem(item: AddToPlaylistViewModel.Item) {
        // Without a track argument, every click is ignored.
        val trackGuid = trackGuid ?: return

        when (item) {
            is AddToPlaylistViewModel.Item.NewPlaylist -> {
                openFragmentInCurrentBookLibraryTab(PlaylistFragment.create(trackGuid))
            }
            is AddToPlaylistViewModel.Item.ExistingPlaylist -> {
                val playlistStore = playlistStore.get()?.value ?: return
                val existingPlaylist = playlistStore.playlist(item.guid) ?: return
                val context = context ?: return

                // Setting WAITING and refreshing shows the spinner before the request starts.
                state = AddToPlaylistViewModel.State.WAITING
                updateView()

                // The track is appended after the existing tracks. Name, description and cover are
                // kept, and the revision sent is the one read from the store.
                val playlistEdit = PlaylistEdit.edit(
                    existingPlaylist.tracks + trackGuid,
                    existingPlaylist.name,
                    existingPlaylist.revision,
                    existingPlaylist.description,
                    existingPlaylist.coverUrl
                )

                playlistStore.editPlaylist(existingPlaylist.guid, playlistEdit)
                    .doFinally {
                        state = AddToPlaylistViewModel.State.NONE
                        updateView()
                    }
                    .subscribeBy(
                        {
                            // The first callback shows the failure message, and the second shows
                            // the success message with the playlist name.
                            Toast.makeText(context, R.string.booklibraryui_playlist_edit_failed, Toast.LENGTH_SHORT).show()
                        },
                        {
                            Toast.makeText(context, getString(R.string.booklibraryui_playlist_edit_successful, existingPlaylist.name), Toast.LENGTH_SHORT).show()
                        }
                    ).also {
                        // Kept in disposeBag so that leaving the view disposes the request
                        // subscription.
                        disposeBag.add(it)
                    }
            }
        }
    }

    companion object {

        const val KEY_ALBUM_GUID = "albumguid"
        const val KEY_TRACK_GUID = "trackguid"

        /**
         * Stores both GUIDs as Parcelables under the keys that albumGuid and trackGuid read back.
         */
        fun create(albumGuid: Guid, trackGuid: Guid): AddToPlaylistFragment {
            return AddToPlaylistFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_ALBUM_GUID, albumGuid)
                    putParcelable(KEY_TRACK_GUID, trackGuid)
                }
            }
        }
    }
}
