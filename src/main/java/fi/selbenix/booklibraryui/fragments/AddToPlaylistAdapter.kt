/*
 * Binds the rows of an add-to-playlist list from an AddToPlaylistViewModel that the owner assigns
 * to viewModel. Each row shows a title and either a fixed new-playlist image or a cover loaded at
 * a size derived from the item's cover info. Taps are forwarded to the Listener only while the
 * view model state is NONE; in WAITING, rows have no click listener. Stable ids are derived from
 * the item kind and playlist guid.
 */
package fi.selbenix.booklibraryui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiAddToPlaylistItemBinding
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel

internal class AddToPlaylistAdapter(
    private val inflater: LayoutInflater,
    private val listener: Listener,
) : RecyclerView.Adapter<AddToPlaylistViewHolder>() {

    var viewModel: AddToPlaylistViewModel? = null

    /**
     * The target cover size is read once from a dimension resource and used for every row.
     */
    private val coverSize = inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)

    init {
        setHasStableIds(true)
    }

    interface Listener {
        fun onDidClickItem(item: AddToPlaylistViewModel.Item)
    }

    override fun onBindViewHolder(holder: AddToPlaylistViewHolder, position: Int) {
        // If there is no view model, the position is outside its items, or no cover loader is
        // available, the row is left unbound.
        val viewModel = viewModel ?: return
        val item = viewModel.items.getOrNull(position) ?: return
        val coverImageLoading = coverImageLoading ?: return

        when (item) {
            is AddToPlaylistViewModel.Item.NewPlaylist -> {
                holder.binding.booklibraryuiAddToPlaylistItemCover.setImageResource(R.drawable.booklibraryui_new_playlist_cover)
            }
            is AddToPlaylistViewModel.Item.ExistingPlaylist -> {
                // The fixed coverSize and the cover's own width and height give the size requested
                // from the loader.
                val size = CoverImageLoading.coverDimensions(
                    coverSize,
                    item.coverInfo.width,
                    item.coverInfo.height,
                )
                coverImageLoading.loadCover(
                    item.coverInfo.url,
                    holder.binding.booklibraryuiAddToPlaylistItemCover,
                    width = size.width,
                    height = size.height,
                    fallbackDrawable = item.coverInfo.fallbackDrawable,
                )
            }
        }

        // Setting null in WAITING removes any listener left from an earlier bind, so a reused row
        // cannot fire while an operation is pending.
        holder.binding.root.setOnClickListener(
            when (viewModel.state) {
                AddToPlaylistViewModel.State.NONE -> View.OnClickListener { listener.onDidClickItem(item) }
                AddToPlaylistViewModel.State.WAITING -> null
            }
        )

        holder.binding.booklibraryuiAddToPlaylistItemTitle.text = item.title
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddToPlaylistViewHolder {
        return AddToPlaylistViewHolder(
            BooklibraryuiAddToPlaylistItemBinding.inflate(inflater, parent, false)
        )
    }

    /**
     * The loader is fetched from Provider on each access, so onBindViewHolder reads it once into a
     * local.
     */
    private val coverImageLoading get() = Provider.coverImageLoading.get()

    override fun getItemCount() = viewModel?.items?.size ?: 0

    /**
     * The new-playlist row always gets id 1, existing playlists get their guid's hash code, and a
     * position without an item gets -1.
     */
    override fun getItemId(position: Int): Long {
        return when (val item = viewModel?.items?.getOrNull(position)) {
            is AddToPlaylistViewModel.Item.NewPlaylist -> 1L
            is AddToPlaylistViewModel.Item.ExistingPlaylist -> item.guid.hashCode().toLong()
            null -> -1L
        }
    }
}
