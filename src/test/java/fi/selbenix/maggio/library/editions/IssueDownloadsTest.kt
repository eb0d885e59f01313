package fi.selbenix.maggio.library.editions

import android.webkit.WebView
import android.widget.TextView
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.shownViews
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.visibleTexts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * Issue downloads from the app's start: an entitled issue downloads with progress into the Downloads tab,
 * which deletes it; an issue the user is not entitled to is refused with the paywall about it.
 * (One test: the app's editions stay those of the first start in a test JVM.)
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class IssueDownloadsTest {

    @Test
    fun anEntitledIssueDownloadsIntoDownloadsWhichDeletesItAndANotEntitledOneIsRefused() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            tapText(library, "Latest issues")
            awaitOnMainLooper { "December 15, 2026" in visibleTexts(library) }

            // The free issue: its cover shows the download's progress, and the downloaded issue opens.
            tapText(library, "December 15, 2026")
            awaitStartedReader()
            val progress = viewsOf<TextView>(library).filter { it.id == R.id.m_progress_text }.map { it.text.toString() }
            assertTrue(progress.toString(), progress.any { it.startsWith("100% ") })

            tapText(library, "Downloads")
            awaitOnMainLooper { "December 15, 2026" in visibleTexts(library) }
            // The Downloads tab's delete bar: edit, select all, delete.
            tapText(library, library.getString(R.string.ui_delete_issues))
            tapText(library, library.getString(R.string.ui_delete_items_select_all))
            tapText(library, library.getString(R.string.ui_delete_items_delete))
            awaitOnMainLooper {
                library.getString(R.string.ui_my_library_empty_msg) in visibleTexts(library) && "December 15, 2026" !in visibleTexts(library)
            }

            // The subscribers' issue: the paywall about it instead of a download.
            fun paywallShown() = shownViews(library).filterIsInstance<WebView>()
                .any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("Subscribe to read on") == true }
            tapText(library, "Latest issues")
            assertFalse(paywallShown())
            tapText(library, "December 16, 2026")
            awaitOnMainLooper { paywallShown() }
        } finally {
            stub.stop()
        }
    }
}
