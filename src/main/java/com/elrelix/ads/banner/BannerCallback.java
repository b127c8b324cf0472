package com.elrelix.ads.banner;

import android.view.View;

/**
 * Receives the outcome of a banner cascade: the loaded view with a provider label, or a failure
 * reason.
 */
public interface BannerCallback {

    void success(View adView, String adProvider);
    void failure(String reason);
}
