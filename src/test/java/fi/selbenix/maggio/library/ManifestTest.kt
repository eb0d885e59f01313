package fi.selbenix.maggio.library

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.startSignInForResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * What the app starts, as Android finds it in the manifest: the web sign-in screen and the debug link resolve to
 * activities (the Downloads tab's delete reaching the issues provider is IssueDownloadsTest's).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ManifestTest {

    @Test
    fun theWebLoginAndTheDebugLinkResolve() {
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
        } finally {
            stub.stop()
        }
    }
}
