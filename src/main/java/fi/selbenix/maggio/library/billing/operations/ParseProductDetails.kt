/*
 * Converts a billing client's product details response into InAppBillingProduct objects, returning
 * null when the response code is not OK or when building any product throws.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object ParseProductDetails {
    @JvmStatic
    fun parseProductResult(responseCode: Int, productDetailsList: List<ProductDetails>): List<InAppBillingProduct>? {
        if (responseCode != BillingClient.BillingResponseCode.OK) return null
        // One failing product discards the whole list. The exception is logged and reported, and
        // callers get null, the same as for a bad response code.
        val parsedResponses = try {
            val purchase = ArrayList<InAppBillingProduct>(productDetailsList.size)
            for (productDetail in productDetailsList) {
                purchase.add(InAppBillingProduct(productDetail))
            }
            purchase
        } catch (exception: Exception) {
            Log.error(exception)
            RichieErrorReporting.sendErrorReport(exception)
            null
        }
        return parsedResponses

    }
}
