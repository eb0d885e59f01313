/*
 * Holds the product id of a verified one-time purchase receipt.
 */
package fi.selbenix.maggio.library.entitlements

data class SingleProduct(val productId: String)
