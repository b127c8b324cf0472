/*
 * Holds a call's status code and body text, and pulls a debug token and cookie name/value pairs
 * out of the response headers.
 */
package com.elrelix.api.ws;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WSResponse {
    public int code;

    public Map<String, String> cookies;
    public String debugToken = "not-present";

    public String data;

    public WSResponse(int statusCode, String data, Map<String, List<String>> headers) {
        this.code = statusCode;
        this.data = data;
        parseHeader(headers);
    }

    private void parseHeader(Map<String, List<String>> headers) {
        // Created before the null check, so cookies is never null, even without headers.
        cookies = new HashMap<>();


        if (headers == null) return;

        if (headers.containsKey("x-debug-token")) {
            this.debugToken = headers.get("x-debug-token").get(0);
        }

        // Keys are matched exactly, in lower case, so a map keyed only "Set-Cookie" yields no
        // cookies.
        if (!headers.keySet().contains("Set-Cookie".toLowerCase())) return;

        String[] cookieList;
        String[] attributes;
        for (String cookie : headers.get("Set-Cookie".toLowerCase())) {
            cookieList = cookie.split("; ");
            for (String cook : cookieList) {
                // A limit of 2 keeps '=' inside values, e.g. "a=b=c" gives key "a" and value
                // "b=c"; attributes such as "Path=/" also land in the map, while bare flags like
                // "HttpOnly" are skipped.
                attributes = cook.split("=", 2);
                if (attributes.length == 2) {
                    cookies.put(attributes[0], attributes[1]);
                }
            }
        }
    }

}
