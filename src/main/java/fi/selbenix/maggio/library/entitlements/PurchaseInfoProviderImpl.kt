package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.io.model.IapProducts

/**
 * The configured subscription products; one is PURCHASED when the user's stored store purchases
 * hold a subscription with its identifier, otherwise UNKNOWN.
 */
class PurchaseInfoProviderImpl(
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val iapProducts: IapProducts,
) : PurchaseInfoProvider {
    override val allProducts: List<SimpleIapProduct>
        get() {
            val purchasedIds = purchasedProductsGateway.getPurchasedProducts()?.subscriptions
                ?.map { it.productId }
                .orEmpty()
            return iapProducts.subscriptionProducts.orEmpty().map {
                val state = if (it.identifier in purchasedIds) SimpleIapProduct.State.PURCHASED else SimpleIapProduct.State.UNKNOWN
                SimpleIapProduct(it.identifier, state)
            }
        }
}
