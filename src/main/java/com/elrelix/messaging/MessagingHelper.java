/*
 * Registers the device for push, using ADM on Amazon devices and GCM elsewhere, and reports the
 * token to the server through the app proxy. Whether the server has the token is tracked with
 * GCMRegistrar.setRegisteredOnServer. That flag is set to true after registerPushToken succeeds
 * and to false after unregistration succeeds, for both providers. registerGoogleDevice reads the
 * flag to resend a token the server has not confirmed. Incoming pushes become a notification that
 * opens RootActivity, and every server call is posted to the main looper's handler.
 */
package com.elrelix.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.activities.RootActivity;
import com.elrelix.api.Logger;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.async.Reactor;
import com.elrelix.utils.UI;

/**
 * This class handles push notifications: registration with GCM or ADM and display of received messages
 */
public class MessagingHelper {

    private static Logger log = new Logger(MessagingHelper.class);
    /**
     * Holds the ADM instance from the latest registerAmazonDevice call; each call replaces it.
     */
    private static ADM mADM;

    public static void messageReceived(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true, so a user who never touched the setting still gets
        // notifications.
        if (!prefs.getBoolean("prefs_notif_new_facts", true)) {
            log.debug("User don't want to receive push. Just ignore it");
            return;
        }

        // We got a new message
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, RootActivity.class);

        // Sets the Activity to start in a new, empty task
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Use the title from the message, if any
        String title = context.getString(R.string.app_name);
        // Without a "title" extra the app name is used; the content text is the "message" extra,
        // which may be absent.
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                        .setContentTitle(title)
                        .setContentText(intent.getStringExtra("message"))
                        .setAutoCancel(true);

        // getIntExtra returns the default -1 when the extra is missing or is not an int. So a
        // count sent as the string "3" gives -1 here, is parsed in the else branch, and the badge
        // shows 3. An int count of -1 falls into the string branch and sets no number.
        if (intent.hasExtra("count")) {
            // The count may come as an int or as a string
            int count = intent.getIntExtra("count", -1);
            if (count != -1) {
                builder.setNumber(count);
            } else {
                try {
                    String countExtra = intent.getStringExtra("count");
                    if (!TextUtils.isEmpty(countExtra)) {
                        count = Integer.parseInt(countExtra);
                        builder.setNumber(count);
                    }
                } catch (NumberFormatException nfe) {
                    // A non-numeric count string leaves the number unset and the notification is
                    // still shown.
                    nfe.printStackTrace();
                }
            }
        }

        // Tapping opens RootActivity in a new, cleared task. The notification is then posted with
        // the fixed id 0, so a newer push replaces one still on screen.
        builder.setContentIntent(notifyPendingIntent);

        // Show the notification
        notificationManager.notify(0, builder.build());
    }

    /**
     * Lollipop and later devices get a separate icon resource.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ico_notif_lollipop : R.drawable.ico_notif;
    }

    public static void registerPush(final Context context) {
        if (UI.isAmazon()) {
            registerAmazonDevice(context);
        } else {
            registerGoogleDevice(context);
        }
    }

    /**
     * A failed server call leaves the registered-on-server flag untouched, so a later
     * registerGoogleDevice call can resend a GCM token.
     */
    public static void onRegistered(final Context context, final String regId, final String provider) {
        Reactor.getHandler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SCMBApp.getProxy(context).registerPushToken(regId, provider).addCallback(new DeferredCallback() {
                    @Override
                    public Object onSuccess(Object obj) throws Exception {
                        GCMRegistrar.setRegisteredOnServer(context, true);
                        return super.onSuccess(obj);
                    }
                });
            }
        });
    }

    /**
     * The flag is cleared only after the server confirms the unregistration.
     */
    public static void onUnregistered(final Context context, final String registrationId, final String provider) {
        Reactor.getHandler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SCMBApp.getProxy(context).handleGCMUnregistration(registrationId, provider).addCallback(new DeferredCallback() {
                    @Override
                    public Object onSuccess(Object obj) throws Exception {
                        GCMRegistrar.setRegisteredOnServer(context, false);
                        return super.onSuccess(obj);
                    }
                });
            }
        });
    }

    private static void registerAmazonDevice(Context context) {
        try {
            // Checking for the class first lets devices without the ADM library return early
            // instead of failing when ADM is built.
            Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException classNotFoundException) {
            log.debug("ADM not available");
            return;
        }

        mADM = new ADM(context);
        // Registration only starts when there is no ID yet; the new ID arrives later through
        // ADMMessageHandler.onRegistered.
        if (mADM.getRegistrationId() == null) {
            mADM.startRegister();
            Log.d("PUSH", "REGISTERING ADM");
        }
    }

    private static void registerGoogleDevice(final Context context) {
        try {
            // An UnsupportedOperationException from these checks ends registration without an
            // error reaching the caller.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
        } catch (UnsupportedOperationException e) {
            log.warn("Device does not support GCM");
            return;
        }

        final String regId = GCMRegistrar.getRegistrationId(context);

        // An empty ID starts an asynchronous GCM registration with the sender ID. An ID held
        // locally but not confirmed by the server is sent again. Any other case needs no action.
        if (TextUtils.isEmpty(regId)) {
            GCMRegistrar.register(context, GCMUtil.GCM_SENDER);
        } else if (GCMRegistrar.isRegistered(context) && !GCMRegistrar.isRegisteredOnServer(context)) {
            // Does the same as onRegistered, with the provider fixed to "gcm".
            Reactor.getHandler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SCMBApp.getProxy(context).registerPushToken(regId, "gcm").addCallback(new DeferredCallback() {
                        @Override
                        public Object onSuccess(Object obj) throws Exception {
                            GCMRegistrar.setRegisteredOnServer(context, true);
                            return super.onSuccess(obj);
                        }
                    });
                }
            });
        } else {
            log.debug("Device already registered");
        }
    }

}
