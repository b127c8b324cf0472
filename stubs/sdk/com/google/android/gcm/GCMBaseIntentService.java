// Stand-in for the old GCM client's GCMBaseIntentService (not served): hands GCM's intents to the app's handler.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * A registration intent (action com.google.android.c2dm.intent.REGISTRATION) goes to
 * onRegistered with its registration_id extra, else to onUnregistered when it has an
 * "unregistered" extra, else to onError with its "error" extra. A message (action
 * com.google.android.c2dm.intent.RECEIVE) goes to onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected String[] getSenderIds(Context context) {
        return senderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldRegId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldRegId);
            } else {
                onError(context, intent.getStringExtra("error"));
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
