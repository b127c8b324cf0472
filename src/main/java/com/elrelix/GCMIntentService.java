/*
 * Receives push-messaging events from the GCM base service and hands each one to MessagingHelper.
 * Incoming message intents go to messageReceived. Registration and unregistration ids go to
 * MessagingHelper tagged with the "gcm" channel name. Errors are only written to the debug log.
 */
package com.elrelix;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.elrelix.messaging.MessagingHelper;
import com.elrelix.utils.Logger;

public class GCMIntentService extends GCMBaseIntentService {

    private Logger mLog = new Logger(GCMIntentService.class);

    /**
     * The no-argument constructor registers one fixed sender id, and getSenderIds returns that
     * same id, so both paths use a single sender.
     */
    public GCMIntentService() {
        this("YOUR_GCM_SENDER_ID");
    }

    public GCMIntentService(String... senderIds) {
        super(senderIds);
    }

    @Override
    protected String[] getSenderIds(Context context) {
        return new String[]{"YOUR_GCM_SENDER_ID"};
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        MessagingHelper.messageReceived(context, intent);
    }

    @Override
    protected void onError(Context context, String s) {
        mLog.debug(s);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        MessagingHelper.onRegistered(context, regId, "gcm");
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        MessagingHelper.onUnregistered(context, regId, "gcm");
    }
}
