/*
 * Checks the front section's banner ad provider. An AdManager reaches an AdViewProviderRegistry
 * through a SlotAdViewProvider, and the banner provider creates its views through the registry's
 * createAdView. Until the registry is given a context there is no view. Once it has one, the
 * banner's view is an ads SDK view configured with the banner's slot identifier, the same view
 * comes back on later calls, and the provider's visibility flag reaches it.
 */
package fi.selbenix.maggio.library.ads

import android.app.Activity
import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BannerAdsTest {
    @Test
    fun aBannerSlotOfAFeedGetsTheAdsSdkPlaceholderOnceTheActivityGivesItsContext() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adManager = AdManager.create(activity, "ads-test", StorageOption.INTERNAL, AppdataNetworkingImpl(activity))
        // Built without a context, so creating an ad view has to wait for updateContext.
        val registry = AdViewProviderRegistry(null)
        registry.register(AdViewProviderRegistry.SLOT_AD_PROVIDER, SlotAdViewProvider { adManager })
        val bannerAds = FrontSectionBannerAdViewProvider(
            activity,
            { adProvider, adData -> registry.createAdView(adProvider, adData, 320, 640) },
            FrontSectionBannerAdStorage(),
        )
        val banner = NewsBannerAd(id = "banner-1", adSlotIdentifier = "front-slot-3")

        // No context yet, so no view is made for the banner.
        assertNull(bannerAds.bannerViewForBanner(banner))

        registry.updateContext(activity, activity)
        val view = bannerAds.bannerViewForBanner(banner)!!
        // The configured ad's id is the banner's adSlotIdentifier, not its id "banner-1".
        assertEquals("front-slot-3", (view.adView.configuredAd as AdManager.Ad).adId)
        // A second request returns the same view, not a new one.
        assertSame(view, bannerAds.bannerViewForBanner(banner))

        // Set after the view exists, so the flag has to reach views already created.
        bannerAds.adsAreVisible = true
        assertEquals(true, view.adView.isAdVisible)
    }
}
