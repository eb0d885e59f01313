/*
 * Keeps one process-wide IapVerifyEntitlementsProvider that callers reach after configure has been
 * called. Each configure builds a fresh provider and replaces the old one, so the cache load and
 * purchase consumption in its constructor run again. Reading the property before configuring
 * throws, and callers can check isConfigured first to avoid that.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.editions.internal.model.IapProducts

import java.io.File
import java.net.URL

internal object IapVerifyEntitlementsProviderHolder {
    private var _iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? = null

    fun configure(iapVerifyUrl: URL,
                  appdataNetworking: AppdataNetworking,
                  iapProducts: IapProducts,
                  purchasedProductsGateway: PurchasedProductsGateway,
                  cacheFile: File,
                  consumePurchaseHelper: IapVerifyConsumePurchaseHelper) {
        _iapVerifyEntitlementsProvider = IapVerifyEntitlementsProvider(iapVerifyUrl, appdataNetworking, iapProducts, purchasedProductsGateway, cacheFile, consumePurchaseHelper)
    }

    val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider
        get() = _iapVerifyEntitlementsProvider ?: throw Exception("class not configured")

    fun isConfigured(): Boolean {
        return _iapVerifyEntitlementsProvider != null
    }
}
