/*
 * Opens the launch activity with a VIEW intent of the app's login scheme whose query carries a
 * token and a user name. The test checks that the launch activity finishes after starting the
 * library and that the profile now holds both values. It also checks that entitlements refreshed
 * with that token grant everything.
 */
package fi.selbenix.maggio.library.login

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.installManifestProviders
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * The return from the external sign-in page: the app opened with a URI of its login scheme
 * carrying the user's token.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ExternalLoginTest {

    @Test
    fun anExternalLoginIntentCompletesAndStartsTheLibrary() {
        val stub = startStubOnAppPort()
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            installManifestProviders()
            // The user value is percent-encoded, so the userName assert below also checks that the
            // query is decoded.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("timesunion-login://signed-in?token=subscriber-token-1&user=subscriber%40example.com"))
                .setClass(app, LaunchActivity::class.java)
            val launch = Robolectric.buildActivity(LaunchActivity::class.java, link).setup()

            val library = awaitStartedActivity()
            assertEquals(LibraryActivity::class.java.name, library.component?.className)
            // Finishing the launch activity leaves only the library on the way back.
            assertTrue(launch.get().isFinishing)
            // The token became the user's, and the entitlements were refreshed with it before the start.
            val userProfile = UserProfile.newInstance(app)
            assertEquals("subscriber-token-1", userProfile.distfreeToken)
            assertEquals("subscriber@example.com", userProfile.userName)
            // The entitlements are checked right after the start with no wait, so the refresh must
            // already be done by then.
            assertTrue(Provider.async!!.entitlementsProvider!!.hasAccessToEverything)
        } finally {
            stub.stop()
        }
    }
}
