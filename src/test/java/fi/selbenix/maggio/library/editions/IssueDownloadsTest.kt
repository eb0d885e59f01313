package fi.selbenix.maggio.library.editions

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.provider.LibraryProvider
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
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Issue downloads from the app's start: the subscribers' issue is refused with the paywall about it; signed in
 * there as a subscriber (and the paywall closed), the download goes on with progress, and the Downloads tab lists the issue and deletes it.
 * (One test: the app's editions stay those of the first start in a test JVM.)
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class IssueDownloadsTest {

    @Test
    fun aNotEntitledIssueIsRefusedAndOnceEntitledDownloadsIntoDownloadsWhichDeletesIt() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            fun paywall() = shownViews(library).filterIsInstance<WebView>()
                .firstOrNull { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("Subscribe to read on") == true }
            tapText(library, "Latest issues")
            awaitOnMainLooper { "December 16, 2026" in visibleTexts(library) }
            assertTrue(paywall() == null)
            tapText(library, "December 16, 2026")
            awaitOnMainLooper { paywall() != null }

            // Signed in on the paywall as a subscriber, and the paywall closed: the download goes on, its progress
            // on the cover, and the issue opens.
            val page = paywall()!!
            assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "purchase-flow://sign-in"))
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.m_oauth2_user_name).setText("subscriber@example.com")
            dialog.findViewById<EditText>(R.id.m_oauth2_password).setText("secret")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            awaitOnMainLooper { Provider.async!!.loginStateProvider.isLoggedIn }
            assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "purchase-flow://close-view"))
            awaitStartedReader()
            val progress = viewsOf<TextView>(library).filter { it.id == R.id.m_progress_text }.map { it.text.toString() }
            assertTrue(progress.toString(), progress.any { it.startsWith("100% ") })

            tapText(library, "Downloads")
            awaitOnMainLooper { "December 16, 2026" in visibleTexts(library) }
            // The Downloads tab's delete bar: edit, select all, delete.
            tapText(library, library.getString(R.string.ui_delete_issues))
            tapText(library, library.getString(R.string.ui_delete_items_select_all))
            tapText(library, library.getString(R.string.ui_delete_items_delete))
            awaitOnMainLooper { library.getString(R.string.ui_my_library_empty_msg) in visibleTexts(library) }
            assertFalse("December 16, 2026" in visibleTexts(library))
            // The delete clears the issue's process state through the manifest's issues provider.
            val update = shadowOf(library.contentResolver).updateStatements.last()
            assertTrue("the delete's update went to ${update.contentProvider}", update.contentProvider is LibraryProvider)
        } finally {
            stub.stop()
        }
    }
}
