/*
 * Receives Amazon Device Messaging callbacks and hands each one to MessagingHelper, passing the
 * provider tag "adm" with registration and unregistration so the server can tell these tokens from
 * GCM ones. Registration errors are only logged. The nested Receiver ties the ADM broadcast
 * receiver to this handler class so incoming events reach these callbacks.
 */
package com.elrelix.messaging;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.elrelix.utils.Logger;

public class ADMMessageHandler extends ADMMessageHandlerBase {

    private Logger mLog = new Logger(ADMMessageHandler.class);

    public ADMMessageHandler(String className) {
        super(className);
    }

    public ADMMessageHandler() {
        // The no-argument constructor passes a fixed name to the base class.
        this("ADMMessageHandler");
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        Log.d("PUSH - ADM","onRegistered : " + newRegistrationId);
        MessagingHelper.onRegistered(getApplicationContext(), newRegistrationId, "adm");
    }

    @Override
    protected void onUnregistered(String registrationId) {
        Log.d("PUSH - ADM","onUnregistered");
        MessagingHelper.onUnregistered(getApplicationContext(), registrationId, "adm");
    }

    @Override
    protected void onRegistrationError(String errorId) {
        Log.d("PUSH - ADM","onRegistrationError : " + errorId);
    }

    @Override
    protected void onMessage(Intent intent) {
        // Messages are not filtered here; MessagingHelper checks the user preference before
        // showing anything.
        MessagingHelper.messageReceived(getApplicationContext(), intent);
    }

    public static class Receiver extends ADMMessageReceiver {

        public Receiver() {
            super(ADMMessageHandler.class);
        }

    }
}
