/*
 * Turns Firebase Cloud Messaging events into app behaviour. A new token is posted to the main
 * looper and registered with the app proxy under the "fcm" type. An incoming data message becomes
 * one system notification, unless the user has turned off the "prefs_notif_new_facts" preference,
 * which defaults to on. The notification reads "title", "message" and "count" from the data map,
 * uses the app name when there is no title, and opens RootActivity when tapped.
 */
package com.elrelix.messaging;

import android.app.NotificationChannel;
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

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.activities.RootActivity;
import com.elrelix.api.Logger;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.async.Reactor;

public class SCMBFirebaseMessagingService extends FirebaseMessagingService {

    private static Logger log = new Logger(SCMBFirebaseMessagingService.class);

    private void registerToken(String token) {
        SCMBApp.getProxy(this).registerPushToken(token, "fcm")
                .addCallback(
                        new DeferredCallback() {
                            @Override
                            public Object onSuccess(Object result) throws Exception {
                                return super.onSuccess(result);
                            }
                        }
                );
    }

    /**
     * From API 21 onward the small icon uses the lollipop drawable, and older versions get the
     * standard one.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ico_notif_lollipop : R.drawable.ico_notif;
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire once. CLEAR_TOP brings an existing
        // RootActivity to the front and closes the activities above it, instead of stacking a new
        // copy.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // These values come from the data payload, so a key the sender leaves out gives null here.
        String title = remoteMessage.getData().get("title");
        String messageBody = remoteMessage.getData().get("message");
        String sBadgeCount = remoteMessage.getData().get("count");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "fcm_default_channel")
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                        .setContentTitle(title != null ? title : getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        // A count of "3" sets the notification number to 3. A non-numeric value such as "abc" only
        // prints a stack trace, and the notification is still posted without a number.
        if (sBadgeCount != null) {
            try {
                int badgeCount = Integer.parseInt(sBadgeCount);
                builder.setNumber(badgeCount);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Channels exist only from API 26. Creating a channel whose id already exists does not
            // duplicate it, so this runs on every message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "fcm_default_channel",
                        "SCMB",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // The fixed id 0 makes each new message replace the previous notification rather than
            // add another.
            notificationManager.notify(0 /* ID of notification */, builder.build());
        }
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Hands the token to the main looper's handler, so registerToken and the proxy call run on the
     * UI thread.
     */
    private void sendRegistrationToServer(String token) {
        // Register the token from the main thread
        Reactor.getHandler(Looper.getMainLooper()).post(
                () -> registerToken(token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Because the default is true, messages are shown until the user explicitly disables them.
        // Skipped messages are only logged.
        if (!preferences.getBoolean("prefs_notif_new_facts", true)) {
            log.debug("User don't want to receive push. Just ignore it");
            return;
        }

        sendNotification(remoteMessage);
    }
}
