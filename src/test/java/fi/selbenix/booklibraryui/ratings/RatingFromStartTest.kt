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
            assertFalse(summaries.readText().contains(WINTER_ROADS))
            UserProfile.newInstance(ApplicationProvider.getApplicationContext<Application>()).distfreeToken = "subscriber-token-1"
            val library = openBooksTab()
            tapText(library, "Winter Roads")
            awaitOnMainLooper { shownViews(library, R.id.booklibraryui_detail_secondary_rate_button).isNotEmpty() }
            // The rate button answers once the details page's presenter is made (with the book event logger).
            awaitOnMainLooper { fi.selbenix.booklibraryui.Provider.bookEventLogger.isSet }
            shownViews(library, R.id.booklibraryui_detail_secondary_rate_button).first().performClick()
            awaitOnMainLooper { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, 3, 3L)
            awaitOnMainLooper {
                val summary = JSONObject(summaries.readText()).getJSONObject("summaries").optJSONObject(WINTER_ROADS)
                summary != null && summary.getInt("count") == 1 && summary.getDouble("average") == 4.0
            }
        } finally {
            stub.stop()
        }
    }

    private companion object {
        const val WINTER_ROADS = "1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c02"
    }
}
