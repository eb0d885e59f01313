/*
 * Places a latest-issue view, an optional headlines title and headlines grid, and a
 * previous-issues header, choosing the arrangement from the width in dp. Up to 600 dp, or whenever
 * headlines are hidden, the children stack at full width. Above 600 dp with headlines shown, the
 * latest issue forms a left column (half the width below 900 dp, 35% from 900 dp) with the
 * headlines to its right and the header below. onMeasure configures the headlines grid, picks a
 * mode and measures the children, and onLayout repeats the same choice to place them, so the two
 * must stay in step.
 */
package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.gridlayout.widget.GridLayout
import fi.selbenix.common.Helpers

/**
 * Only a code constructor exists, so this view can't be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class LatestIssueViewContainer(
    context: Context,
    val latestIssueView: LatestIssueView,
    val previousIssuesTitleHeader: View,
    val headlinesView: HeadlinesView?,
    val headlinesTitle: View?
) : ViewGroup(context) {

    /**
     * Read by both measure and layout; while it is false the side-by-side modes are never chosen.
     */
    var showHeadlines = false

    /**
     * Placement is done explicitly in onLayout, so child order here only sets drawing order.
     */
    init {
        addView(latestIssueView)
        addView(previousIssuesTitleHeader)
        headlinesView?.let(::addView)
        headlinesTitle?.let(::addView)
    }

    /**
     * Uses two headline columns from 900 dp and one otherwise, and the reduced small font above
     * 600 dp. onMeasure calls this before measuring children, so the grid is measured with these
     * settings.
     */
    private fun configureSubviewsForAvailableWidth(availableWidth: Int) {
        // Do not configure subviews, if available width was not determined ¯\_(ツ)_/¯
        if (availableWidth == 0) return

        val superWide = isSuperWide(availableWidth)
        val compact = isCompact(availableWidth)
        val columnCount = if (superWide) 2 else 1
        val useReducedSmallFont = !compact
        headlinesView?.setColumnCount(columnCount)
        headlinesView?.orientation = GridLayout.VERTICAL
        headlinesView?.setUseReducedSmallFont(useReducedSmallFont)
        headlinesView?.requestLayout()
    }

    /**
     * Must pick the same branch as onMeasure, since each layout routine assumes the children were
     * measured for its own arrangement.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isCompact(measuredWidth)) {
            onLayoutCompact()
        } else if (isWide(measuredWidth) && showHeadlines) {
            onLayoutWide()
        } else if (isSuperWide(measuredWidth) && showHeadlines) {
            onLayoutSuperWide()
        } else {
            onLayoutCompact()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sets measuredWidth from the spec first; everything below reads it, and each onMeasure
        // variant then replaces the height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        configureSubviewsForAvailableWidth(measuredWidth)
        if (isCompact(measuredWidth)) {
            // Internal padding is on when the views are stacked and off when the latest issue sits
            // in a left column.
            latestIssueView.setUseInternalPaddingInPortraitMode(true)
            onMeasureCompact()
        } else if (isWide(measuredWidth) && showHeadlines) {
            latestIssueView.setUseInternalPaddingInPortraitMode(false)
            onMeasureWide()
        } else if (isSuperWide(measuredWidth) && showHeadlines) {
            latestIssueView.setUseInternalPaddingInPortraitMode(false)
            onMeasureSuperWide()
        } else {
            latestIssueView.setUseInternalPaddingInPortraitMode(true)
            onMeasureCompact()
        }
    }

    fun setHeadlinesVisible(visible: Boolean) {
        showHeadlines = visible
        if (showHeadlines) {
            headlinesView?.visibility = View.VISIBLE
            headlinesTitle?.visibility = View.VISIBLE
        } else {
            headlinesView?.visibility = View.GONE
            headlinesTitle?.visibility = View.GONE
        }
        // Applies the grid settings at the current width before relayout; if the view has not been
        // measured yet, the width is 0 and this returns early.
        configureSubviewsForAvailableWidth(measuredWidth)
        requestLayout()
    }

    /**
     * Stacks top-down: the latest issue; then, when headlines are shown, a 14 dp gap, the title, a
     * 5 dp gap and the headlines; then a 14 dp gap and the header.
     */
    private fun onLayoutCompact() {
        val spacingBetweenSections = Helpers.convertDpToPixels(context, 14f).toInt()
        val spacingBetweenHeadlines = Helpers.convertDpToPixels(context, 5f).toInt()

        var yPosition = 0

        latestIssueView.layout(0, yPosition, latestIssueView.measuredWidth, yPosition + latestIssueView.measuredHeight)
        yPosition += latestIssueView.measuredHeight

        // The title is placed only when the headlines view exists, matching how onMeasureCompact
        // counts its height.
        headlinesView?.let {
            if (showHeadlines) {
                headlinesTitle?.let {
                    yPosition += spacingBetweenSections
                    it.layout(0, yPosition, it.measuredWidth, yPosition + it.measuredHeight)
                    yPosition += it.measuredHeight
                }
                yPosition += spacingBetweenHeadlines
                it.layout(0, yPosition, it.measuredWidth, yPosition + it.measuredHeight)
                yPosition += it.measuredHeight
            }
        }

        // Example in px with 14 dp = 14 and 5 dp = 5: latest 400, title 20, headlines 300 and
        // header 30 put the header at 753..783, while onMeasureCompact reports 788 and leaves 5 px
        // below.
        yPosition += spacingBetweenSections
        previousIssuesTitleHeader.layout(
            0,
            yPosition,
            previousIssuesTitleHeader.measuredWidth,
            yPosition + previousIssuesTitleHeader.measuredHeight
        )
    }

    /**
     * The right column starts 30 dp past the latest issue's width. The header is placed 14 dp
     * below the latest issue regardless of the right column's height, so onMeasureWide caps the
     * headlines to keep them from overlapping it.
     */
    private fun onLayoutWide() {
        val spacingBetweenSections = Helpers.convertDpToPixels(context, 14f).toInt()
        val spacingBetweenColumns = Helpers.convertDpToPixels(context, 30f).toInt()
        val spacingBetweenHeadlines =
            Helpers.convertDpToPixels(context, 5f).toInt()

        var yPosition = 0
        var xPosition = 0

        run {
            latestIssueView.layout(xPosition, yPosition, latestIssueView.measuredWidth, latestIssueView.measuredHeight)
            yPosition += latestIssueView.measuredHeight
        }

        if (headlinesView != null && showHeadlines) {
            // At 1000 px with 30 dp = 30, the latest issue is 500 wide and the headlines start at
            // x = 530 with width 470, ending at 1000.
            xPosition += latestIssueView.measuredWidth + spacingBetweenColumns
            yPosition = 0

            headlinesTitle?.let {
                it.layout(xPosition, yPosition, xPosition + it.measuredWidth, yPosition + it.measuredHeight)
                yPosition += it.measuredHeight
            }

            yPosition += spacingBetweenHeadlines

            headlinesView.layout(
                xPosition,
                yPosition,
                xPosition + headlinesView.measuredWidth,
                yPosition + headlinesView.measuredHeight
            )
        }

        // yPosition was reused for the right column, so it is reset to follow the latest issue.
        yPosition = latestIssueView.measuredHeight
        yPosition += spacingBetweenSections
        previousIssuesTitleHeader.layout(0, yPosition, previousIssuesTitleHeader.measuredWidth, yPosition + previousIssuesTitleHeader.measuredHeight)
    }

    /**
     * Same placement as onLayoutWide; only the child sizes that onMeasureSuperWide produced
     * differ.
     */
    private fun onLayoutSuperWide() {
        val spacingBetweenSections = Helpers.convertDpToPixels(context, 14f).toInt()
        val spacingBetweenColumns = Helpers.convertDpToPixels(context, 30f).toInt()
        val spacingBetweenHeadlines = Helpers.convertDpToPixels(context, 5f).toInt()

        var yPosition = 0
        var xPosition = 0

        run {
            latestIssueView.layout(xPosition, yPosition, latestIssueView.measuredWidth, latestIssueView.measuredHeight)
            yPosition += latestIssueView.measuredHeight
        }

        if (headlinesView != null && showHeadlines) {
            // At 1200 px with 30 dp = 30, the latest issue is 420 wide and the headlines start at
            // x = 450 with width 750, ending at 1200.
            xPosition += latestIssueView.measuredWidth + spacingBetweenColumns
            yPosition = 0

            headlinesTitle?.let {
                it.layout(xPosition, yPosition, xPosition + it.measuredWidth, yPosition + it.measuredHeight)
                yPosition += it.measuredHeight
            }

            yPosition += spacingBetweenHeadlines

            headlinesView.layout(
                xPosition,
                yPosition,
                xPosition + headlinesView.measuredWidth,
                yPosition + headlinesView.measuredHeight
            )
        }

        yPosition = latestIssueView.measuredHeight + spacingBetweenSections
        previousIssuesTitleHeader.layout(0, yPosition, previousIssuesTitleHeader.measuredWidth, yPosition + previousIssuesTitleHeader.measuredHeight)
    }

    /**
     * Thresholds in dp: up to 600 is compact, above 600 and below 900 is wide, and 900 and up is
     * super wide, so every width falls in exactly one range.
     */
    private fun isCompact(availableWidth: Int): Boolean {
        val availableWidthInDp = Helpers.convertPixelsToDp(context, availableWidth)
        return availableWidthInDp <= 600
    }

    private fun isSuperWide(availableWidth: Int): Boolean {
        val availableWidthInDp = Helpers.convertPixelsToDp(context, availableWidth)
        return availableWidthInDp >= 900
    }

    private fun isWide(availableWidth: Int): Boolean {
        val availableWidthInDp = Helpers.convertPixelsToDp(context, availableWidth)
        return availableWidthInDp > 600 && availableWidthInDp < 900
    }

    /**
     * Measures all children, hidden ones included, at exact full width and unbounded height, then
     * sums the stacked heights.
     */
    private fun onMeasureCompact() {
        val spacingBetweenSections =
            Helpers.convertDpToPixels(context, 14f).toInt()
        val spacingBetweenHeadlines = Helpers.convertDpToPixels(context, 5f).toInt()
        val widthMeasureSpec =
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val unspecifiedMeasureSpec =
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        latestIssueView.measure(widthMeasureSpec, unspecifiedMeasureSpec)
        headlinesTitle?.measure(widthMeasureSpec, unspecifiedMeasureSpec)
        headlinesView?.measure(widthMeasureSpec, unspecifiedMeasureSpec)

        previousIssuesTitleHeader.measure(widthMeasureSpec, unspecifiedMeasureSpec)

        // The headline title, gaps and list count only when the headlines view exists and is
        // shown; otherwise this section adds nothing.
        var headlinesSectionHeight = 0
        headlinesView?.let {
            if (showHeadlines) {
                headlinesSectionHeight +=
                    (headlinesTitle?.measuredHeight ?: 0) +
                    spacingBetweenSections + it.measuredHeight + spacingBetweenHeadlines
            }
        }

        val measuredHeight =
            latestIssueView.measuredHeight + headlinesSectionHeight
        // Total is latest + headline section + 14 dp + header + 5 dp; onLayoutCompact does not
        // fill the trailing 5 dp below the header.
        setMeasuredDimension(
            measuredWidth,
            measuredHeight + spacingBetweenSections + previousIssuesTitleHeader.measuredHeight + spacingBetweenHeadlines
        )
    }

    /**
     * Splits the width 35/65 and caps the headlines, so the left column alone sets the height.
     */
    private fun onMeasureSuperWide() {
        val spacingBetweenSections =
            Helpers.convertDpToPixels(context, 14f).toInt()
        val spacingBetweenColumns =
            Helpers.convertDpToPixels(context, 30f).toInt()
        val spacingBetweenHeadlines = Helpers.convertDpToPixels(context, 5f).toInt()
        val widthMeasureSpec =
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val unspecifiedMeasureSpec =
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        // At 1200 px the left column gets 420 and the right 780; the right-column children get 780
        // minus the 30 dp column gap.
        val leftColumnWidth = (measuredWidth * 0.35).toInt()
        val rightColumnWidth = (measuredWidth * 0.65).toInt()

        latestIssueView.measure(
            MeasureSpec.makeMeasureSpec(leftColumnWidth, MeasureSpec.EXACTLY),
            unspecifiedMeasureSpec
        )
        // Measured before the headlines because its height is subtracted in their height cap.
        headlinesTitle?.measure(
            MeasureSpec.makeMeasureSpec(rightColumnWidth - spacingBetweenColumns, MeasureSpec.EXACTLY),
            unspecifiedMeasureSpec
        )
        // Capped so the title, gap and headlines fit within the latest issue's height and the right
        // column never makes the container taller.
        headlinesView?.measure(
            MeasureSpec.makeMeasureSpec(rightColumnWidth - spacingBetweenColumns, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                (latestIssueView.measuredHeight - (headlinesTitle?.measuredHeight ?: 0) - spacingBetweenHeadlines).coerceAtLeast(0),
                MeasureSpec.AT_MOST
            )
        )

        previousIssuesTitleHeader.measure(widthMeasureSpec, unspecifiedMeasureSpec)

        // Height ignores the right column: latest + 14 dp + header + 5 dp.
        setMeasuredDimension(
            measuredWidth,
            latestIssueView.measuredHeight + spacingBetweenSections + previousIssuesTitleHeader.measuredHeight + spacingBetweenHeadlines
        )
    }

    private fun onMeasureWide() {
        val spacingBetweenSections =
            Helpers.convertDpToPixels(context, 14f).toInt()
        val spacingBetweenColumns =
            Helpers.convertDpToPixels(context, 30f).toInt()
        val spacingBetweenHeadlines = Helpers.convertDpToPixels(context, 5f).toInt()
        val widthMeasureSpec =
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val unspecifiedMeasureSpec =
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        // Integer halves: 1001 px gives 500 to each, so the rightmost pixel stays unused.
        val leftColumnWidth = measuredWidth / 2
        val rightColumnWidth = measuredWidth / 2

        latestIssueView.measure(
            MeasureSpec.makeMeasureSpec(leftColumnWidth, MeasureSpec.EXACTLY),
            unspecifiedMeasureSpec
        )
        headlinesTitle?.measure(
            MeasureSpec.makeMeasureSpec(rightColumnWidth - spacingBetweenColumns, MeasureSpec.EXACTLY),
            unspecifiedMeasureSpec
        )
        // Cap example with 5 dp = 10 px: a latest issue of 600 and a title of 40 give AT_MOST 550,
        // so title, gap and headlines end by 600. A negative result is clamped to 0.
        headlinesView?.measure(
            MeasureSpec.makeMeasureSpec(rightColumnWidth - spacingBetweenColumns, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                (latestIssueView.measuredHeight - (headlinesTitle?.measuredHeight ?: 0) - spacingBetweenHeadlines).coerceAtLeast(0),
                MeasureSpec.AT_MOST
            )
        )

        previousIssuesTitleHeader.measure(widthMeasureSpec, unspecifiedMeasureSpec)

        setMeasuredDimension(
            measuredWidth,
            latestIssueView.measuredHeight + spacingBetweenSections + previousIssuesTitleHeader.measuredHeight + spacingBetweenHeadlines
        )
    }
}
