package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Carries out what a purchase-flow page asks: purchases and restores through [purchaseManager],
 * closing, and resetting the news meter. [onPurchaseComplete] runs after a completed purchase.
 */
class PurchaseFlowInteractor(
    private val view: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val onPurchaseComplete: (() -> Unit)?,
) : PurchaseFlowViewPresenter.Listener {

    init {
        paywallIapContext?.addPurchaseCompletedListener { onPurchaseComplete?.invoke() }
    }

    override fun onCloseButtonClicked() {
        view.dispose(true)
    }

    override fun onResetMeterClicked() {
        Provider.async?.paywall?.debug_resetMeter()
        view.updateContext()
    }

    override fun onCloseViewRequest() {
        view.dispose(true)
    }

    /** Without the product or a purchase manager the purchase can't start, and the page says so. */
    override fun onStartPurchase(id: String) {
        val product = paywallIapContext?.productForIdentifier(id)
        if (product == null || purchaseManager == null) {
            view.onPurchaseError(id)
            return
        }
        paywallIapContext.setPurchaseErrorListener(view)
        purchaseManager.purchase(product)
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases() ?: view.updateContext()
    }
}
