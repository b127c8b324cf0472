package com.elrelix.api.utils;

public class Base64 {

    /**
     * Encodes the bytes as standard Base64 on one line, with no line breaks.
     */
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
