package fi.selbenix.editions.internal.entitlements

/** The entitlements provider that DistEntitlementsInitializer built, if it built one. */
object DistEntitlementsProviderHolder {
    var distEntitlementsProvider: DistEntitlementsProvider? = null
        private set

    fun setDistEntitlementsProvider(provider: DistEntitlementsProvider?) {
        distEntitlementsProvider = provider
    }
}
