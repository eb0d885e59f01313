/*
 * Shows downloaded catalog entries in a RecyclerView, with a single header view at position 0.
 * Each adapter position is one more than its list index, so position 3 binds issues[2]. The click
 * callback and the selection delegate both receive that list index, not the adapter position.
 * setIssues swaps the list and redraws every row.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.timesunion.newsapp.R

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry

public class DownloadedIssuesAdapter
@JvmOverloads
constructor(private val context: Context, private val headerView: View, private val onClickListener: (View, CatalogEntry, Int) -> Unit, private val selectionDelegate: SelectionDelegate? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var issues: List<CatalogEntry>? = null

    override fun getItemCount(): Int {
        // A null or empty list yields zero items, so the header is hidden as well; three issues
        // give four rows.
        return issues?.run {
            if (isNotEmpty()) size + 1 else 0
        } ?: 0
    }

    override fun getItemViewType(position: Int) = when (position) {
        // Type 0 is the header and type 1 an issue cell; onCreateViewHolder switches on the same
        // values.
        0    -> 0
        else -> 1
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 is the header, which is shown as passed in and needs no binding.
        if (position > 0) {
            val issueViewHolder = viewHolder as IssueViewHolder
            val issueIndex = position - 1
            issues?.get(issueIndex)?.let { issue ->
                issueViewHolder.imageView.apply {
                    // A missing cover size falls back to 0x0 before the thumbnail bound is
                    // computed.
                    val maxSize = ImageLoading.maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0))
                    val scaledUrl = issue.coverImageUrl?.let { imageUrl ->
                        ScaledImageUrlProvider.scaledImageUrl(imageUrl, maxSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                    }
                    // No image load is started when the entry has no cover URL.
                    if (scaledUrl != null) {
                        ImageLoading.loadImageWithPlaceholders(resources, scaledUrl, maxSize, this)
                    }
                }
                issueViewHolder.setTitle(issue.name)
                // Assigning a different id resets the holder's progress and selection overlays, so
                // this must come before setSelected below.
                issueViewHolder.issueId = issue.uuid
                // Without a delegate every cell is shown unselected.
                issueViewHolder.setSelected(selectionDelegate?.isSelected(issueIndex) ?: false)
                issueViewHolder.itemView.setOnClickListener {
                    onClickListener(issueViewHolder.itemView, issue, issueIndex)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Every header holder wraps the same header view instance.
            0    -> ViewHolder(headerView)
            else -> IssueViewHolder(inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false), false)
        }
    }

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    // ViewHolder extends RecyclerView.ViewHolder, but there is no need to do anything with itemView, since it's just a placeholder for the header view
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }
}
