/*
 * Starts the library against the stub, turns its welcome page into the paywall page through the
 * page's subscribe link, and then calls the page's JavaScript bridge directly to purchase or
 * restore. Outcomes are read from the last JavaScript the app evaluated in the page, from the
 * purchase and entitlements providers, and from toasts. The store client comes from
 * BillingServiceConnector.storeClientFactory. One test swaps in PaidStore before the library
 * starts and puts PlayBillingStandIn back afterwards.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitPurchaseFlowPages
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PlayBillingStandIn
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/**
 * The paywall page's purchase and restore, from the welcome page shown at launch, against Play
 * Billing's stand-in, where the user is unpaid. The page's buttons call the page bridge
 * (RichieAndroidPaywallJSI) as its script does; the page learns the outcome from the context the app
 * pushes to it.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PurchaseFlowTest {

    @Test
    fun aPurchaseAttemptLeavesTheUserUnpaidAndThePageSaysSo() {
        val stub = startStubOnAppPort()
        try {
            val page = openPaywallPage()
            bridge(page).startPurchase("timesunion.monthly")
            // Waits until the app pushes a purchase_error state to the page. After that, no
            // product may be PURCHASED and there must be no entitlements from purchases.
            awaitOnMainLooper { shadowOf(page).lastEvaluatedJavascript.orEmpty().contains("\"state\":\"purchase_error\"") }
            assertTrue(Provider.async!!.purchaseInfoProvider!!.allProducts.none { it.state == SimpleIapProduct.State.PURCHASED })
            assertFalse(Provider.async!!.entitlementsProvider!!.entitlementsFromPurchases)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun restoreFindsNothing() {
        val stub = startStubOnAppPort()
        try {
            val page = openPaywallPage()
            bridge(page).restorePurchases()
            // The restore ends when the pushed context carries restoring false. With nothing
            // found, the state stays unknown and no restored toast appears.
            awaitOnMainLooper { shadowOf(page).lastEvaluatedJavascript.orEmpty().contains("\"restoring\":false") }
            assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("\"state\":\"unknown\""))
            assertFalse(ShadowToast.showedToast(restoredText()))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun aStoreTheTestMakesPaidRestoresTheSubscription() {
        // Set before the stub and the library start, so every store client the factory makes
        // during this test is a PaidStore.
        BillingServiceConnector.storeClientFactory = { _, listener -> PaidStore(listener) }
        val stub = startStubOnAppPort()
        try {
            val page = openPaywallPage()
            bridge(page).restorePurchases()
            // The restore is judged only by the restored toast appearing.
            awaitOnMainLooper { ShadowToast.showedToast(restoredText()) }
        } finally {
            // The factory is set on BillingServiceConnector itself rather than on a test instance.
            // It is put back here, in finally, so this happens even when the test fails.
            BillingServiceConnector.storeClientFactory = { _, listener -> PlayBillingStandIn(listener) }
            stub.stop()
        }
    }

    /** The welcome page at launch, then its Subscribe link, which opens the paywall page in its place. */
    private fun openPaywallPage(): WebView {
        val library = startLibrary()
        val page = awaitPurchaseFlowPages(library).single()
        // Feeding the subscribe URL to the page's client stands in for a tap. The assertion
        // requires the client to claim the URL rather than let the web view load it.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "purchase-flow://subscribe"))
        // The same web view then receives the paywall HTML in place of the welcome page.
        awaitOnMainLooper { shadowOf(page).lastLoadDataWithBaseURL.data.contains("Subscribe to read on") }
        return page
    }

    private fun restoredText() = RuntimeEnvironment.getApplication().getString(R.string.ui_subscription_restored)

    private fun bridge(page: WebView) =
        shadowOf(page).getJavascriptInterface("RichieAndroidPaywallJSI") as PaywallJavascriptInterface

    /** The tests' own store: the user holds the monthly subscription. */
    private class PaidStore(listener: com.android.billingclient.api.PurchasesUpdatedListener) : PlayBillingStandIn(listener) {
        /**
         * A purchase of the monthly product with a fixed purchase token, marked acknowledged and
         * auto-renewing.
         */
        private val purchase = Purchase(
            "{\"orderId\":\"GPA.0001\",\"productId\":\"timesunion.monthly\",\"productIds\":[\"timesunion.monthly\"]," +
                "\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"paid-token\",\"acknowledged\":true,\"autoRenewing\":true}",
            "",
        )

        override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
            // The answer is posted to the main looper. In paused looper mode it arrives only when
            // the test idles that looper. It reports OK with the one paid purchase, whatever
            // params asks for.
            Handler(Looper.getMainLooper()).post {
                listener.onQueryPurchasesResponse(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    listOf(purchase),
                )
            }
        }
    }
}
