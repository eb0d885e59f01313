package fi.selbenix.swiper

import android.app.Activity
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log

/**
 * Builds the [SwiperView] for an activity's pages.
 */
class SwiperViewController(
    activity: Activity,
    adapter: Swiper.Adapter,
    delegate: Swiper.Delegate,
) {
    val swiperView: SwiperView = SwiperView(activity, adapter, delegate)

    var adManager: AdManager? = null
        private set

    var adSlotIdentifier: String? = null
        private set

    /**
     * Names the ad manager and the ad slot whose ads go between the pages.
     */
    fun configureSlotAds(adManager: AdManager, adSlotIdentifier: String) {
        Log.debug("Swiper slot ads from slot $adSlotIdentifier")
        this.adManager = adManager
        this.adSlotIdentifier = adSlotIdentifier
    }
}
