/*
 * Runs the paywall's purchase manager against a Play Billing client that reports no products and
 * no purchases, for an unpaid user. PaywallIapContext is given two lambdas: one gates on whether
 * an automatic restore is running, and one records each restore result with a flag telling whether
 * it was automatic. An error listener collects the ids of failed purchases. Billing answers arrive
 * asynchronously, so between steps idleFor keeps running the main looper for real time: automatic
 * restore first, then a manual restore, then one purchase that must fail.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.ProductDetails
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Play Billing here is its stand-in (the user is unpaid): it lists no products and opens no purchase,
 * so nothing is bought and restoring finds nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseManagerTest {

    @Test
    fun withoutTheStoreAPurchaseFailsAndRestoreFindsNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val restored = mutableListOf<Pair<InAppPurchaseDescriptions, Boolean>>()
        val restorer = AutomaticIapRestorer()
        // The first lambda is true only while no automatic restore is in progress. The second adds
        // a pair of (restored purchases, automatic) per restore result.
        val iapContext = PaywallIapContext(
            { !restorer.restoringPaywallPurchasesAutomatically },
            { purchases, automatic -> restored.add(purchases to automatic) },
        )
        val failedPurchases = mutableListOf<String>()
        iapContext.setPurchaseErrorListener(object : PaywallIapContext.PurchaseErrorListener {
            override fun onPurchaseError(productIdentifier: String) {
                failedPurchases.add(productIdentifier)
            }
        })
        // The same product id is used for the product built below, so the failure reported must
        // carry this id.
        val manager = PurchaseManagerFactory(subscriptionIds = arrayOf("timesunion.monthly"))
            .create(activity, iapContext)

        restorer.restorePaywallPurchases(manager)
        // Set at once by the call, and cleared only after billing answers, which the wait below
        // gives time for.
        assertTrue(restorer.restoringPaywallPurchasesAutomatically)
        idleFor(2_000)
        assertFalse(restorer.restoringPaywallPurchasesAutomatically)
        assertTrue("the store has no products here", iapContext.products.isEmpty())
        // all is true for an empty list too, so this holds whether the restore callback did not
        // run or ran with no purchases.
        assertTrue("nothing restored", restored.all { it.first.isEmpty() })

        manager.restorePurchases()
        idleFor(2_000)
        // The manual restore must add no purchases either.
        assertTrue(restored.all { it.first.isEmpty() })

        // A product as the store would describe it (the stand-in lists none).
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }
            .newInstance(
                "{\"productId\":\"timesunion.monthly\",\"type\":\"subs\",\"title\":\"Monthly\"," +
                    "\"name\":\"Monthly\",\"description\":\"\",\"skuDetailsToken\":\"t\"," +
                    "\"subscriptionOfferDetails\":[{\"basePlanId\":\"monthly\",\"offerIdToken\":\"offer\"," +
                    "\"offerTags\":[],\"pricingPhases\":[{\"priceAmountMicros\":4990000," +
                    "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$4.99\",\"billingPeriod\":\"P1M\"," +
                    "\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}"
            )
        // The details are built from JSON by reflection, because the store here lists none to
        // fetch.
        val product = InAppBillingProduct(details)
        // The context is told which product is being bought before the manager tries it; the error
        // listener is expected to receive this product's id.
        iapContext.onStartPurchase(product)
        manager.purchase(product)
        idleFor(2_000)
        // Exactly one failure, for this one product.
        assertEquals(listOf("timesunion.monthly"), failedPurchases)
        manager.dispose()
    }

    /**
     * Polls on the wall clock: it runs the queued main looper tasks, then sleeps 10 ms so work on
     * other threads can post back. 2000 ms gives about 200 rounds.
     */
    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}
