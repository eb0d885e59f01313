/*
 * Drives a TabBarController inside a Robolectric-built activity whose layout stacks a fragment
 * container above a BottomNavigationView, with two tabs whose pages are plain TextViews. The test
 * selects tabs through the bar and through switchToTab, opens a nested page with openFragment and
 * goes back with TabFragment.handleBackPressed, reading the visible page after each step through
 * shownText. Every change is followed by idling the main looper, because fragment transactions
 * commit asynchronously there and the assertions would otherwise still see the previous page.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Application
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TabBarControllerTest {

    /**
     * Its whole view is one TextView showing the "text" argument, so shownText can tell which page
     * is on screen by its text alone.
     */
    class TextFragment : Fragment() {
        override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(requireContext()).apply { text = requireArguments().getString("text") }

        companion object {
            /**
             * The text travels in the arguments Bundle, not a constructor parameter, so the
             * fragment manager can still recreate the fragment through its no-argument
             * constructor.
             */
            fun of(text: String) = TextFragment().apply { arguments = Bundle().apply { putString("text", text) } }
        }
    }

    /**
     * Each instance gets a fresh generated view id, and that id is also the tab's menu item id in
     * the bar, which lets the test select a tab by assigning getId() to the bar's selectedItemId.
     */
    class TestTab(private val title: String) : ITab {
        private val id = View.generateViewId()
        override fun getId(): Int = id
        override val identifierInfo = ITab.IdentifierInfo(0, 0)
        override val localInfo = ITab.LocalInfo(title, null)
        /**
         * Builds a new page on every call, titled with the tab's title plus " page", e.g. "News
         * page".
         */
        override fun fragment(): Fragment = TextFragment.of("$title page")
    }

    class HostActivity : AppCompatActivity() {
        lateinit var bar: BottomNavigationView
        val containerId = View.generateViewId()

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme must be set before super.onCreate: BottomNavigationView requires a
            // MaterialComponents theme and throws when created under another one.
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
            super.onCreate(savedInstanceState)
            bar = BottomNavigationView(this)
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero height with weight 1 makes the container take all the height the bar
                // leaves; its generated id is the container the controller is given for its tab
                // fragments.
                addView(FrameLayout(this@HostActivity).apply { id = containerId }, LinearLayout.LayoutParams(-1, 0, 1f))
                addView(bar)
            })
        }
    }

    /**
     * Takes the first TabFragment that isn't hidden, then the fragment in that tab's own child
     * container, and returns its TextView text; any missing step gives null. It relies on inactive
     * tabs being hidden rather than removed.
     */
    private fun shownText(activity: HostActivity): String? =
        activity.supportFragmentManager.fragments.filterIsInstance<TabFragment>()
            .firstOrNull { !it.isHidden }
            ?.childFragmentManager?.findFragmentById(fi.selbenix.common.R.id.tab_fragment_container)
            ?.view?.let { (it as? TextView)?.text?.toString() }

    @Test
    fun tappingATabShowsItsPageAndBackLeavesAPageOpenedInTheTab() {
        // setup() takes the activity through create, start and resume, so the bar and container
        // exist before the controller is built.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val news = TestTab("News")
        val issues = TestTab("Issues")
        val selected = mutableListOf<ITab>()
        // The callback records every selected tab, including the initial news selection made while
        // the controller is built, which is why the list later reads news, then issues.
        val controller = TabBarController(activity, activity.supportFragmentManager, activity.bar, null,
            activity.containerId, listOf(news, issues), news, { _, tab -> selected.add(tab) }, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Menu items follow the order of the tabs list and take their titles from each tab's
        // localInfo.
        assertEquals(listOf("News", "Issues"), (0 until activity.bar.menu.size()).map { activity.bar.menu.getItem(it).title.toString() })
        assertEquals("News page", shownText(activity))

        activity.bar.selectedItemId = issues.getId()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(issues, controller.currentTab)
        assertEquals("Issues page", shownText(activity))
        assertEquals(listOf<ITab>(news, issues), selected)

        // The detail page goes onto the current tab's own stack, Issues here, and replaces its
        // visible page.
        controller.openFragment(TextFragment.of("Issue detail"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Issue detail", shownText(activity))
        // True means the press was used up by popping the detail page off the tab's stack.
        assertTrue(TabFragment.handleBackPressed(activity.supportFragmentManager))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Issues page", shownText(activity))
        // At the tab's root, back goes on to the activity.
        assertFalse(TabFragment.handleBackPressed(activity.supportFragmentManager))

        // The first tab kept its page while hidden.
        controller.switchToTab(news)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("News page", shownText(activity))
        // Switching in code also moves the bar's selection, so bar and controller stay in step.
        assertEquals(news.getId(), activity.bar.selectedItemId)
    }
}
