package fi.selbenix.maggio.library.billing

/**
 * One store purchase, read with Gson from the purchase's original JSON.
 */
data class InAppBillingPurchase(
    val orderId: String? = null,
    val packageName: String? = null,
    val productId: String = "",
    val purchaseTime: Long = 0,
    val purchaseState: Int = 0,
    val purchaseToken: String = "",
    val acknowledged: Boolean = false,
)
