package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct

/**
 * The configured store products with the state of the user's purchases of them.
 */
interface PurchaseInfoProvider {
    val allProducts: List<SimpleIapProduct>
}
