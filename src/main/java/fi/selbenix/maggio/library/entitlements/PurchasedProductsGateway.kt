package fi.selbenix.maggio.library.entitlements

/**
 * Where the purchases restored from the store are kept.
 */
interface PurchasedProductsGateway {
    fun getPurchasedProducts(): InAppPurchaseDescriptions?
    fun setPurchasedProducts(purchases: InAppPurchaseDescriptions?)
}
