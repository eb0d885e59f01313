/*
 * Lays out a sideways-scrolling row of issue items, each inflated from the grid item layout and
 * wrapped in an IssueViewHolder tagged with the issue's id. setIssues, and setLayoutPriority when
 * the value changes, rebuild the whole row and replace the holders. getIssueViewHolder searches
 * those holders. setIssuesTitleColor recolours the items already shown and is stored for later
 * rebuilds. A tap reports the issue and its cover image view to the listener.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.timesunion.newsapp.R
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.IssueViewHolder
import java.util.UUID

/**
 * A row of issue covers with their names, scrolled sideways when it is wider than the screen.
 * The layout priority sizes the covers: 0 gives the largest, each step up a smaller one.
 */
class LatestIssuesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : HorizontalScrollView(context, attrs) {

    fun interface Listener {
        fun onIssueClicked(issue: CatalogEntry, coverView: View)
    }

    private val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val holders = mutableListOf<IssueViewHolder>()
    private var issues: List<CatalogEntry> = emptyList()
    private var listener: Listener? = null
    private var titleColor: Int? = null
    /**
     * Divides the cover size by 1 + 0.25 × priority; see rebuild.
     */
    private var layoutPriority = 0

    init {
        isHorizontalScrollBarEnabled = false
        // Stretches the row to the scroll view's width when it is narrower, so the gravity set in
        // setGravity can place the items.
        isFillViewport = true
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setGravity(gravity: Int) {
        row.gravity = gravity
        (row.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = gravity or Gravity.TOP
            // The params are set again so that the changed gravity takes effect.
            row.layoutParams = it
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setIssuesTitleColor(color: Int) {
        titleColor = color
        holders.forEach { holder -> holder.itemView.findViewById<TextView>(R.id.m_name)?.setTextColor(color) }
    }

    fun setLayoutPriority(priority: Int) {
        // An unchanged priority returns early, which avoids recreating every item and reloading
        // its cover.
        if (layoutPriority != priority) {
            layoutPriority = priority
            rebuild()
        }
    }

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues ?: emptyList()
        rebuild()
    }

    /**
     * Returns the first holder with that id, or null when the issue is not in the current row.
     */
    fun getIssueViewHolder(issueId: UUID): IssueViewHolder? = holders.firstOrNull { it.issueId == issueId }

    private fun rebuild() {
        row.removeAllViews()
        holders.clear()
        val inflater = LayoutInflater.from(context)
        // Priority 0 gives scale 1, 1 gives 0.8 and 2 gives about 0.667.
        val scale = 1f / (1f + COVER_SCALE_STEP * layoutPriority)
        issues.forEach { issue ->
            val view = inflater.inflate(R.layout.m_recycler_grid_item_issue, row, false)
            val holder = IssueViewHolder(view)
            val fullSize = ImageLoading.maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0))
            // At priority 2, a 300 by 450 full size becomes 200 by 300. The floor of 1 keeps a
            // size that truncates to 0 positive.
            val size = IntSize((fullSize.width * scale).toInt().coerceAtLeast(1), (fullSize.height * scale).toInt().coerceAtLeast(1))
            // Each item's width is fixed to its scaled cover width, and its height follows its
            // content.
            view.layoutParams = LinearLayout.LayoutParams(size.width, LinearLayout.LayoutParams.WRAP_CONTENT)
            val url = issue.coverImageUrl?.let {
                ScaledImageUrlProvider.scaledImageUrl(it, size, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
            }
            ImageLoading.loadImageWithPlaceholders(resources, url, size, holder.imageView)
            holder.setTitle(issue.name)
            // Applies a colour set before this rebuild, so new items match setIssuesTitleColor.
            titleColor?.let { view.findViewById<TextView>(R.id.m_name)?.setTextColor(it) }
            holder.issueId = issue.uuid
            view.setOnClickListener { listener?.onIssueClicked(issue, holder.imageView) }
            row.addView(view)
            holders.add(holder)
        }
    }

    private companion object {
        const val COVER_SCALE_STEP = 0.25f
    }
}
