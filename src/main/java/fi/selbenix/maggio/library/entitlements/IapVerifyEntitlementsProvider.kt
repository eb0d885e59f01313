package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.billing.SimpleIapProduct

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import java.io.File
import java.net.URL

/**
 * Issue access comes only from the last iapverify response. Every issue and product tag gets the
 * same answer as accessToEverything().
 */
class IapVerifyEntitlementsProvider(
        iapVerifyUrl: URL,
        appdataNetworking: AppdataNetworking,
        private val iapProducts: IapProducts,
        private val purchasedProductsGateway: PurchasedProductsGateway,
        private val cacheFile: File,
        private val consumePurchaseHelper: IapVerifyConsumePurchaseHelper
) : IssueAccessInformationProvider, IapTokenProvider {

    private val iapVerifyGateway: IapVerifyNetworkGateway = IapVerifyNetworkGateway(iapVerifyUrl, appdataNetworking)
    
    private val listeners: MutableList<IssueAccessInformationProvider.Listener> = mutableListOf()
    private var activeProducts: IapVerifyResponse? = null

    private var promiseCounter = 0

    /**
     * The cache must load first: consumeExpiredSubscriptions() treats a purchase with no matching
     * subscription in activeProducts as consumable, so with nothing loaded it would consume every
     * consumable purchase.
     */
    init {
        loadCachedEntitlements()
        consumeExpiredSubscriptions()
    }

    // Public API

    /** Checks the entitlements with iapverify.  Will update the UI via callbacks addAccessInformationUpdatesListener() */
    fun verifyEntitlements(completion: (() -> Unit)? = null) {
        startNetworkUpdate(completion)
    }

    /** Access to all subscriptions we support.
     Note that it may not necessarily be updated if verifyEntitlements() hasn't been called yet */
    val allProducts: List<SimpleIapProduct>
        get() {
            // Each configured subscription appears once. It is PURCHASED only if the response has
            // a valid entry with the same id, otherwise UNKNOWN. Ids that appear only in the
            // response are dropped.
            val possibleSubscriptions = iapProducts.subscriptionProducts?.map {
                SimpleIapProduct(it.identifier, SimpleIapProduct.State.UNKNOWN)
            } ?: mutableListOf<SimpleIapProduct>()
            val activeSubscriptions = activeProducts?.subscriptions?.asSequence()?.map {
                SimpleIapProduct(it.productId, if (it.isValid) SimpleIapProduct.State.PURCHASED else SimpleIapProduct.State.UNKNOWN)
            }?.filter { it.state == SimpleIapProduct.State.PURCHASED }?.toList() ?: emptyList()

            return possibleSubscriptions.map { possibleSubscription ->
                activeSubscriptions.firstOrNull { it.id == possibleSubscription.id } ?: possibleSubscription
            }
        }

    /** Returns the first valid subscription */
    fun currentSubscriptionProduct(): SubscriptionProduct? {
        // The response's list order decides which valid subscription is returned.
        return activeProducts?.subscriptions?.firstOrNull { it.isValid }
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Adding the same listener twice has no effect, so it is notified once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess = accessToEverything()

    override fun accessToEverything(): IssueAccess {
        // With no response held (never verified, or cleared), access is denied and no refresh
        // starts.
        val subscriptions = activeProducts?.subscriptions ?: return IssueAccess.NO_ACCESS
        if (subscriptions.any { it.isValid }) {
            return IssueAccess.HAS_ACCESS
        }
        // An expired subscription may have been renewed, so refresh the entitlements
        if (subscriptions.any { it.hasExpired }) {
            // Every call made while the subscriptions are expired starts another request. Only the
            // newest result is applied, because of promiseCounter.
            consumeExpiredSubscriptions()
            startNetworkUpdate()
        }
        return IssueAccess.NO_ACCESS
    }

    override fun accessToProduct(productTag: String): IssueAccess = accessToEverything()

    override fun getIdentifier(): EntitlementsSource {
        return EntitlementsSource.IAP
    }

    override fun getSignedToken(): String? {
        return activeProducts?.toks
    }

    private fun loadCachedEntitlements() {
        // Without a cache file or any purchases, activeProducts stays null.
        val serialized = Helpers.loadStringFromDisk(cacheFile) ?: return
        val currentPurchases = purchasedProductsGateway.getPurchasedProducts() ?: return

        val dbProducts = IapVerifyResponse.response(serialized, currentPurchases)
        activeProducts = dbProducts

    }

    private fun cacheProducts(serializedProducts: String) {
        Helpers.saveStringToDisk(cacheFile, serializedProducts)
    }

    private fun notifyListenersOfError(error: Exception) {
        // Iterating a copy lets listeners remove themselves inside the callback.
        listeners.toList().forEach { it.issueAccessInformationUpdateDidFailWithError(this, error) }
    }

    private fun notifyListenersOfSuccess() {
        listeners.toList().forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }
    }

    private fun consumeExpiredSubscriptions() {
        val purchasedProducts = purchasedProductsGateway.getPurchasedProducts()
        // Both one-off and subscription purchases are checked.
        val consumablePurchases = mutableListOf<InAppBillingPurchase>().apply {
            addAll(purchasedProducts?.singles ?: emptyList())
            addAll(purchasedProducts?.subscriptions ?: emptyList())
        }

        val activeSubscriptions = activeProducts?.subscriptions ?: emptyList()

        for (purchasedProduct in consumablePurchases) {
            val activeSubscription = activeSubscriptions.find { it.productId == purchasedProduct.productId }
            val isConsumable = IapProducts.SubscriptionProduct.isConsumableProduct(purchasedProduct.productId)

            // A purchase is consumed only if its product is consumable and the response has no
            // subscription for it or that subscription has expired.
            when {
                (activeSubscription == null || activeSubscription.hasExpired) && isConsumable ->
                    consumePurchaseHelper.consumePurchase(purchasedProduct.purchaseToken) { success ->
                        Log.debug(ConsumeSuccessLogMessage(success))
                    }
            }
        }
    }

    /**
     * Fetches the entitlements from iapverify, or forgets the existing product information when nothing has been purchased
     */
    private fun startNetworkUpdate(completion: (() -> Unit)? = null) {

        // An empty purchase set is handled the same as none.
        val purchases = purchasedProductsGateway.getPurchasedProducts()?.takeUnless { it.isEmpty() }
        when (purchases) {
            null -> this.forgetExistingProductInformation(completion)
            else -> this.getProductInformation(purchases, completion)
        }
    }

    /**
     * Clear the current products, notify listeners of new product information
     *
     * This usually happens if the user has not purchased anything
     */
    private fun forgetExistingProductInformation(completion: (() -> Unit)? = null) {
        // This runs only when products were held. With nothing held, listeners are not notified
        // and completion is not invoked.
        if (activeProducts != null) {
            this.deleteCachedProducts()
            this.notifyListenersOfSuccess()
            completion?.invoke()
        }
    }

    private fun deleteCachedProducts() {
        activeProducts = null
        // The cache file is overwritten, not removed.
        cacheProducts("")
    }

    private fun getProductInformation(purchases: InAppPurchaseDescriptions, completion: (() -> Unit)? = null) {

        // Only the latest request's result is applied. For example, if calls 1 and 2 overlap and 1
        // answers last, its result and completion are ignored.
        this.promiseCounter += 1
        val myPromiseCounter = this.promiseCounter
        this.iapVerifyGateway.purchasedProducts(purchases).run {

            this.successUi { (responseObjects, responseString) ->
                if (myPromiseCounter == this@IapVerifyEntitlementsProvider.promiseCounter) {
                    // activeProducts must be set before consuming, so consumption is judged
                    // against the fresh response.
                    this@IapVerifyEntitlementsProvider.activeProducts = responseObjects
                    consumeExpiredSubscriptions()
                    this@IapVerifyEntitlementsProvider.cacheProducts(responseString)
                    this@IapVerifyEntitlementsProvider.notifyListenersOfSuccess()
                    completion?.invoke()
                }
            }

            // On failure the previous activeProducts and cache are kept.
            this.failUi {
                if (myPromiseCounter == this@IapVerifyEntitlementsProvider.promiseCounter) {
                    this@IapVerifyEntitlementsProvider.notifyListenersOfError(it)
                    completion?.invoke()
                }
            }
        }
    }
}
