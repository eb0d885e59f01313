package fi.selbenix.maggio.library

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.editions.awaitStartedReader
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.provider.LibraryProvider
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.startSignInForResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * What the app starts, as Android finds it in the manifest: the web sign-in screen and the debug link resolve to
 * activities, and the Downloads tab's delete reaches the issues provider.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ManifestTest {

    @Test
    fun theWebLoginAndTheDebugLinkResolveAndADownloadsDeleteReachesTheIssuesProvider() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            val packageManager = library.packageManager
            startSignInForResult(library)
            val login = shadowOf(library).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, packageManager.resolveActivity(login, 0)?.activityInfo?.name)
            val debugLink = Intent(Intent.ACTION_VIEW, Uri.parse("${library.getString(R.string.m_login_url_scheme)}://set?token=t"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            assertEquals(LaunchActivity::class.java.name, packageManager.resolveActivity(debugLink, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)

            tapText(library, "Latest issues")
            awaitOnMainLooper { "December 15, 2026" in visibleTexts(library) }
            tapText(library, "December 15, 2026")
            awaitStartedReader()
            tapText(library, "Downloads")
            awaitOnMainLooper { "December 15, 2026" in visibleTexts(library) }
            tapText(library, library.getString(R.string.ui_delete_issues))
            tapText(library, library.getString(R.string.ui_delete_items_select_all))
            tapText(library, library.getString(R.string.ui_delete_items_delete))
            awaitOnMainLooper { library.getString(R.string.ui_my_library_empty_msg) in visibleTexts(library) }
            val update = shadowOf(library.contentResolver).updateStatements.last()
            assertTrue("the delete's update went to ${update.contentProvider}", update.contentProvider is LibraryProvider)
        } finally {
            stub.stop()
        }
    }
}
