/*
 * Spaces and divides news list cells. getItemOffsets passes the view types around each cell to
 * NewsListColumnLayouter to get its margins. onDrawOver asks the same layouter whether a child
 * needs a divider and how far to inset it, then paints one shared, tinted drawable beneath that
 * child.
 */
package fi.selbenix.maggio.library.news.layouts

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.maggio.library.news.NewsListAdapter

class NewsListSpacingItemDecoration(
    private val layouter: NewsListColumnLayouter,
    private val separatorDrawable: Drawable,
    private val separatorColorProvider: Function1<Int, Int>,
) : RecyclerView.ItemDecoration() {
    /**
     * Wrapped once so that setTint works through DrawableCompat. The same wrapper gets a new tint
     * and new bounds for every divider drawn.
     */
    private val tintableDrawable = DrawableCompat.wrap(separatorDrawable)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Without an adapter there are no view types, so the offsets stay as the default
        // implementation set them.
        val adapter = parent.adapter ?: return

        val position = parent.getChildAdapterPosition(view)
        val previousType = adapter.getItemViewType(position - 1)

        val currentType = adapter.getItemViewType(position)
        // The integer view type is used as an ordinal index into NewsListAdapter.ViewType.
        val type = NewsListAdapter.ViewType.values()[currentType]

        val nextType = adapter.getItemViewType(position + 1)
        val margins =
            layouter.getCellMargins(cell = view, type, previousType = previousType, nextType = nextType)
        outRect.left = margins.left
        outRect.top = margins.top
        outRect.right = margins.right
        outRect.bottom = margins.bottom
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        val childCount = parent.childCount
        for (i in 0..childCount) {
            val child = parent.getChildAt(i) ?: continue
            val position = parent.getChildAdapterPosition(child)
            val adapter = parent.adapter ?: continue
            // Types are read at position, position + 1 and position + 2, and passed to the
            // layouter under these names.
            val previousViewType = adapter.getItemViewType(position)
            val viewType = adapter.getItemViewType(position + 1)
            val nextViewType = adapter.getItemViewType(position + 2)

            if (layouter.viewTypeNeedsBottomDivider(previousViewType, viewType, nextViewType)) {
                val horizontalOffset = layouter.horizontalPaddingForSeparator(previousViewType)
                val left = child.left + horizontalOffset
                val right = child.right - horizontalOffset
                val top = child.bottom
                // The divider starts at the child's bottom edge and is as tall as the unwrapped
                // drawable's intrinsic height. For example, left 0, right 1080 and an offset of 32
                // give horizontal bounds of 32 to 1048.
                val bottom = child.bottom + separatorDrawable.intrinsicHeight

                // The tint is set again for each child because all dividers share one drawable.
                tintableDrawable.setTint(separatorColorProvider.invoke(previousViewType))
                tintableDrawable.setBounds(left, top, right, bottom)
                tintableDrawable.draw(canvas)
            }
        }
    }
}
