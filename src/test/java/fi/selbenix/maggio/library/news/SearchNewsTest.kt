/*
 * Opens news search from the top bar and queries the stub through the app config's search URL
 * template. A word must list the matching titles in order, and a blank query must leave the listed
 * results unchanged. The test waits for the search button, clicks it, and polls for
 * SearchNewsFragment's view, which can be nested in child fragments. Only the three known feed
 * titles are compared, so other on-screen texts do not matter.
 */
package fi.selbenix.maggio.library.news

import android.os.Looper
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** News search from the top bar, against the app config's search URL template (the stub searches its feed). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
class SearchNewsTest {

    @Test
    fun aWordListsTheMatchingArticlesAndAnEmptyQueryChangesNothing() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            // The button must be shown before the click, or the click would find no view or reach
            // a hidden one.
            awaitOnMainLooper { library.findViewById<android.view.View>(R.id.m_appbar_search_button)?.isShown == true }
            library.findViewById<android.view.View>(R.id.m_appbar_search_button).performClick()
            var search: SearchNewsFragment? = null
            awaitOnMainLooper {
                search = searchFragment(library.supportFragmentManager)
                search?.view != null
            }
            val searchView = search!!.requireView().findViewById<SearchView>(R.id.m_search_news_search_view)
            // Keeps only the known titles, in on-screen order, so the check ignores other text in
            // the fragment.
            fun titles() = textsOnScreen(search!!.requireView()).filter { it in TITLES }

            searchView.setQuery("harbor", true)
            awaitOnMainLooper { titles().isNotEmpty() }
            val found = titles()
            // The lowercase query still matches "Harbor bridge…", so the search ignores case for
            // this title.
            assertEquals(listOf("Harbor bridge reopens after repairs", "Winter market opens at the harbor"), found)

            searchView.setQuery("   ", true)
            // Two seconds of looper time give any delayed search for the blank query a chance to
            // run before the list is compared again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(found, titles())
        } finally {
            stub.stop()
        }
    }

    /**
     * Searches depth first through each fragment's child fragment manager, and returns null if no
     * SearchNewsFragment is attached yet.
     */
    private fun searchFragment(manager: FragmentManager): SearchNewsFragment? =
        manager.fragments.firstNotNullOfOrNull { it as? SearchNewsFragment ?: searchFragment(it.childFragmentManager) }

    private companion object {
        val TITLES = setOf(
            "Harbor bridge reopens after repairs",
            "Council votes on the new library budget",
            "Winter market opens at the harbor",
        )
    }
}
