package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.common.AdViewContainer
import kotlin.math.min

/**
 * The ads SDK's slot ads: the ad of the slot id (the ad data) from the app's ad manager, shown in
 * the width of its container at the 300:250 banner ratio. None while the app has no ad manager.
 */
class SlotAdViewProvider(private val adManager: () -> AdManager?) : AdViewProviderRegistry.AdViewProvider {
    override fun createAdView(context: Context, adData: String, widthDp: Int, heightDp: Int): AdViewContainer? {
        val ad = adManager()?.getAd(adData, null) ?: return null
        val adView = AdView(context)
        adView.configure(ad, null)
        val heightPx = (min(widthDp * 250 / 300, if (heightDp > 0) heightDp else Int.MAX_VALUE) *
            context.resources.displayMetrics.density).toInt()
        adView.minimumHeight = heightPx
        return AdViewContainer(context, adView).also { it.minimumHeight = heightPx }
    }
}
