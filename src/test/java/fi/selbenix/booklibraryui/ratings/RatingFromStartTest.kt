/*
 * Drives the app end to end under Robolectric with a paused main looper. A stub server is started
 * on the app's port and a subscriber token is stored in the user profile. The books tab is opened
 * and the book's details page is reached by tapping its title. The test taps the rate button until
 * a rating dialog shows and picks one of its choices. It then polls the stub's ratings summaries
 * over HTTP until the book's entry holds one rating averaging 4.0. The stub is stopped in a
 * finally block, so a failing check does not leave its port taken.
 */
package fi.selbenix.booklibraryui.ratings

import android.app.Application
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.books.openBooksTab
import fi.selbenix.maggio.library.books.shownViews
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** From the app's start, a signed-in user rates a book on its details page, and the stub's ratings summary counts it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class RatingFromStartTest {

    @Test
    fun ratingABookChangesTheStubsSummary() {
        val stub = startStubOnAppPort()
        try {
            val summaries = URL("http://127.0.0.1:${StubServer.DEFAULT_PORT}/books/ratings/summaries")
            // This is checked first, so the later count of 1 can only come from this run's rating
            // and not from data the stub already held.
            assertFalse(summaries.readText().contains(WINTER_ROADS))
            // The token is stored before the books tab is opened, so the app already has a
            // signed-in profile when it starts.
            UserProfile.newInstance(ApplicationProvider.getApplicationContext<Application>()).distfreeToken = "subscriber-token-1"
            val library = openBooksTab()
            tapText(library, "Winter Roads")
            awaitOnMainLooper { shownViews(library, R.id.booklibraryui_detail_secondary_rate_button).isNotEmpty() }
            // A tap before the page's rating prompt is ready does nothing: the user taps again.
            var ticks = 0
            awaitOnMainLooper {
                // ticks counts the polls. With ticks++ % 10 == 0 the button is clicked on polls 0,
                // 10, 20 and so on, so a tap that came too early is repeated without clicking on
                // every poll.
                if (ticks++ % 10 == 0) shownViews(library, R.id.booklibraryui_detail_secondary_rate_button).first().performClick()
                ratingDialog() != null
            }
            val dialog = ratingDialog()!!
            // Position 3 with id 3 is the fourth choice, and the summary check below expects an
            // average of 4.0 from it.
            dialog.listView.performItemClick(null, 3, 3L)
            awaitOnMainLooper {
                // optJSONObject yields null while the stub has no entry for the book, so the poll
                // keeps going instead of throwing.
                val summary = JSONObject(summaries.readText()).getJSONObject("summaries").optJSONObject(WINTER_ROADS)
                summary != null && summary.getInt("count") == 1 && summary.getDouble("average") == 4.0
            }
        } finally {
            stub.stop()
        }
    }

    /** The shown rating prompt: the book's title over its star choices. */
    private fun ratingDialog(): AlertDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView != null }

    private companion object {
        const val WINTER_ROADS = "1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c02"
    }
}
