// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (not served): hands ADM's intents to the app's handler.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * A registration intent (action com.amazon.device.messaging.intent.REGISTRATION) goes to
 * onRegistered with its registration_id extra, else to onUnregistered when it has an
 * "unregistered" extra, else to onRegistrationError with its "error" extra. A message (action
 * com.amazon.device.messaging.intent.RECEIVE) goes to onMessage.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);

    @Override
    public final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ADM.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
            if (regId != null) {
                ADM.prefs(this).edit().putString(ADM.EXTRA_REGISTRATION_ID, regId).apply();
                onRegistered(regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldRegId = ADM.prefs(this).getString(ADM.EXTRA_REGISTRATION_ID, null);
                ADM.prefs(this).edit().remove(ADM.EXTRA_REGISTRATION_ID).apply();
                onUnregistered(oldRegId);
            } else {
                onRegistrationError(intent.getStringExtra("error"));
            }
        } else if (ADM.ACTION_RECEIVE.equals(action)) {
            onMessage(intent);
        }
    }
}
