/*
 * Builds the bar items from the tabs and sends the bar's selections to selectTab, which hides the
 * old tab's TabFragment and shows or adds the new one in one transaction. The fragments are found
 * again by a tag made from the tab id, so the fragment manager, not this class, holds them. When
 * code switches tabs, syncBarSelection then moves the bar's selection to match. Reselecting a tab
 * pops it to its root. Once onDestroyView clears the fragment manager, selectTab returns at once.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Log

/**
 * Shows [tabs] in a bottom navigation bar or a top tab layout, and the selected tab's
 * [TabFragment] in [containerId]. Each tab keeps its fragment (and the pages opened in it) while
 * another tab is shown. After [onDestroyView] every call does nothing.
 */
class TabBarController(
    activity: Activity,
    fragmentManager: FragmentManager?,
    bottomTabBar: BottomNavigationView?,
    tabTabBar: TabLayout?,
    private val containerId: Int,
    tabs: List<ITab>,
    initialTab: ITab,
    tabSelectionListener: TabSelectionListener?,
    showLabels: Boolean,
) {
    /**
     * Called after the new tab's fragment is committed and shown, and only while the activity is
     * still held.
     */
    fun interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    /**
     * These are nullable so onDestroyView can drop them and leave later calls with nothing to act
     * on.
     */
    private var activity: Activity? = activity
    private var fragmentManager: FragmentManager? = fragmentManager
    private var bottomTabBar: BottomNavigationView? = bottomTabBar
    private var tabTabBar: TabLayout? = tabTabBar
    private var tabSelectionListener: TabSelectionListener? = tabSelectionListener
    private val tabs: List<ITab>

    /**
     * Set only after a committed switch, so it names the tab whose fragment is on screen.
     */
    var currentTab: ITab? = null
        private set

    /**
     * Each TabLayout tab carries its ITab as its tag (set in init), which is how a selection is
     * traced back to a tab.
     */
    private val tabLayoutListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            (tab.tag as? ITab)?.let { selectTab(it) }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit

        override fun onTabReselected(tab: TabLayout.Tab) {
            (tab.tag as? ITab)?.let { tabFragment(it)?.popToRoot() }
        }
    }

    init {
        // A bottom bar holds only so many items; the tabs after that are left out.
        val maxItems = bottomTabBar?.maxItemCount ?: Int.MAX_VALUE
        if (tabs.size > maxItems) {
            Log.warn("Only $maxItems tabs fit in the tab bar, ${tabs.size} given")
        }
        // For example, with a max item count of 5 and 7 tabs, the last 2 are dropped; without a
        // bottom bar the limit is Int.MAX_VALUE and none are dropped.
        this.tabs = tabs.take(maxItems)

        bottomTabBar?.let { bar ->
            bar.menu.clear()
            this.tabs.forEachIndexed { index, tab ->
                val item = bar.menu.add(Menu.NONE, tab.getId(), index, title(activity, tab))
                icon(activity, tab)?.let { item.icon = it }
            }
            bar.labelVisibilityMode = if (showLabels) {
                NavigationBarView.LABEL_VISIBILITY_LABELED
            } else {
                NavigationBarView.LABEL_VISIBILITY_UNLABELED
            }
            bar.setOnItemSelectedListener { item ->
                val tab = this.tabs.firstOrNull { it.getId() == item.itemId } ?: return@setOnItemSelectedListener false
                selectTab(tab)
                true
            }
            bar.setOnItemReselectedListener { item ->
                this.tabs.firstOrNull { it.getId() == item.itemId }?.let { tabFragment(it)?.popToRoot() }
            }
        }
        tabTabBar?.let { bar ->
            bar.removeAllTabs()
            this.tabs.forEach { tab ->
                bar.addTab(bar.newTab().setText(title(activity, tab)).setIcon(icon(activity, tab)).setTag(tab), false)
            }
            bar.addOnTabSelectedListener(tabLayoutListener)
        }
        // An initial tab that is not in the list, for example one dropped above, falls back to the
        // first tab; with no tabs nothing is shown.
        val firstTab = if (this.tabs.contains(initialTab)) initialTab else this.tabs.firstOrNull()
        firstTab?.let { switchToTab(it) }
    }

    fun hasTab(tab: ITab): Boolean = tabs.contains(tab)

    /**
     * Selects [tab] in the bar and shows it. A tab that is not in the bar is ignored.
     */
    fun switchToTab(tab: ITab) {
        if (!tabs.contains(tab)) {
            return
        }
        selectTab(tab)
        syncBarSelection(tab)
    }

    /**
     * Opens [fragment] inside the current tab.
     */
    fun openFragment(fragment: Fragment) {
        currentTab?.let { tabFragment(it)?.openFragment(fragment) }
    }

    fun popAllTabsToRoot() {
        tabs.forEach { tabFragment(it)?.popToRoot() }
    }

    /**
     * After the activity has been restored, makes the bar show the tab that is on screen.
     */
    fun checkTabBarState() {
        currentTab?.let { syncBarSelection(it) }
    }

    fun onDestroyView() {
        bottomTabBar?.setOnItemSelectedListener(null)
        bottomTabBar?.setOnItemReselectedListener(null)
        tabTabBar?.removeOnTabSelectedListener(tabLayoutListener)
        bottomTabBar = null
        tabTabBar = null
        fragmentManager = null
        activity = null
        tabSelectionListener = null
    }

    private fun selectTab(tab: ITab) {
        val fm = fragmentManager ?: return
        // A transaction committed after the state is saved throws, so the switch is skipped.
        if (fm.isStateSaved || fm.isDestroyed) {
            return
        }
        val previous = currentTab
        // If the same tab's fragment is gone, the code goes on and adds a new one instead of
        // returning.
        if (previous == tab && tabFragment(tab) != null) {
            return
        }
        val transaction = fm.beginTransaction()
        // The old tab is hidden, not removed, so its fragment and back stack stay for when it is
        // shown again.
        previous?.let { tabFragment(it) }?.let { transaction.hide(it) }
        val existing = tabFragment(tab)
        val shown = if (existing != null) {
            transaction.show(existing)
            existing
        } else {
            TabFragment.newInstance { tab.fragment() }.also { transaction.add(containerId, it, tagFor(tab)) }
        }
        // commitNow makes the new fragment findable by its tag and added before the visibility
        // calls below.
        transaction.commitNow()
        currentTab = tab
        previous?.let { tabFragment(it) }?.onTabVisibilityChanged(false)
        shown.onTabVisibilityChanged(true)
        activity?.let { tabSelectionListener?.onTabSelected(it, tab) }
    }

    private fun syncBarSelection(tab: ITab) {
        bottomTabBar?.let { bar ->
            if (bar.selectedItemId != tab.getId()) {
                // Done only when the bar shows another item, which is the case when the switch
                // came from code.
                bar.menu.findItem(tab.getId())?.isChecked = true
            }
        }
        tabTabBar?.let { bar ->
            val index = tabs.indexOf(tab)
            if (index >= 0 && bar.selectedTabPosition != index) {
                // The listener is detached so that this programmatic select does not call
                // selectTab a second time.
                bar.removeOnTabSelectedListener(tabLayoutListener)
                bar.getTabAt(index)?.select()
                bar.addOnTabSelectedListener(tabLayoutListener)
            }
        }
    }

    private fun tabFragment(tab: ITab): TabFragment? =
        fragmentManager?.findFragmentByTag(tagFor(tab)) as? TabFragment

    /**
     * For example, a tab with id 3 gets the tag "tab_3".
     */
    private fun tagFor(tab: ITab): String = "tab_${tab.getId()}"

    private fun title(activity: Activity, tab: ITab): String =
        tab.localInfo?.title ?: activity.getString(tab.identifierInfo.titleId)

    /**
     * An icon id of 0 means no icon, so the result is null.
     */
    private fun icon(activity: Activity, tab: ITab) =
        tab.localInfo?.icon ?: tab.identifierInfo.iconId.takeIf { it != 0 }?.let { ContextCompat.getDrawable(activity, it) }
}
