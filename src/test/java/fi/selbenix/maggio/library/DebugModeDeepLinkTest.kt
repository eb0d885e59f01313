package fi.selbenix.maggio.library

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.jakewharton.processphoenix.PhoenixActivity
import com.timesunion.newsapp.R
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity
import io.jsonwebtoken.Jwts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** The debug-mode deep link, opened at the app's launch screen. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DebugModeDeepLinkTest {

    @Test
    fun aDebugJwtThatDoesNotVerifyLeavesDebugModeOff() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // For this app and well-formed, but signed with a key of the test's own.
        val token = Jwts.builder()
            .claim("debug_mode", true)
            .claim("application_id", app.packageName)
            .expiration(Date(System.currentTimeMillis() + 3_600_000))
            .signWith(Jwts.SIG.ES256.keyPair().build().private)
            .compact()
        installManifestProviders()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("timesunion://set?token=$token")).setClass(app, LaunchActivity::class.java)
        Robolectric.buildActivity(LaunchActivity::class.java, link).setup()

        // The app tells that it received the token and restarts from the alert's button.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.ui_jwt_received_alert_message), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PhoenixActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // The restarted process's start checks the stored token, as LibraryApplication does.
        DebugMode.setDebugModeIfNeeded(app, AndroidVersionUtils.legacyPreferences(app))
        assertFalse(AlphaBuildSettings.isAlphaBuild)
    }
}
