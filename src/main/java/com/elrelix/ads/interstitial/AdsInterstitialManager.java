/*
 * Loads an interstitial only when 20 minutes have passed since the last recorded success, trying
 * Presage, MNG and MoPub in that order. loadInterstitial checks the stored time in default shared
 * preferences, resets the cascade index and calls loadNextAdsProvider. Each provider's not-found
 * or failure path advances to the next provider. Each success path stores the current time before
 * reporting through InterstitialCallback, which restarts the 20-minute wait. release frees the MNG
 * factory and the MoPub interstitial if they exist.
 */
package com.elrelix.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soltebex.SolteBexFactory;
import com.soltebex.listener.MNGInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.elrelix.ads.AdsProvider;
import com.elrelix.utils.UI;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdsInterstitialManager {

    private static final String MOPUB_MOBILE_INTERSTITIAL = "YOUR_MOPUB_MOBILE_INTERSTITIAL_ID";
    private static final String MOPUB_TABLET_INTERSTITIAL_PORTRAIT = "YOUR_MOPUB_TABLET_INTERSTITIAL_ID";

    private static final String MNG_INTERSTITIAL = "YOUR_MNG_INTERSTITIAL_PLACEMENT_ID";
    /**
     * Preference key whose value is the epoch-millisecond time of the last successful
     * interstitial.
     */
    private static final String PREFERENCE_LAST_INTERSTITIAL_DISPLAY_TIME = "last_interstitial";
    private static final int MILLIS_PER_MINUTE = 60 * 1000;
    /**
     * Together with MILLIS_PER_MINUTE this gives a gap of 20 × 60,000 = 1,200,000 ms.
     */
    private static final long INTERSTITIAL_DELAY_IN_MINUTES = 20;
    private static final int ADS_TIMEOUT = 3;

    private List<AdsProvider> adsProviderList;
    private int adsCascadeIndex;

    private SolteBexFactory solteBexFactory;
    private MoPubInterstitial mopubInterstitial;

    public AdsInterstitialManager() {
        adsProviderList = new ArrayList<>();

        adsProviderList.add(AdsProvider.PRESAGE);
        adsProviderList.add(AdsProvider.MNG);
        adsProviderList.add(AdsProvider.MOPUB);
    }

    private String getMopubInterstitialId(Context context) {
        return UI.isTablet(context) ? MOPUB_TABLET_INTERSTITIAL_PORTRAIT : MOPUB_MOBILE_INTERSTITIAL;
    }

    public void loadInterstitial(final Activity activity, final InterstitialCallback callback) {
        // When the gap has not elapsed, nothing loads and the callback is never called.
        if (shouldDisplayInterstitial(activity)) {
            adsCascadeIndex = 0;

            if (adsProviderList != null && !adsProviderList.isEmpty()) {
                loadNextAdsProvider(activity, callback);
            }
        }
    }

    private boolean shouldDisplayInterstitial(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        long lastTime = preferences.getLong(AdsInterstitialManager.PREFERENCE_LAST_INTERSTITIAL_DISPLAY_TIME, 0);
        // On first run the stored value is 0, so the check passes. For example, last = 1,000,000
        // and now = 1,900,000 gives 900,000, which is below 1,200,000, so the check blocks. A
        // clock earlier than the stored time gives a negative difference, which also blocks.
        return System.currentTimeMillis() - lastTime >= INTERSTITIAL_DELAY_IN_MINUTES * MILLIS_PER_MINUTE;
    }

    private void saveLastInterstitialDisplayTime(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later check in the same process sees the new time.
        preferences.edit().putLong(AdsInterstitialManager.PREFERENCE_LAST_INTERSTITIAL_DISPLAY_TIME, System.currentTimeMillis()).apply();
    }

    private void loadNextAdsProvider(final Activity activity, final InterstitialCallback callback) {
        // With no else branch, running past the last provider ends silently. For example, after
        // Presage, MNG and MoPub all fail, the index is 3 and the callback receives neither
        // success nor failure.
        if (adsCascadeIndex < adsProviderList.size()) {
            AdsProvider adsProvider = adsProviderList.get(adsCascadeIndex);
            // Advanced before the load starts because the failure callbacks re-enter this method;
            // the same provider is not retried within one cascade.
            adsCascadeIndex++;

            switch (adsProvider) {
                case MOPUB:
                    loadMopubInterstitial(activity, callback);
                    break;
                case MNG:
                    loadMNGInterstitial(activity, callback);
                    break;
                case PRESAGE:
                    loadPresageInterstitial(activity, callback);
                    break;
            }
        }
    }

    private void loadPresageInterstitial(final Activity activity, final InterstitialCallback callback) {
        // The Presage singleton is given the current activity and started on every attempt before
        // an ad is requested.
        Presage.getInstance().setContext(activity);
        Presage.getInstance().start();

        Presage.getInstance().adToServe("interstitial", new IADHandler() {

            // called when an ad is available
            @Override
            public void onAdFound() {
                saveLastInterstitialDisplayTime(activity);
                callback.success("Ogury (Presage) interstitial");
            }

            @Override
            public void onAdNotFound() {
                // Only the not-found case continues the cascade; an error ends it instead.
                loadNextAdsProvider(activity, callback);
            }

            @Override
            public void onAdDisplayed() {

            }

            @Override
            public void onAdClosed() {

            }

            /**
             * Called when an error occurred.
             *
             * @param error the error code
             */
            @Override
            public void onAdError(int error) {
                // This stops the cascade rather than trying MNG. For example, error 3 yields
                // "Ogury (Presage) error with code 3", formatted with the default locale.
                callback.failure(String.format(Locale.getDefault(), "Ogury (Presage) error with code %d", error));
            }
        });
    }

    private void loadMNGInterstitial(final Activity activity, final InterstitialCallback callback) {
        solteBexFactory = new SolteBexFactory(activity);
        solteBexFactory.setPlacementId(MNG_INTERSTITIAL);
        solteBexFactory.setTimeOut(ADS_TIMEOUT);

        solteBexFactory.setInterstitialListener(new MNGInterstitialListener() {
            @Override
            public void interstitialDidLoad() {
                saveLastInterstitialDisplayTime(activity);
                callback.success("MNG interstitial");
            }

            @Override
            public void interstitialDisappear() {

            }

            @Override
            public void interstitialDidFail(Exception exception) {
                loadNextAdsProvider(activity, callback);
            }
        });

        // As in the banner manager, a busy factory or a false createInterstitial result means no
        // listener call will follow, so the next provider is tried immediately.
        if (!solteBexFactory.isBusy()) {
            if (!solteBexFactory.createInterstitial()) {
                loadNextAdsProvider(activity, callback);
            }
        } else {
            loadNextAdsProvider(activity, callback);
        }
    }

    private void loadMopubInterstitial(final Activity activity, final InterstitialCallback callback) {
        // Tablets get the tablet ad unit id and other devices get the mobile one.
        mopubInterstitial = new MoPubInterstitial(activity, getMopubInterstitialId(activity));
        mopubInterstitial.setTesting(false);

        mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // A loaded but not-ready interstitial reports failure and ends the cascade rather
                // than moving to the next provider.
                if (interstitial.isReady()) {
                    saveLastInterstitialDisplayTime(activity);
                    // The display time is saved before showing, so the 20-minute gap counts from
                    // this moment.
                    interstitial.show();
                    callback.success("MoPub interstitial");
                } else {
                    callback.failure("MoPub not ready");
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                loadNextAdsProvider(activity, callback);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {

            }
        });

        mopubInterstitial.load();
    }

    /**
     * Frees only the objects from the most recent MNG and MoPub attempts; either may be null if
     * that provider was never reached.
     */
    public void release() {
        if (solteBexFactory!= null) {
            solteBexFactory.releaseMemory();
        }

        if (mopubInterstitial != null) {
            mopubInterstitial.destroy();
        }
    }
}
