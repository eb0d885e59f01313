/*
 * Shows bookmarks in a RecyclerView as a fixed header view at position 0, followed by one
 * cover-thumbnail item per bookmark. setBookmarks replaces the list and redraws everything.
 * Adapter position p maps to bookmarks[p - 1], and that index is also what the click callback and
 * the selection delegate receive. A null or empty list yields no items at all, so the header
 * disappears too.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.timesunion.newsapp.R
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark

class BookmarksAdapter constructor(
    val context: Context,
    val headerView: View,
    val onClickListener: (bookmark: Bookmark, bookmarkIndex: Int) -> Unit,
    val selectionDelegate: SelectionDelegate? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Lets the host mark bookmarks as selected. It receives the bookmark index, not the adapter
     * position.
     */
    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    private val inflater = LayoutInflater.from(context)
    private var bookmarks: List<Bookmark>? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setBookmarks(bookmarks: List<Bookmark>?) {
        this.bookmarks = bookmarks
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return bookmarks?.let {
            // The extra item is the header. Three bookmarks give a count of 4, while an empty list
            // gives 0.
            if (it.isNotEmpty()) it.size + 1 else 0
        } ?: 0
    }

    override fun getItemViewType(position: Int) = when {
        position == 0 -> 0
        else -> 1
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The header needs no binding, so only positions above 0 are filled; position 2 binds
        // bookmarks[1].
        if (position > 0) {
            (viewHolder as IssueViewHolder).apply {
                bookmarks?.get(position - 1)?.let { bookmark ->
                    with(imageView) {
                        // The same placeholder-based maximum size sets both the scaled, cropped
                        // thumbnail URL and the image load.
                        with(
                            ImageLoading.maximumSizeForCoverThumbnail(
                                context,
                                minimumPlaceholderImageSize
                            )
                        ) {
                            ImageLoading.loadImageWithPlaceholders(
                                resources,
                                ScaledImageUrlProvider.scaledImageUrl(
                                    bookmark.thumbnailUrl.toString(),
                                    this,
                                    1,
                                    ScaledImageUrlProvider.ScaledImageMode.CROP
                                ),
                                this,
                                imageView
                            )
                        }
                    }

                    setTitle(bookmark.description)
                    // Selection is set on every bind because views are recycled. With no delegate,
                    // nothing shows as selected.
                    setSelected(selectionDelegate?.isSelected(position - 1) ?: false)

                    // Replacing the listener on each bind makes a recycled view report its current
                    // bookmark.
                    viewHolder.itemView.setOnClickListener {
                        onClickListener(bookmark, position - 1)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = if (viewType == 0) {
        ViewHolder(headerView)
    } else {
        IssueViewHolder(
            inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false),
            false
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
