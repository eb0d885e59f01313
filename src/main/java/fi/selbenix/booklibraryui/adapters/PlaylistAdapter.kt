/*
 * Shows a PlaylistViewModel in a RecyclerView as one header row followed by track rows, choosing
 * the row kind from the item type's ordinal. The adapter only displays items and forwards input:
 * every tap, drag start, deletion and title edit goes to the Listener, which is expected to change
 * the model. setViewModel does not notify the adapter, so the caller has to call a notify method
 * after setting a model. Edit mode comes from each item's isEditing flag, so toggling it needs a
 * rebind.
 */
package fi.selbenix.booklibraryui.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiPlaylistHeaderItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiPlaylistTrackItemBinding
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModel
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModelItem

/** A row of the playlist page: the header, or a track. */
sealed class PlaylistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    class Header(val binding: BooklibraryuiPlaylistHeaderItemBinding) : PlaylistViewHolder(binding.root)

    class Track(val binding: BooklibraryuiPlaylistTrackItemBinding) : PlaylistViewHolder(binding.root)
}

/**
 * The playlist page: the header (title, which can be edited in edit mode, listen, download and
 * delete buttons), then the tracks (in edit mode with a drag handle and a delete button).
 */
class PlaylistAdapter(
    private val inflater: LayoutInflater,
    private var listener: Listener?
) : RecyclerView.Adapter<PlaylistViewHolder>() {

    /**
     * Handlers look up the listener field when an event happens, not at bind time, so
     * setListener(null) silences the rows already on screen.
     */
    interface Listener {
        fun onDidStartDrag(viewHolder: PlaylistViewHolder)
        fun onDidClickCover(item: PlaylistViewModelItem)
        fun onDidClickListenButton(item: PlaylistViewModelItem)
        fun onDidClickItem(item: PlaylistViewModelItem)
        fun onDidClickDeletePlaylist()
        fun onDidClickDownloadPlaylist()
        fun onDidDeleteItem(item: PlaylistViewModelItem)
        fun onDidEditTitle(title: String)
    }

    private var viewModel: PlaylistViewModel? = null

    fun setViewModel(viewModel: PlaylistViewModel?) {
        this.viewModel = viewModel
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * The ordinal is compared with HEADER in onCreateViewHolder, and any other type gets a track
     * row; with no model, TRACK's ordinal is reported.
     */
    override fun getItemViewType(position: Int): Int =
        viewModel?.items?.get(position)?.type?.ordinal ?: PlaylistViewModelItem.Type.TRACK.ordinal

    override fun getItemCount(): Int = viewModel?.items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder =
        if (viewType == PlaylistViewModelItem.Type.HEADER.ordinal) {
            PlaylistViewHolder.Header(BooklibraryuiPlaylistHeaderItemBinding.inflate(inflater, parent, false))
        } else {
            PlaylistViewHolder.Track(BooklibraryuiPlaylistTrackItemBinding.inflate(inflater, parent, false))
        }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        // A position past the items leaves the row showing whatever it held before.
        val item = viewModel?.items?.getOrNull(position) ?: return
        val coverImageLoading = Provider.coverImageLoading.get()
        val coverSize = inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
        // A row is filled only when the holder kind and the item kind agree; a mismatch leaves the
        // row unbound.
        when {
            holder is PlaylistViewHolder.Header && item is PlaylistViewModelItem.Header -> with(holder.binding) {
                // The header cover is requested at three times the track cover dimension.
                coverImageLoading?.loadCover(item.coverInfo.url, booklibraryuiPlaylistHeaderCover, coverSize * 3, coverSize * 3, item.coverInfo.fallbackDrawable)
                // While the user is typing the title, a rebind keeps their text instead of
                // replacing it with the model's title.
                if (!booklibraryuiPlaylistHeaderTitle.hasFocus()) {
                    booklibraryuiPlaylistHeaderTitle.setText(item.title)
                }
                booklibraryuiPlaylistHeaderTitle.isEnabled = item.isEditing
                // Done reports the text but returns false, so the default editor handling still
                // runs; losing focus in edit mode reports the title again, so the listener may get
                // the same title twice.
                booklibraryuiPlaylistHeaderTitle.setOnEditorActionListener { view, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        listener?.onDidEditTitle(view.text.toString())
                    }
                    false
                }
                booklibraryuiPlaylistHeaderTitle.setOnFocusChangeListener { view, hasFocus ->
                    if (!hasFocus && item.isEditing) {
                        listener?.onDidEditTitle(booklibraryuiPlaylistHeaderTitle.text.toString())
                    }
                }
                // trackCount both picks the plural form and fills in the number.
                booklibraryuiPlaylistHeaderInfo.text = inflater.context.resources.getQuantityString(
                    R.plurals.booklibraryui_podcast_episode_count, item.trackCount, item.trackCount
                )
                // Listen is hidden in edit mode and for an empty playlist; download shows only
                // outside edit mode and delete only inside it.
                booklibraryuiPlaylistHeaderListenButton.visibility = if (item.isEditing || item.trackCount == 0) View.GONE else View.VISIBLE
                booklibraryuiPlaylistHeaderListenButton.setOnClickListener { listener?.onDidClickListenButton(item) }
                booklibraryuiPlaylistHeaderDownloadButton.visibility = if (item.isEditing) View.GONE else View.VISIBLE
                booklibraryuiPlaylistHeaderDownloadButton.setOnClickListener { listener?.onDidClickDownloadPlaylist() }
                booklibraryuiPlaylistHeaderDeleteButton.visibility = if (item.isEditing) View.VISIBLE else View.GONE
                booklibraryuiPlaylistHeaderDeleteButton.setOnClickListener { listener?.onDidClickDeletePlaylist() }
                booklibraryuiPlaylistHeaderProgress.visibility = if (item.isWaiting) View.VISIBLE else View.GONE
            }
            holder is PlaylistViewHolder.Track && item is PlaylistViewModelItem.Track -> with(holder.binding) {
                coverImageLoading?.loadCover(item.coverInfo.url, booklibraryuiPlaylistTrackCover, coverSize, coverSize, item.coverInfo.fallbackDrawable)
                booklibraryuiPlaylistTrackTitle.text = item.title
                // Set on every bind, because a recycled row may have been bold.
                booklibraryuiPlaylistTrackTitle.setTypeface(null, if (item.isPlaying) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                booklibraryuiPlaylistTrackArtist.text = item.artist.orEmpty()
                booklibraryuiPlaylistTrackDragHandle.visibility = if (item.isEditing) View.VISIBLE else View.GONE
                booklibraryuiPlaylistTrackDeleteButton.visibility = if (item.isEditing) View.VISIBLE else View.GONE
                booklibraryuiPlaylistTrackDeleteButton.setOnClickListener { listener?.onDidDeleteItem(item) }
                // Pressing the handle starts a drag at once, with no long press; returning false
                // lets the touch go on to other handlers.
                booklibraryuiPlaylistTrackDragHandle.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        listener?.onDidStartDrag(holder)
                    }
                    false
                }
                // In edit mode, taps on the cover and on the row do nothing, so only the handle
                // and the delete button act; isEditing is read from the item captured at bind
                // time.
                booklibraryuiPlaylistTrackCover.setOnClickListener { if (!item.isEditing) listener?.onDidClickCover(item) }
                root.setOnClickListener { if (!item.isEditing) listener?.onDidClickItem(item) }
            }
        }
    }
}
