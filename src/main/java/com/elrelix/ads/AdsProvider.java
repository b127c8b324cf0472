/*
 * Ad networks that the banner and interstitial managers try in turn.
 */
package com.elrelix.ads;

public enum AdsProvider {
    MOPUB,
    PRESAGE,
    MNG
}
