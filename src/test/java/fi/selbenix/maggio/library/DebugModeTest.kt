package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.AlphaBuildSettings
import io.jsonwebtoken.Jwts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

/**
 * A debug-mode deep link with a JWT that the app's embedded key did not sign leaves debug mode off.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DebugModeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aJwtNotSignedByTheEmbeddedKeyLeavesDebugModeOff() {
        val preferences = app.getSharedPreferences("debug-mode-test", Context.MODE_PRIVATE)
        // Well-formed and for this app, but signed with a key of the test's own.
        val keyPair = Jwts.SIG.ES256.keyPair().build()
        val token = Jwts.builder()
            .claim("debug_mode", true)
            .claim("application_id", app.packageName)
            .expiration(Date(System.currentTimeMillis() + 3_600_000))
            .signWith(keyPair.private)
            .compact()

        AlphaBuildSettings.alphaBuild = false
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("timesunion://set?token=$token"))
        assertTrue(DebugMode.didReceiveJwt(preferences, link))
        DebugMode.setDebugModeIfNeeded(app, preferences)
        assertFalse(AlphaBuildSettings.alphaBuild)

        // Nor does an unsigned token.
        val unsigned = Jwts.builder().claim("debug_mode", true).claim("application_id", app.packageName).compact()
        DebugMode.didReceiveJwt(preferences, Intent(Intent.ACTION_VIEW, Uri.parse("timesunion://set?token=$unsigned")))
        DebugMode.setDebugModeIfNeeded(app, preferences)
        assertFalse(AlphaBuildSettings.alphaBuild)
    }
}
