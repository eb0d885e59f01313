package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.common.R

/**
 * The container of one tab: it holds the tab's root fragment and the pages opened inside the tab
 * on its own back stack, so each tab keeps its own navigation.
 */
class TabFragment : Fragment() {

    private var rootFragmentFactory: (() -> Fragment)? = null

    val rootFragment: Fragment?
        get() = if (isAdded) childFragmentManager.findFragmentByTag(ROOT_TAG) else null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.richie_tab_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored tab gets its fragments back from the child fragment manager.
        if (childFragmentManager.findFragmentByTag(ROOT_TAG) == null) {
            rootFragmentFactory?.invoke()?.let { root ->
                childFragmentManager.beginTransaction()
                    .add(R.id.tab_fragment_container, root, ROOT_TAG)
                    .commitNow()
            }
        }
    }

    /**
     * Opens [fragment] in this tab over its current page.
     */
    fun openFragment(fragment: Fragment) {
        if (!isAdded || childFragmentManager.isStateSaved) {
            return
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.tab_fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Leaves the page on top of this tab. Returns false when the tab shows its root.
     */
    fun popFragment(): Boolean {
        if (!isAdded || childFragmentManager.backStackEntryCount == 0 || childFragmentManager.isStateSaved) {
            return false
        }
        childFragmentManager.popBackStack()
        return true
    }

    fun popToRoot() {
        if (!isAdded || childFragmentManager.backStackEntryCount == 0 || childFragmentManager.isStateSaved) {
            return
        }
        val first = childFragmentManager.getBackStackEntryAt(0)
        childFragmentManager.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Tells the page on top (and the root under it) whether the tab is now shown.
     */
    internal fun onTabVisibilityChanged(visible: Boolean) {
        if (!isAdded) {
            return
        }
        val shown = childFragmentManager.findFragmentById(R.id.tab_fragment_container)
        listOfNotNull(rootFragment, shown).distinct().forEach { child ->
            @Suppress("DEPRECATION")
            child.userVisibleHint = visible
            (child as? TabVisibility)?.onTabVisibilityChanged(visible)
        }
    }

    companion object {
        private const val ROOT_TAG = "tab_root"

        fun newInstance(rootFragmentFactory: () -> Fragment): TabFragment =
            TabFragment().apply { this.rootFragmentFactory = rootFragmentFactory }

        /**
         * Pops a page of the shown tab in [fragmentManager]. Returns false when the shown tab is
         * at its root, so back goes on to the activity.
         */
        @JvmStatic
        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            val shownTab = fragmentManager.fragments
                .filterIsInstance<TabFragment>()
                .firstOrNull { it.isAdded && !it.isHidden }
                ?: return false
            return shownTab.popFragment()
        }
    }
}
