package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.common.Log

/**
 * Presents full-screen pages (settings, search, asset pages, purchase flows) over the library's
 * tabs in [containerId]. Each page goes on the fragment back stack, so the back button or
 * [popFragment] leaves it. After [invalidate] every call does nothing.
 */
class FragmentPresenter(
    private val containerId: Int,
    containerView: ViewGroup,
    fragmentManager: FragmentManager,
) {
    private var containerView: ViewGroup? = containerView
    private var fragmentManager: FragmentManager? = fragmentManager

    val presentedFragmentCount: Int
        get() = fragmentManager?.backStackEntryCount ?: 0

    fun presentFragment(fragment: Fragment, tag: String) {
        val fm = fragmentManager ?: return
        if (fm.isStateSaved || fm.isDestroyed) {
            Log.warn("Cannot present $tag: fragment manager state already saved")
            return
        }
        fm.beginTransaction()
            .add(containerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * Removes the page on top. Returns false when no page is presented.
     */
    fun popFragment(): Boolean {
        val fm = fragmentManager ?: return false
        if (fm.backStackEntryCount == 0 || fm.isStateSaved || fm.isDestroyed) {
            return false
        }
        fm.popBackStack()
        return true
    }

    fun invalidate() {
        containerView = null
        fragmentManager = null
    }
}
