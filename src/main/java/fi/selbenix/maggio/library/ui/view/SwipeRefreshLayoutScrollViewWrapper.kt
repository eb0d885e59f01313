package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A pull-to-refresh layout around a scroll view that is not its direct child: a pull starts only
 * when [scrollView] is at its top.
 */
class SwipeRefreshLayoutScrollViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {

    private var scrollView: ScrollView? = null

    fun setScrollView(scrollView: ScrollView?) {
        this.scrollView = scrollView
    }

    override fun canChildScrollUp(): Boolean {
        val scrollView = scrollView ?: return super.canChildScrollUp()
        return scrollView.canScrollVertically(-1)
    }
}
