package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.ads.AdView
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig
import kotlin.math.min

/**
 * The app's banner ad providers: the ads SDK's slot ads (when the app has an ad manager), shown in
 * the width of their container at the 300:250 banner ratio.
 */
fun configureBannerAdProviders(
    appConfig: AppConfig,
    privacyPolicyConsent: PrivacyPolicyConsentInterface?,
): AdViewProviderRegistry {
    val registry = AdViewProviderRegistry(privacyPolicyConsent)
    registry.register(AdViewProviderRegistry.SLOT_AD_PROVIDER) { context, adData, widthDp, heightDp ->
        val adManager = Provider.adManager.get() ?: return@register null
        val ad = adManager.getAd(adData, null) ?: return@register null
        createSlotAdView(context, ad, widthDp, heightDp)
    }
    return registry
}

private fun createSlotAdView(context: Context, ad: Any, widthDp: Int, heightDp: Int): AdViewContainer {
    val adView = AdView(context)
    adView.configure(ad, null)
    val density = context.resources.displayMetrics.density
    val heightPx = (min(widthDp * 250 / 300, if (heightDp > 0) heightDp else Int.MAX_VALUE) * density).toInt()
    adView.minimumHeight = heightPx
    return AdViewContainer(context, adView).also { it.minimumHeight = heightPx }
}
