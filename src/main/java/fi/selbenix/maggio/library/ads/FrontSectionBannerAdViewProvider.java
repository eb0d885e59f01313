package fi.selbenix.maggio.library.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import fi.selbenix.common.AdViewContainer;
import fi.selbenix.maggio.library.news.banner.NewsBannerAd;
import kotlin.jvm.functions.Function2;

/**
 * Gives the banner ad views of one section front: each banner's view is made once (through the ad
 * view provider, with the ads SDK's slot provider and the banner's slot id) and kept in the
 * storage. The views are told when the section front shows and stops showing
 * ({@link #setAdsAreVisible}).
 */
public class FrontSectionBannerAdViewProvider {
    @Nullable private Context context;
    @Nullable private Function2<? super String, ? super String, ? extends AdViewContainer> adViewProvider;
    @NonNull private final FrontSectionBannerAdStorage storage;
    private boolean adsAreVisible;

    public FrontSectionBannerAdViewProvider(@NonNull Context context,
            @NonNull Function2<? super String, ? super String, ? extends AdViewContainer> adViewProvider,
            @Nullable FrontSectionBannerAdStorage storage) {
        this.context = context;
        this.adViewProvider = adViewProvider;
        this.storage = storage != null ? storage : new FrontSectionBannerAdStorage();
    }

    public FrontSectionBannerAdViewProvider(@NonNull Context context,
            @NonNull Function2<? super String, ? super String, ? extends AdViewContainer> adViewProvider) {
        this(context, adViewProvider, null);
    }

    public boolean getAdsAreVisible() {
        return adsAreVisible;
    }

    public void setAdsAreVisible(boolean adsAreVisible) {
        if (this.adsAreVisible == adsAreVisible) {
            return;
        }
        this.adsAreVisible = adsAreVisible;
        for (AdViewContainer view : storage.getAdViews()) {
            if (adsAreVisible) {
                view.didAppear();
            } else {
                view.didDisappear();
            }
        }
    }

    /** Makes the views of the banners not yet made, so that they can load before they show. */
    public void preloadAds(@NonNull List<NewsBannerAd> bannerAds) {
        for (NewsBannerAd bannerAd : bannerAds) {
            bannerViewForBanner(bannerAd);
        }
    }

    /** The banner's ad view; null for a banner without id or slot, or when no view can be made. */
    @Nullable
    public AdViewContainer bannerViewForBanner(@NonNull NewsBannerAd bannerAd) {
        String slotId = bannerAd.getAdSlotIdentifier() != null ? bannerAd.getAdSlotIdentifier() : bannerAd.getId();
        String key = bannerAd.getId() != null ? bannerAd.getId() : slotId;
        if (key == null || adViewProvider == null) {
            return null;
        }
        AdViewContainer view = storage.get(key);
        if (view == null) {
            view = adViewProvider.invoke(AdViewProviderRegistry.SLOT_AD_PROVIDER, slotId);
            if (view == null) {
                return null;
            }
            storage.set(key, view);
            if (adsAreVisible) {
                view.didAppear();
            }
        }
        return view;
    }

    /** Disposes the views; after this no view is made. */
    public void invalidate() {
        adViewProvider = null;
        context = null;
        storage.clear();
    }
}
