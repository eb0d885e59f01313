/*
 * Wraps a ViewPager whose inner PagerAdapter creates, adds and removes the Swiper.Adapter's page
 * views, and turns page changes into paired delegate calls. appearedPage is the shared state:
 * pageAppeared and pageDisappeared keep at most one page announced, each appearance preceded by
 * the previous page's disappearance.
 */
package fi.selbenix.swiper

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Horizontally swiped pages from a [Swiper.Adapter]. The delegate hears when a page comes on
 * screen and when it leaves.
 */
@SuppressLint("ViewConstructor")
class SwiperView(
    context: Context,
    private val adapter: Swiper.Adapter,
    private val delegate: Swiper.Delegate?,
) : ViewPager(context) {

    /**
     * Index last announced to the delegate, or -1 when none is.
     */
    private var appearedPage = -1

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int = adapter.pageCount

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = adapter.createPageView(container, position)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            val view = item as View
            container.removeView(view)
            adapter.destroyPageView(view, position)
        }

        // Each page is keyed by its own view, so instantiateItem must return the view it added.
        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        // Pages are rebuilt on reloadData, because their content may have moved.
        override fun getItemPosition(item: Any): Int = POSITION_NONE
    }

    val currentPageIndex: Int
        get() = currentItem

    init {
        id = View.generateViewId()
        setAdapter(pagerAdapter)
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pageAppeared(position)
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Announces the current page once attached, if nothing is announced yet and there are
        // pages.
        if (appearedPage == -1 && adapter.pageCount > 0) {
            pageAppeared(currentItem)
        }
    }

    fun setCurrentPageIndex(pageIndex: Int, animated: Boolean) {
        // Selecting the current item fires no page change, so it is announced directly;
        // pageAppeared drops it if already announced.
        if (pageIndex == currentItem) {
            pageAppeared(pageIndex)
            return
        }
        setCurrentItem(pageIndex, animated)
    }

    /**
     * Rebuilds the pages after the adapter's pages changed.
     */
    fun reloadData() {
        pagerAdapter.notifyDataSetChanged()
        // With no pages the shown page is withdrawn; otherwise an unannounced page is announced
        // only while attached, else onAttachedToWindow does it.
        if (adapter.pageCount == 0) {
            pageDisappeared()
        } else if (appearedPage == -1 && isAttachedToWindow) {
            pageAppeared(currentItem)
        }
    }

    private fun pageAppeared(pageIndex: Int) {
        if (pageIndex == appearedPage) {
            return
        }
        // E.g. going from page 2 to 3 sends onPageDidDisappear(2), then onPageDidAppear(3).
        pageDisappeared()
        appearedPage = pageIndex
        delegate?.onPageDidAppear(pageIndex)
    }

    private fun pageDisappeared() {
        val previous = appearedPage
        if (previous >= 0) {
            appearedPage = -1
            delegate?.onPageDidDisappear(previous)
        }
    }
}
