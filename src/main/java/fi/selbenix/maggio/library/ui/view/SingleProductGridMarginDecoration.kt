/*
 * Gives every cover half of an 8 dp margin on each side, so neighbouring covers end up 8 dp apart.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Helpers

/**
 * Even spacing around the covers of an issue grid.
 */
class SingleProductGridMarginDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val margin: Int = Helpers.convertDpToPixels(context, 8f).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer halving drops the odd pixel: a 21 px margin gives 10 px per side.
        outRect.set(margin / 2, margin / 2, margin / 2, margin / 2)
    }
}
