/*
 * Stores a token and user name in the profile before the library starts; the stub's entitlements
 * service does not know that token. The test waits for the app to sign the user out and checks
 * that the settings page says so.
 */
package fi.selbenix.maggio.library.entitlements

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapDescribed
import fi.selbenix.maggio.library.visibleTexts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The entitlements service refusing the user's token (HTTP 401) signs the user out. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class EntitlementsUnauthorizedTest {

    @Test
    fun theServiceAnswering401LogsTheUserOut() {
        val stub = startStubOnAppPort()
        try {
            // A user signed in earlier with a token the stub's entitlements service does not know.
            val userProfile = UserProfile.newInstance(ApplicationProvider.getApplicationContext<Application>())
            userProfile.distfreeToken = "revoked-token"
            userProfile.userName = "subscriber@example.com"
            // The profile must count as authenticated before the start, or the wait for it to
            // become false would prove nothing.
            assertTrue(userProfile.isAuthenticated)

            val library = startLibrary()
            // The app's sign-out has to be seen through this profile instance, which was created
            // before the library.
            awaitOnMainLooper { !userProfile.isAuthenticated }
            tapDescribed(library, "Settings")
            assertTrue(visibleTexts(library).any { it.contains("Signed in: false") })
        } finally {
            stub.stop()
        }
    }
}
