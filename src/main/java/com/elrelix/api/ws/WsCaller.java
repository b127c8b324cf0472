/*
 * Concrete caller that sets the request headers and hands each call to the base class's connection
 * logic, then logs a one-line summary. The constructor must create the cache manager, since that
 * logic uses it on every call. The base URL comes from a system property, falling back to a
 * built-in default.
 */
package com.elrelix.api.ws;

import android.content.Context;
import android.text.TextUtils;

import com.elrelix.api.utils.CacheUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

public class WsCaller extends IWSCaller {
    public static final String TOKEN_PREF_KEY = "token";

    /**
     * makeCall strips this prefix from URLs before logging them.
     */
    private final String mBaseUrl = System.getProperty("elrelix.api.url", "http://api.service.example/api/");

    public WsCaller(Context context, String userAgent, String deviceIdentifier) {
        httpClients_ = new HashMap<>();
        super.mUserAgent = userAgent;
        super.mDeviceIdentifier = deviceIdentifier;
        // Required before any call: the base class reads and updates this cache for GETs and after
        // every response.
        mCacheManager = new CacheManager(CacheUtil.getCacheDir(context));
    }

    @Override
    public void addCommonsHeader(HttpURLConnection connection) {
        connection.setRequestProperty(ACCEPT_ENCODING_HEADER, "gzip");
        // For POST and PUT the base class replaces this Content-Type with the vendor media type
        // after this method runs.
        connection.setRequestProperty(CONTENT_TYPE_HEADER, "application/json; charset=utf-8");

        if (mUserAgent != null) {
            connection.setRequestProperty(USER_AGENT_HEADER, mUserAgent);
        }
        connection.setRequestProperty(DEVICE_IDENTIFIER_HEADER, mDeviceIdentifier);

        if (!TextUtils.isEmpty(super.mToken)) {
            // The token travels as a cookie, e.g. "abc" becomes "token=abc"; no Cookie header is
            // sent when it is null or empty.
            connection.setRequestProperty(COOKIE_HEADER, String.format("token=%s", super.mToken));
        }
        connection.setRequestProperty(ACCEPT_HEADER, SCMB_MEDIA_TYPE);
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    @Override
    public WSResponse makeCall(String url, StringEntity stringEntity, Method method) throws APIException {
        // The three-argument overload passes cache=true, so a GET may be served from the file
        // cache or send If-None-Match.
        WSResponse wsResponse = super.makeCallForGingerbread(url, stringEntity, method);
        // Fields are the token, the server debug token, the method, the status, the relative URL
        // and the body.
        logger.debug(mToken + " | " + wsResponse.debugToken + " | " + method.name()
                + " | " + wsResponse.code + " | "
                + url.replace(mBaseUrl, "") + " | Object : " + wsResponse.data);
        return (wsResponse);
    }
}
