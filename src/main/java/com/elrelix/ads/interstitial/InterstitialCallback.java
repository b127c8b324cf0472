package com.elrelix.ads.interstitial;

/**
 * Receives the outcome of an interstitial cascade: the provider label on success, or a failure
 * reason.
 */
public interface InterstitialCallback {
    void success(String adProvider);
    void failure(String reason);
}
