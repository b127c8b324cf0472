/*
 * Loads one banner ad by trying providers in list order until one delivers a view. loadBanner
 * stores the activity, resets the cascade index and calls loadNextAdsProvider. That method starts
 * the provider at the index and advances the index. Each provider's failure path calls
 * loadNextAdsProvider again, so the next provider gets a turn. The first successful load hands its
 * view to BannerCallback.success, and an exhausted list reports failure. release frees whichever
 * provider objects the latest attempts created.
 */
package com.elrelix.ads.banner;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.soltebex.SolteBexFactory;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.util.MNGFrame;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.elrelix.ads.AdsProvider;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.utils.UI;

import java.util.ArrayList;
import java.util.List;

public class AdsBannerManager {

    private static final String MOPUB_MOBILE_BANNER = "YOUR_MOPUB_MOBILE_BANNER_ID";
    private static final String MOPUB_TABLET_BANNER = "YOUR_MOPUB_TABLET_BANNER_ID";
    private static final String MNG_BANNER = "YOUR_MNG_BANNER_PLACEMENT_ID";

    /**
     * Timeout handed to the MNG factory for each banner request.
     */
    private static final int ADS_TIMEOUT = 3;

    private SCMBActivity context;
    private boolean isHome;
    private List<AdsProvider> adsProviderList;
    /**
     * Index of the next provider to try; reset to 0 by loadBanner and advanced before each
     * attempt.
     */
    private int adsCascadeIndex;
    private SolteBexFactory solteBexFactory;

    private MoPubView moPubView;

    public AdsBannerManager() {
        adsProviderList = new ArrayList<AdsProvider>();

        // providers are tried in this order until one delivers a banner
        adsProviderList.add(AdsProvider.MNG);
        adsProviderList.add(AdsProvider.MOPUB);
    }

    private String getMopubBannerId() {
        // Reads the context set by loadBanner, so this is only valid after loadBanner has run.
        return UI.isTablet(context) ? MOPUB_TABLET_BANNER : MOPUB_MOBILE_BANNER;
    }

    public void loadBanner(SCMBActivity context, boolean isHome, final BannerCallback callback) {
        this.context = context;
        this.isHome = isHome;
        // Restarting at 0 makes every new load begin with the first provider, even after an
        // earlier cascade ran out.
        adsCascadeIndex = 0;

        if (adsProviderList != null && !adsProviderList.isEmpty()) {
            loadNextAdsProvider(callback);
        }
    }

    private void loadNextAdsProvider(final BannerCallback callback) {
        // Worked example with the two listed providers: index 0 starts MNG and becomes 1. If MNG
        // fails, index 1 starts MoPub and becomes 2. If MoPub fails, 2 equals the size, so failure
        // is reported.
        if (adsCascadeIndex < adsProviderList.size()) {
            AdsProvider adsProvider = adsProviderList.get(adsCascadeIndex);
            // Advancing before the load starts matters because the failure callbacks re-enter this
            // method; the provider that just failed is therefore not picked again.
            adsCascadeIndex++;

            // Only MOPUB and MNG are handled here; any other list entry starts no load and reports
            // nothing to the callback.
            switch (adsProvider) {
                case MOPUB:
                    loadMopubBanner(callback);
                    break;
                case MNG:
                    loadMNGBanner(callback);
                    break;
            }
        } else {
            callback.failure("No ads found for banner providers");
        }
    }


    private void loadMopubBanner(final BannerCallback callback) {
        // A new view is created on every attempt, replacing the field, so release only destroys
        // the most recent MoPub view.
        moPubView = new MoPubView(context);

        moPubView.setAdUnitId(getMopubBannerId());
        moPubView.setAutorefreshEnabled(true);

        moPubView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getMopubAdSize()));
        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                callback.success(banner, "MoPub banner");
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // A failed MoPub load passes control back to the cascade instead of reporting
                // failure directly.
                loadNextAdsProvider(callback);
            }

            @Override
            public void onBannerClicked(MoPubView banner) {

            }

            @Override
            public void onBannerExpanded(MoPubView banner) {

            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });

        moPubView.loadAd();
    }

    /**
     * Converts the banner height from dp to pixels: 90 dp on tablets, 50 dp otherwise. For
     * example, at a density of 2.0 a phone banner is 100 px tall.
     */
    private int getMopubAdSize() {
        float height = UI.isTablet(context) ? 90.0F : 50.0F;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics());
    }

    private void loadMNGBanner(final BannerCallback callback) {
        solteBexFactory = new SolteBexFactory(context);
        solteBexFactory.setPlacementId(MNG_BANNER);
        solteBexFactory.setTimeOut(ADS_TIMEOUT);

        solteBexFactory.setBannerListener(new MNGBannerListener() {
            @Override
            public void bannerDidLoad(View mngBannerView, int bannerHeightDP) {
                callback.success(mngBannerView, "MNG banner");
            }

            @Override
            public void bannerResize(MNGFrame bannerFrame) {

            }

            @Override
            public void bannerDidFail(Exception exception) {
                loadNextAdsProvider(callback);
            }
        });

        // When the factory is busy, or createBanner returns false, no listener callback will come,
        // so the cascade moves on synchronously right here.
        if (!solteBexFactory.isBusy()) {
            float width = UI.getScreenWidth(context);
            if (!solteBexFactory.createBanner(new MNGFrame(UI.dp(context, (int)width), 50))) {
                loadNextAdsProvider(callback);
            }
        } else {
            loadNextAdsProvider(callback);
        }
    }

    /**
     * Either field may still be null if its provider was never tried, hence the checks.
     */
    public void release() {
        if (solteBexFactory != null) {
            solteBexFactory.releaseMemory();
        }

        if (moPubView != null) {
            moPubView.destroy();
        }
    }
}
