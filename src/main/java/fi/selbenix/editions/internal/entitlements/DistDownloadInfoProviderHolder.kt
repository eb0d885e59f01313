package fi.selbenix.editions.internal.entitlements

/** The download info provider that DistEntitlementsInitializer built. */
internal object DistDownloadInfoProviderHolder {
    var downloadInfoProvider: DistDownloadInfoProvider? = null
        private set

    fun setDownloadInfoProvider(provider: DistDownloadInfoProvider?) {
        downloadInfoProvider = provider
    }
}
