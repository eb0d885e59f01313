/*
 * Feeds a RecyclerView with catalog issues split into an optional section with access and one
 * without, plus an optional footer view. setIssuesSections and setFooter store data and refresh
 * the whole list. getItemCount and getItemViewType map positions to headers (type 0), issues (type
 * 1) or the footer (type 2), and issueAt and textForHeaderAt map positions back to sections.
 * Headers appear only when both sections are set. Binding an issue loads a scaled cover, sets
 * title and id, and passes taps to onClickListener.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.timesunion.newsapp.R

import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry

class SpringboardAdapter(
    private val context: Context,
    private val hideInfoArea: Boolean = false,
    private val onClickListener: (CatalogEntry) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    /**
     * Either section may be null; only when both are set does each get a header row before its
     * issues.
     */
    private var issuesWithAccess: CatalogEntryGroup? = null
    private var issuesWithNoAccess: CatalogEntryGroup? = null
    /**
     * One view shown as the last row when set.
     */
    private var footerView: View? = null

    /**
     * With one section, positions map straight to issue indices; with both, position 0 is the
     * first header and the second header follows the first section. E.g. with 3 access issues,
     * positions 1 to 3 give access indices 0 to 2 and position 5 gives no-access index 0 (5 - 4 -
     * 1). Only issue rows reach this from binding.
     */
    private fun issueAt(index: Int): CatalogEntry? {
        return when {
            issuesWithAccess == null -> issuesWithNoAccess?.issues?.get(index)
            issuesWithNoAccess == null -> issuesWithAccess?.issues?.get(index)
            else -> {
                val headerOffset = 1
                val secondSectionOffset = (issuesWithAccess?.issues?.size ?: 0) + headerOffset
                when {
                    index <= secondSectionOffset -> issuesWithAccess?.issues?.get(index - headerOffset)
                    else -> issuesWithNoAccess?.issues?.get(index - secondSectionOffset - headerOffset)
                }
            }
        }
    }

    /**
     * Position 0 gets the access title and any other header position the no-access title; a null
     * title becomes an empty string.
     */
    private fun textForHeaderAt(index: Int): String {
        if (issuesWithAccess != null && issuesWithNoAccess != null) {
            return if (index == 0) {
                issuesWithAccess?.title
            } else {
                issuesWithNoAccess?.title
            } ?: ""
        } else {
            Log.error("Headers are only display when there are issues with and without access")
            return ""
        }
    }

    /**
     * E.g. both sections with 3 and 5 issues plus a footer give 3 + 5 + 2 + 1 = 11 rows. With
     * neither section set, only the footer, if any, is counted.
     */
    override fun getItemCount(): Int {
        val footersCount = if (footerView != null) 1 else 0

        return if (issuesWithAccess != null && issuesWithNoAccess != null) {
            (issuesWithAccess?.issues?.size ?: 0) +
            (issuesWithNoAccess?.issues?.size ?: 0) +
            2 + // 2 for headers
            footersCount // + 1 for footer
        } else if (issuesWithAccess != null) {
            (issuesWithAccess?.issues?.size ?: 0) +
            footersCount
        } else {
            val issuesCount = issuesWithNoAccess?.issues?.size ?: 0
            issuesCount + footersCount
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The footer check runs first, so with a footer the last row (position 10 of 11) is type 2
        // even in sectioned mode.
        return if (footerView != null && position == itemCount -1) {
            2
        } else if (issuesWithAccess != null && issuesWithNoAccess != null &&
            (position == 0 || position == ((issuesWithAccess?.issues?.size ?: 0) + 1))) {
            0
        } else {
            1
        }
    }

    /**
     * Footer rows wrap the stored footer view instead of inflating a layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> ViewHolder(footerView ?: throw IllegalStateException("footer view is null"))
            0 -> {
                val view = inflater.inflate(R.layout.m_springboard_group_separator, parent, false)
                ViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
                IssueViewHolder(view,hideInfoArea)
            }
        }
    }

    fun setIssuesSections(withAccess: CatalogEntryGroup?, withNoAccess: CatalogEntryGroup?) {
        issuesWithAccess = withAccess
        issuesWithNoAccess = withNoAccess
        // The whole list is refreshed, since header and section positions shift with any change.
        notifyDataSetChanged()
    }

    fun setFooter(view: View?) {
        footerView = view
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            2 -> { //Footer don't need to do anything
            }
            0 -> {
                val textView = holder.itemView.requireViewById<TextView>(R.id.m_group_separator_text)
                textView.text = textForHeaderAt(position)
            }
            else -> {
                // Only IssueViewHolder rows are bound; any other holder is left as is.
                if (holder !is IssueViewHolder) {
                    return
                }

                issueAt(position)?.let { entry ->
                    val imageView = holder.imageView
                    // A missing cover size falls back to 0x0 before the maximum thumbnail size is
                    // worked out.
                    val imageSize = ImageLoading.maximumSizeForCoverThumbnail(imageView.context, entry.coverImageSize ?: IntSize(0, 0))
                    // Without a cover URL no image is loaded, but title, id and click listener are
                    // still set.
                    entry.coverImageUrl?.let { url ->
                        val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(url, imageSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                        ImageLoading.loadImageWithPlaceholders(imageView.resources, scaledImageUrl, imageSize, imageView)
                    }

                    holder.setTitle(entry.name)
                    holder.issueId = entry.uuid
                    holder.itemView.setOnClickListener { onClickListener.invoke(entry) }
                }
            }
        }
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view)
}
