package fi.selbenix.maggio.library.billing.operations

/**
 * The outcome of processing a purchase result for the distribution service.
 */
interface DistProcessPurchaseResult {
    fun purchaseProcessedForDist(purchaseData: String)
    fun purchaseCanceled()
    fun purchaseProcessingFailed()
}
