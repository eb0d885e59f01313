/*
 * Runs three sign-in flows through the library against the stub, with signIn entering the given
 * credentials in the app's sign-in dialog. A correct password leads to a logged-in state with full
 * entitlements shown on the settings page. An empty password leads to the app's refusal toast with
 * no login. Logging out from settings clears the entitlements and shows the signed-out text.
 */
package fi.selbenix.maggio.library.login

import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.signIn
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapDescribed
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.visibleTexts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/**
 * Signing in at the sign-in provider's stand-in (the stub's /oauth2/token) from the welcome page's
 * Sign in link, which opens the app's OAuth2 sign-in dialog; and logging out on the settings page.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SignInTest {

    @Test
    fun signingInShowsTheSignedInStateAndTheEntitledContent() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            signIn(library, "subscriber@example.com", "secret")
            val async = Provider.async!!
            // The entitlements are refreshed with the user's token: the stub's subscriber has everything.
            awaitOnMainLooper { async.loginStateProvider.isLoggedIn && async.entitlementsProvider!!.hasAccessToEverything }
            tapDescribed(library, "Settings")
            // The failure message carries the shown texts, so a failed run shows what the page
            // held.
            assertTrue("settings page: ${visibleTexts(library)}", visibleTexts(library).any { it.contains("Signed in: true") })
        } finally {
            stub.stop()
        }
    }

    @Test
    fun anEmptyPasswordIsRefusedWithTheAppsMessage() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            signIn(library, "subscriber@example.com", "")
            val message = library.getString(R.string.ui_login_error_credentials_refused)
            // The toast is awaited first, so the login state below is checked only after the
            // refusal has been handled.
            awaitOnMainLooper { ShadowToast.showedToast(message) }
            assertFalse(Provider.async!!.loginStateProvider.isLoggedIn)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun loggingOutReturnsToTheSignedOutState() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            signIn(library, "subscriber@example.com", "secret")
            val async = Provider.async!!
            // Waiting for the login makes sure the log-out button acts on a signed-in state.
            awaitOnMainLooper { async.loginStateProvider.isLoggedIn }
            tapDescribed(library, "Settings")
            assertTrue("settings page: ${visibleTexts(library)}", visibleTexts(library).contains(library.getString(R.string.ui_settings_log_out)))
            tapText(library, library.getString(R.string.ui_settings_log_out))
            awaitOnMainLooper { !async.loginStateProvider.isLoggedIn }
            // The log-out also clears access to everything the subscriber had.
            assertFalse(async.entitlementsProvider!!.hasAccessToEverything)
            // Leaving settings and opening them again shows the page anew after the log-out.
            tapText(library, library.getString(R.string.ui_back_button))
            tapDescribed(library, "Settings")
            assertTrue(visibleTexts(library).any { it.contains("Signed in: false") })
        } finally {
            stub.stop()
        }
    }
}
