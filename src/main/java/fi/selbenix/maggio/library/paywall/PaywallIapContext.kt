/*
 * Caches the purchase manager's product lists and passes purchase outcomes on to the purchase-flow
 * pages. Single products and subscriptions arrive in separate callbacks and are stored apart, then
 * joined for lookup by identifier. A failure or cancel reaches the error listener only if
 * onStartPurchase came first. A completion clears the purchase in progress, tells each
 * completed-purchase listener and then triggers the product refresh callback.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * The purchase manager's events for the purchase-flow pages: the store's products, and what
 * became of a purchase or restore. [userIsNotProcessingSubscriptionPurchase] tells whether a
 * restore was started by the user (true) rather than automatically; [restoredSubscriptions] gets
 * each restore's purchases and whether it was automatic.
 */
class PaywallIapContext(
    private val userIsNotProcessingSubscriptionPurchase: () -> Boolean,
    private val restoredSubscriptions: (InAppPurchaseDescriptions, Boolean) -> Unit,
) : PurchaseManager.Events {

    interface PurchaseErrorListener {
        fun onPurchaseError(productIdentifier: String)
    }

    /** Called when the store's products have been updated. */
    var onUpdateIapProductsCallback: (() -> Unit)? = null

    /** Called when a restore finds an active subscription. */
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null

    private var purchaseErrorListener: PurchaseErrorListener? = null
    private val purchaseCompletedListeners = mutableListOf<(InAppPurchaseDescriptions) -> Unit>()

    private var singleProducts: List<InAppBillingProduct> = emptyList()
    private var subscriptionProducts: List<InAppBillingProduct> = emptyList()
    /**
     * Set by onStartPurchase and cleared on completion or failure, so one attempt reports at most
     * one error.
     */
    private var activeProduct: InAppBillingProduct? = null

    /**
     * Single products come first, so when a single product and a subscription share an identifier,
     * productForIdentifier returns the single product.
     */
    val products: List<InAppBillingProduct>
        get() = singleProducts + subscriptionProducts

    fun productForIdentifier(identifier: String): InAppBillingProduct? =
        products.firstOrNull { it.identifier == identifier }

    fun setPurchaseErrorListener(listener: PurchaseErrorListener?) {
        purchaseErrorListener = listener
    }

    fun addPurchaseCompletedListener(listener: (InAppPurchaseDescriptions) -> Unit) {
        purchaseCompletedListeners.add(listener)
    }

    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
        singleProducts = products
        onUpdateIapProductsCallback?.invoke()
    }

    override fun onSingleProductsUpdating() = Unit

    override fun onSingleProductsFailed() {
        Log.warn("Could not get the store's products")
    }

    /**
     * Replaces the stored subscriptions rather than merging with them.
     */
    override fun onSubscriptionProducts(loanAnnual: List<InAppBillingProduct>) {
        subscriptionProducts = loanAnnual
        onUpdateIapProductsCallback?.invoke()
    }

    override fun onSubscriptionProductsUpdating() = Unit

    override fun onSubscriptionProductsFailed() {
        Log.warn("Could not get the store's subscriptions")
    }

    override fun onStartPurchase(product: InAppBillingProduct) {
        activeProduct = product
    }

    override fun onStartPurchaseFailed() = purchaseFailed()

    override fun onPurchaseStarted() = Unit

    override fun onPurchaseFailed() = purchaseFailed()

    override fun onPurchaseCanceled() = purchaseFailed()

    override fun onPurchaseCompleted(entitlements: InAppPurchaseDescriptions) {
        activeProduct = null
        // Iterating a copy lets a listener add another listener without a
        // ConcurrentModificationException.
        purchaseCompletedListeners.toList().forEach { it(entitlements) }
        onUpdateIapProductsCallback?.invoke()
    }

    override fun onRestoreStarted() = Unit

    override fun onRestoreFailed() {
        Log.warn("Restoring purchases failed")
        onUpdateIapProductsCallback?.invoke()
    }

    override fun onRestoreCompleted(entitlements: InAppPurchaseDescriptions) {
        // Negated because restoredSubscriptions takes whether the restore was automatic, the
        // opposite of what the lambda reports.
        restoredSubscriptions(entitlements, !userIsNotProcessingSubscriptionPurchase())
        // Only a restore that yields at least one subscription fires this callback; the refresh
        // below runs either way.
        if (entitlements.subscriptions.isNotEmpty()) {
            restoredActiveSubscriptionCallback?.invoke()
        }
        onUpdateIapProductsCallback?.invoke()
    }

    /** The page shows the product's purchase as failed; the user stays unpaid. */
    private fun purchaseFailed() {
        // With no purchase started here, for example a second failure event for the same attempt,
        // nothing is reported.
        val product = activeProduct ?: return
        activeProduct = null
        purchaseErrorListener?.onPurchaseError(product.identifier)
    }
}
