/*
 * A grid layout manager that starts with one span and takes its column count from the layouter.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NewsListLayoutManager(
    context: Context,
    private val layouter: NewsListColumnLayouter
) : GridLayoutManager(context, 1) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // The span count is refreshed from the layouter before each layout pass.
        setSpanCount(layouter.getSpanCount())
        super.onLayoutChildren(recycler, state)
    }
}
