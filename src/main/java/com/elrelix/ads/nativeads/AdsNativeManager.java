package com.elrelix.ads.nativeads;

/**
 * This class is in charge of exposing the ads ID for Native ads
 */
public class AdsNativeManager {

    /**
     * The only ad unit ID; getNativeId returns this value unchanged.
     */
    private static final String PROD_NATIVE_AD = "YOUR_NATIVE_AD_UNIT_ID";

    /**
     * Return the correct ID
     *
     * @return the native ad unit ID
     */
    public static String getNativeId() {
        return PROD_NATIVE_AD;
    }

}
