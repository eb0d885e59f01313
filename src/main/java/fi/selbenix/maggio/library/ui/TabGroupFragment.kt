/*
 * Lays out a scrollable TabLayout above a frame that fills the rest of the height. It then hands
 * the TabLayout, the frame's id, the child fragment manager and the group's tabs to a
 * TabBarController. The controller exists from onViewCreated to onDestroyView. The tabs come only
 * from newInstance, as a plain field.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.ui.tabbar.TabBarController

/**
 * The page of a tab group: the group's tabs in a row of tabs on top, each with its own page.
 */
class TabGroupFragment : Fragment() {

    /**
     * Held as a field, not in the arguments; while it is empty no controller is made and the frame
     * stays blank.
     */
    private var tabs: List<LibraryViewController.LibraryTab> = emptyList()
    private var tabBarController: TabBarController? = null
    /**
     * Generated once per fragment instance and given both to the frame and to the controller, so
     * both refer to the same view.
     */
    private val containerId = View.generateViewId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TabLayout(context).apply {
                id = View.generateViewId()
                tabMode = TabLayout.MODE_SCROLLABLE
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // A height of 0 with weight 1 makes the frame take all the height the tab row leaves.
            addView(FrameLayout(context).apply { id = containerId },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Relies on onCreateView adding the TabLayout as the first child.
        val tabLayout = (view as ViewGroup).getChildAt(0) as TabLayout
        if (tabs.isNotEmpty()) {
            tabBarController = TabBarController(
                requireActivity(), childFragmentManager, null, tabLayout, containerId,
                tabs, tabs.first(), null, true,
            )
        }
    }

    override fun onDestroyView() {
        // Cleared so no controller outlives the view it was built on; the next onViewCreated makes
        // a new one.
        tabBarController?.onDestroyView()
        tabBarController = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(tabs: List<LibraryViewController.LibraryTab>): TabGroupFragment =
            TabGroupFragment().apply { this.tabs = tabs }
    }
}
