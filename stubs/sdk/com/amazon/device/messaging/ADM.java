// Stand-in for Amazon Device Messaging's ADM (not served): keeps the registration here and answers through the app's ADM receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The registration id is kept in the "adm" preferences. startRegister broadcasts a new local id
 * to the app (action com.amazon.device.messaging.intent.REGISTRATION, category the app's
 * package), as ADM does.
 */
public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("adm", Context.MODE_PRIVATE);
    }

    /**
     * Null when the app is not registered.
     */
    public String getRegistrationId() {
        return prefs(context).getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, "local-adm-" + UUID.randomUUID());
        context.sendBroadcast(intent);
    }
}
