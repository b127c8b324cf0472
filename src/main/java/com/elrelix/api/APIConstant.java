package com.elrelix.api;

/**
 * Provide API constant
 */
public class APIConstant {

    //Facebook token saved
    public static final String FACEBOOK_TOKEN = "api_facebook_token";

    /**
     * Key names; renaming one stops finding values saved under the old name.
     */
    public static final String USER = "api_user";

    public static final String IS_FACEBOOK = "api_isFacebook";
}
