package fi.selbenix.maggio.library.ads

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The app's banner ad providers: the ads SDK's slot ads, from the app's ad manager.
 */
fun configureBannerAdProviders(
    appConfig: AppConfig,
    privacyPolicyConsent: PrivacyPolicyConsentInterface?,
): AdViewProviderRegistry {
    val registry = AdViewProviderRegistry(privacyPolicyConsent)
    registry.register(AdViewProviderRegistry.SLOT_AD_PROVIDER, SlotAdViewProvider { Provider.adManager.get() })
    return registry
}
