package fi.selbenix.swiper

import android.view.View
import android.view.ViewGroup

/**
 * The parts of a page swiper: the [Adapter] that makes the page views and the [Delegate] told
 * which page is on screen.
 */
object Swiper {
    interface Adapter {
        val pageCount: Int

        /**
         * A view for page [pageIndex]; the swiper adds it to [container] itself.
         */
        fun createPageView(container: ViewGroup, pageIndex: Int): View

        /**
         * The swiper no longer shows [pageView] (it has been removed from its container).
         */
        fun destroyPageView(pageView: View, pageIndex: Int) {}
    }

    interface Delegate {
        fun onPageDidAppear(pageIndex: Int)

        fun onPageDidDisappear(pageIndex: Int)
        fun onPan(percent: Float, leftPageIndex: Int, direction: Int) {}
    }
}
