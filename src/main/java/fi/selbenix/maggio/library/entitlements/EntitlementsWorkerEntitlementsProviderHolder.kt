/*
 * Keeps one process-wide entitlements provider, created by configure together with the user token
 * gateway setup and an analytics injector. The accessor throws until configure has run, so callers
 * can check isConfigured first. Calling configure again builds a new provider and a new injector.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EntitlementsAnalyticsDataInjector
import java.io.File
import java.net.URL

object EntitlementsWorkerEntitlementsProviderHolder {

    fun isConfigured() = entitlementsWorkerEntitlementsProvider != null

    /**
     * Throws until configure has assigned the provider.
     */
    fun entitlementsWorkerEntitlementsProvider() =
        entitlementsWorkerEntitlementsProvider ?: throw Exception("class not initialized")

    fun configure(
        entitlementsWorkerUrl: URL,
        appdataNetworking: AppdataNetworking,
        userProfile: UserProfile,
        preferences: SharedPreferences,
        cacheFile: File
    ) {
        UserTokenGateway.configure(userProfile)

        entitlementsWorkerEntitlementsProvider =
            EntitlementsWorkerEntitlementsProvider(
                entitlementsWorkerUrl,
                appdataNetworking,
                UserTokenGateway,
                PreferencesBasicAuthGateway(preferences),
                cacheFile
            )

        EntitlementsAnalyticsDataInjector().also {
            // The injector is given the cache-loaded data directly, because that data was assigned
            // during construction before any analytics listener existed.
            it.analyticsDataUpdated(entitlementsWorkerEntitlementsProvider?.legacyAnalyticsData)
            entitlementsWorkerEntitlementsProvider?.addAnalyticsDataListener(it)
        }
    }

    private var entitlementsWorkerEntitlementsProvider: EntitlementsWorkerEntitlementsProvider? = null
}
