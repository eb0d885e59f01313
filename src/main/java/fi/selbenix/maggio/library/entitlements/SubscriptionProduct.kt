/*
 * Holds one purchase's identifiers, receipt and period, and checks that period against the device
 * clock on every read.
 */
package fi.selbenix.maggio.library.entitlements

import java.util.Date

data class SubscriptionProduct(val productId: String, val start: Date, val end: Date, val purchaseToken: String, val orderId: String, val receipt: String, val originalPurchaseDate: Date) {

    val hasExpired: Boolean
        get() = end.time < Date().time

    val isValid: Boolean
        get() {
            val date = Date()
            // Both bounds are strict, so at the exact start or end millisecond the product counts
            // as not valid.
            return start.time < date.time && end.time > date.time
        }
}
