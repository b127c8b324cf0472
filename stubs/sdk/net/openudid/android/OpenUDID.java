// Stand-in for the OpenUDID library (not served): makes one random id per install and keeps it in the app's preferences.
package net.openudid.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String sOpenUDID;

    /**
     * Reads the id kept for this install, or makes and keeps a new one.
     */
    public static synchronized void syncContext(Context context) {
        if (sOpenUDID != null) {
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        sOpenUDID = id;
    }

    /**
     * The id read by syncContext, or null before it ran.
     */
    public static synchronized String getOpenUDIDInContext() {
        return sOpenUDID;
    }
}
