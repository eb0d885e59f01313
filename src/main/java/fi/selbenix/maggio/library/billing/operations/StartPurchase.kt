/*
 * Builds the billing flow params for one product and launches the purchase sheet, either as a new
 * purchase or as a switch from an existing subscription purchase, through one shared params
 * builder and one launch check.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingProduct

/**
 * Opens the store's purchase sheet. Each returns whether the sheet opened; the purchase's outcome
 * arrives later through the client's purchases-updated listener.
 */
object StartPurchase {
    @JvmStatic
    fun startPurchase(client: BillingClient, activity: Activity, product: InAppBillingProduct): Boolean {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams(product)))
            .build()
        return launch(client, activity, params)
    }

    @JvmStatic
    fun startSubscriptionUpdate(
        client: BillingClient,
        activity: Activity,
        newProduct: InAppBillingProduct,
        oldPurchaseToken: String,
    ): Boolean {
        // The old purchase token names the subscription purchase that the new product replaces; no
        // replacement mode is set here.
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams(newProduct)))
            .setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .build()
            )
            .build()
        return launch(client, activity, params)
    }

    private fun productDetailsParams(product: InAppBillingProduct): BillingFlowParams.ProductDetailsParams {
        val builder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.productDetails)
        // The offer token is added only when the product carries one; otherwise the params hold
        // the product details alone.
        product.subscriptionOfferToken?.let { builder.setOfferToken(it) }
        return builder.build()
    }

    private fun launch(client: BillingClient, activity: Activity, params: BillingFlowParams): Boolean {
        val result = client.launchBillingFlow(activity, params)
        // Any code other than OK, including USER_CANCELED or ITEM_ALREADY_OWNED returned by the
        // launch itself, is logged with its debug message and reported as false.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.warn("Purchase could not start: ${result.responseCode} ${result.debugMessage}")
            return false
        }
        return true
    }
}
