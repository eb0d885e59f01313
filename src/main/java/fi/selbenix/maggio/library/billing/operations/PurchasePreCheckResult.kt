/*
 * Sorts a billing response code into one of four outcomes: OK, already owned and user-canceled
 * keep their own value, and every other code becomes FAILED.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/**
 * How a purchase attempt ended, from the store's response code.
 */
enum class PurchasePreCheckResult {
    OK,
    ITEM_ALREADY_OWNED,
    CANCELED,
    FAILED;

    companion object {
        @JvmStatic
        fun fromInt(responseCode: Int): PurchasePreCheckResult = when (responseCode) {
            BillingClient.BillingResponseCode.OK -> OK
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> ITEM_ALREADY_OWNED
            BillingClient.BillingResponseCode.USER_CANCELED -> CANCELED
            else -> FAILED
        }

        /**
         * Reads the code out of a BillingResult, so both entry points map codes the same way.
         */
        @JvmStatic
        fun preCheckPurchaseResult(result: BillingResult): PurchasePreCheckResult = fromInt(result.responseCode)
    }
}
