/*
 * Wraps the store's billing client, made by storeClientFactory and connected when constructed.
 * Each operation waits on a SingleSubject that succeeds once setup has finished, so calls made
 * earlier are held until then. Operations capture the client at call time. After dispose, they log
 * a warning and either return nothing or a Single of false. Disconnection is not acted on.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.operations.fetchAllPurchases
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.billing.operations.StartPurchase
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class BillingServiceConnector(
    context: Context,
    purchasesUpdatedListener: PurchasesUpdatedListener,
) {
    /**
     * Nullable so that dispose can mark the connector inactive for every later call.
     */
    private var billingClient: BillingClient? = null
    private var serviceConnectionInitialized: SingleSubject<Unit>? = null
    init {
        val serviceConnectionInitialized = SingleSubject.create<Unit>()
        val billingClientService = storeClientFactory(context, purchasesUpdatedListener)
        // Signals the subject once the billing setup has finished
        val setupListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The result code is not inspected; finishing setup in any way releases the
                // operations waiting on the subject.
                serviceConnectionInitialized.onSuccess(Unit)
            }

            override fun onBillingServiceDisconnected() {
            }
        }
        billingClientService.startConnection(setupListener)

        this.billingClient = billingClientService
        this.serviceConnectionInitialized = serviceConnectionInitialized
    }

    /**
     * Only the client is cleared; operations already waiting keep the client they captured and
     * still run once setup finishes.
     */
    fun dispose() {
        billingClient?.let {
            it.endConnection()
        }
        billingClient = null
    }

    fun fetchAllPurchases(fetchAllPurchasesResult: FetchAllPurchasesResult) {
        // With no client, the result callback is never invoked; the method logs and returns.
        val client = billingClient ?: return Log.warn("Billing service not active.")
        // If setup has already finished, the subscription runs the fetch right away; otherwise it
        // runs when the subject succeeds.
        serviceConnectionInitialized?.subscribeBy {
            fetchAllPurchases(client, fetchAllPurchasesResult)
        }
    }

    fun startPurchase(activity: Activity, product: InAppBillingProduct): Single<Boolean> {
        val client = billingClient ?: return Single.just(false).also { Log.warn("Billing service not active.") }
        // The purchase flow starts only after setup, and its Boolean becomes the Single's value; a
        // missing subject yields false.
        return (serviceConnectionInitialized
            ?.map { StartPurchase.startPurchase(client, activity, product) }
            ?: Single.just(false))
    }

    fun startSubscriptionUpdate(
        activity: Activity,
        newProduct: InAppBillingProduct,
        oldPurchaseToken: String,
    ): Single<Boolean> {
        val client = billingClient ?: return Single.just(false).also { Log.warn("Billing service not active.") }
        // Same deferral as startPurchase, but it replaces the purchase identified by
        // oldPurchaseToken with newProduct.
        return (serviceConnectionInitialized
            ?.map { StartPurchase.startSubscriptionUpdate(client, activity, newProduct, oldPurchaseToken) }
            ?: Single.just(false))
    }

    fun updateProductDetails(
        type: String,
        productIdentifiers: ArrayList<String>,
        updateProductsResult: ProductDetailsUpdate.UpdateProductsResult,
    ) {
        val client = billingClient ?: return Log.warn("Billing service not active.")
        // As with fetchAllPurchases, the product lookup is deferred until setup finishes, and the
        // result arrives through updateProductsResult.
        serviceConnectionInitialized?.subscribeBy {
            ProductDetailsUpdate.updateProductDetails(client, type, productIdentifiers, updateProductsResult)
        }
    }

    companion object {
        /**
         * Makes the store's billing client. Play Billing needs the Play Store, which this build has
         * not: its stand-in ([PlayBillingStandIn]) keeps the user unpaid. Tests may hand in a store of
         * their own.
         */
        @JvmStatic
        var storeClientFactory: (Context, PurchasesUpdatedListener) -> BillingClient =
            { _, purchasesUpdatedListener -> PlayBillingStandIn(purchasesUpdatedListener) }

        /**
         * Product type strings used with the billing client, for example as the type given to
         * updateProductDetails.
         */
        const val TYPE_INAPP = "inapp"
        const val TYPE_SUBS = "subs"
    }
}
