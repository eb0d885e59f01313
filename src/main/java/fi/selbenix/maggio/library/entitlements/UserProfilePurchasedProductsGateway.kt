package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

/**
 * The user's store purchases for this run of the app (the purchase manager restores them from the
 * store at each start). [configure] must run first.
 */
object UserProfilePurchasedProductsGateway : PurchasedProductsGateway {
    private lateinit var userProfile: UserProfile
    private var purchases: InAppPurchaseDescriptions? = null

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    override fun getPurchasedProducts(): InAppPurchaseDescriptions? = purchases

    override fun setPurchasedProducts(purchases: InAppPurchaseDescriptions?) {
        this.purchases = purchases
    }
}
