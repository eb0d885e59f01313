package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.awaitPurchaseFlowPages
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * The app config's show-on-launch screens: the stub's "offer" trigger returns shouldShow false, its
 * "welcome" trigger true.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class WelcomeScreensTest {

    @Test
    fun aScreenWhoseTriggerReturnsTrueShowsAtLaunchAndOneReturningFalseDoesNot() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            val pages = awaitPurchaseFlowPages(library)
            assertEquals(1, pages.size)
            val html = shadowOf(pages.single()).lastLoadDataWithBaseURL.data
            assertTrue(html.contains("Welcome to the Times Union"))

            // Both triggers ran in the app's JavaScript engine and their states were kept.
            val preferences = WelcomeViewPresenter.preferences(library)
            assertEquals("{\"shown\":1}", preferences.getString("trigger_state_identifier_welcome", null))
            assertEquals("{}", preferences.getString("trigger_state_identifier_offer", null))
        } finally {
            stub.stop()
        }
    }
}
