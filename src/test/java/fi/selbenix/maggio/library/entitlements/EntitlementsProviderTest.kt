/*
 * Tests the entitlements provider against a stub server on a free port, with an in-memory token
 * gateway and a purchases gateway that holds none. The test subscribes to the provider's update,
 * 401 and analytics streams before refreshing. With a known token it expects a Success,
 * "all_access" and a subscriber flag in the analytics data. With an unknown token it expects a 401
 * Failure and one unauthorized notice. Clearing afterwards empties the JWT, the entitlements and
 * the analytics data. Updates arrive asynchronously, so awaitUpdates pumps the main looper until
 * the list grows.
 */
package fi.selbenix.maggio.library.entitlements

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EntitlementsProviderTest {
    /**
     * Port 0 lets the system choose a free port, and baseUrl then gives the address for the
     * endpoint below.
     */
    private val server = StubServer.start(0)
    private val scope = MainScope()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val tokenGateway = object : TokenGateway {
        override var token: String? = null
    }
    private val noPurchases = object : PurchasedProductsGateway {
        override fun getPurchasedProducts(): InAppPurchaseDescriptions? = null
        override fun setPurchasedProducts(purchases: InAppPurchaseDescriptions?) = Unit
    }

    @After
    fun tearDown() {
        // The scope is cancelled before the server stops, so none of the provider's coroutines are
        // left calling a stopped server.
        scope.cancel()
        server.stop()
    }

    @Test
    fun entitledTokenGetsItsEntitlementsAndAnUnknownTokenIsRefused() {
        val gson = Gson()
        // shouldRefreshEntitlements always answers true, so an expiry check skips neither refresh.
        val provider = EntitlementsProvider(
            entitlementsEndpoint = EntitlementsEndpoint.create("${server.baseUrl()}/entitlements", "GET"),
            urlAsyncFactory = UrlAsyncFactory(AppdataNetworkingImpl(app)),
            tokenGateway = tokenGateway,
            purchasedProductsGateway = noPurchases,
            gson = gson,
            analyticsDataStore = EntitlementsAnalyticsDataStore(app, gson),
            shouldRefreshEntitlements = { true },
            scope = scope,
        )
        val updates = mutableListOf<EntitlementsUpdate>()
        var unauthorized = 0
        var analytics: Map<String, Any>? = null
        provider.entitlementsUpdate.subscribe { updates.add(it) }
        provider.unauthorizedResponseObservable.subscribe { unauthorized++ }
        provider.analyticsDataObservable.subscribe { analytics = it }

        tokenGateway.token = "subscriber-token-1"
        assertTrue(provider.refreshEntitlementsIgnoringExpiry())
        awaitUpdates(updates, 1)
        assertTrue(updates[0] is EntitlementsUpdate.Success)
        assertTrue("all_access" in provider.currentEntitlements)
        assertEquals(true, analytics?.get("subscriber"))

        tokenGateway.token = "no-such-token"
        provider.refreshEntitlementsIgnoringExpiry()
        awaitUpdates(updates, 2)
        // Index 1 because the first Success stays in the list, and the cast fails the test if the
        // second update is not a Failure.
        assertEquals(401, (updates[1] as EntitlementsUpdate.Failure).httpStatusCode)
        assertEquals(1, unauthorized)

        // The app's answer to a 401 is to log out, which clears the entitlements.
        provider.clearEntitlements()
        assertNull(provider.jwt)
        assertTrue(provider.currentEntitlements.isEmpty())
        // and what subscribes after it no longer gets the user's analytics attributes.
        assertTrue(provider.analyticsDataObservable.blockingFirst().isEmpty())
    }

    /**
     * Polls for up to 20 s. Each pass runs the main looper's queued work and sleeps 10 ms, and the
     * test fails with "timed out" once the deadline passes while fewer than count updates have
     * arrived.
     */
    private fun awaitUpdates(updates: List<EntitlementsUpdate>, count: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        while (updates.size < count) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}
