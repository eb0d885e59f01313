/*
 * Lists catalog entries in a RecyclerView where position 0 can be a shared latest-issue container
 * and an optional footer view follows the last issue. Positions map directly to list indexes, so
 * when a container is given, the first entry is rendered by its latestIssueView instead of a grid
 * cell. View type 0 is the container, 1 a grid cell and 2 the footer. onCreateViewHolder and
 * onBindViewHolder both switch on these values. setIssues and setFooter replace state and redraw
 * the whole list.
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
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer

public class IssuesAdapter
@JvmOverloads
constructor(private val context: Context, private val latestIssueViewContainer: LatestIssueViewContainer?, private val hideInfoArea: Boolean = false, private val onClickListener: (View, CatalogEntry) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var issues: List<CatalogEntry>? = null
    private var footerView: View? = null

    override fun getItemCount(): Int {
        val issuesCount = issues?.size ?: 0
        // The footer adds one row; with no issues and a footer, the count is 1 and position 0 is
        // the footer.
        return (if (footerView != null) 1 else 0) + issuesCount
    }

    override fun getItemViewType(position: Int) = when {
        // The footer check comes first, so a footer at position 0 takes precedence over the
        // latest-issue container.
        footerView != null && position == itemCount - 1 -> 2
        isLatestIssueView(position)                     -> 0
        else                                            -> 1
    }

    // When present, the container replaces the first entry's cell rather than adding an extra row.
    fun isLatestIssueView(position: Int) = latestIssueViewContainer != null && position == 0

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows carry no data to bind.
        if (getItemViewType(position) == 2) {
            return
        }
        // Only the footer creates a holder that is not an IssueViewHolder.
        if (viewHolder !is IssueViewHolder) {
            return
        }
        // The position is used directly as the list index because the footer, if any, is last.
        issues?.get(position)?.let { issue ->
            when {
                isLatestIssueView(position) -> {
                    val latestIssueView = (viewHolder.itemView as LatestIssueViewContainer).latestIssueView
                    latestIssueView.setIssue(issue)

                    // No click listener is attached to this row here, unlike grid cells.
                    viewHolder.issueId = issue.uuid
                }
                else                        -> {
                    viewHolder.imageView.apply {
                        val maxSize = ImageLoading.maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0))
                        val scaledUrl = issue.coverImageUrl?.let { imageUrl ->
                            ScaledImageUrlProvider.scaledImageUrl(imageUrl, maxSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                        }
                        if (scaledUrl != null) {
                            ImageLoading.loadImageWithPlaceholders(resources, scaledUrl, maxSize, this)
                        }
                    }
                    viewHolder.setTitle(issue.name)
                    viewHolder.issueId = issue.uuid
                    viewHolder.itemView.setOnClickListener {
                        onClickListener(viewHolder.itemView, issue)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var rootView: View
        when (viewType) {
            // Type 2 is only reported while footerView is non-null.
            2    -> return if (footerView != null) {
                ViewHolder(footerView!!) // ViewHolder extends RecyclerView.ViewHolder but doesn't provide additional info
            } else {
                throw IllegalStateException("footer view is null")
            }
            0    -> {
                // The container object itself becomes the row view, so there is only one such row
                // instance; the cast requires the container to be a View.
                rootView = latestIssueViewContainer as View
                // Detach the shared container from any previous parent before reusing it
                (latestIssueViewContainer.parent as ViewGroup?)?.removeView(rootView)
            }
            else -> rootView = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
        }
        // The container and grid cells are both wrapped in IssueViewHolder, so the container's
        // layout must include the views that holder requires.
        return IssueViewHolder(rootView, hideInfoArea)
    }

    public fun setFooter(view: View?) {
        footerView = view
        notifyDataSetChanged()
    }

    public fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    // ViewHolder extends RecyclerView.ViewHolder, but there is no need to do anything with itemView, since it's just a placeholder for the footer view
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
