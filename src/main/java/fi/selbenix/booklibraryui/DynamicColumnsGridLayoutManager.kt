/*
 * A grid layout manager that recomputes its column count from the current width and maxColumnWidth
 * before each layout pass. It never uses fewer than two columns.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.floor
import kotlin.math.max

class DynamicColumnsGridLayoutManager(context: Context) : GridLayoutManager(context, 1) {
    var maxColumnWidth: Int = 0

    private fun updateSpanCount() {
        if (maxColumnWidth == 0) {
            spanCount = 2
        } else {
            // For example, a width of 1000 and maxColumnWidth 300 gives floor(3.33) = 3 columns.
            spanCount = max(2, floor(width.toFloat() / maxColumnWidth).toInt())
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        updateSpanCount()
        super.onLayoutChildren(recycler, state)
    }
}
