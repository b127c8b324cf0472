/*
 * Drives the paywall and push paths through the app's own screens and services, and checks what a
 * user would see: the premium row's overlay and summary, the started SubscriptionActivity, the
 * push tokens the server holds and the posted notifications. The paywall and login tests flip the
 * paid state with TestBilling.setPaid and render or answer again, so the same row or gate is seen
 * unpaid and then paid. Waits go through idleUntil or an idle main looper, because billing answers
 * and server replies arrive as queued tasks. The push tests set the new-facts preference before
 * each message, since it decides whether anything is posted.
 */
package com.elrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elrelix.activities.RootActivity;
import com.elrelix.anecdote.AnecdotePagerFragment;
import com.elrelix.adapter.items.AnecdoteListItem;
import com.elrelix.messaging.ADMMessageHandler;
import com.elrelix.messaging.SCMBFirebaseMessagingService;
import com.elrelix.subscription.SubscriptionActivity;
import com.elrelix.views.SubscriptionButton;
import com.google.firebase.messaging.RemoteMessage;
import com.revenuecat.purchases.TestBilling;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

public class PaywallAndPushTest extends AppTestBase {

    /** A premium row is cut under an overlay that opens the paywall; buying there stays unpaid. */
    @Test
    public void premiumAnecdoteOpensPaywallThatStaysUnpaid() {
        RootActivity root = launch();
        AbsListView list = root.findViewById(R.id.list);
        // The list fills asynchronously, so rendering waits until the adapter holds a premium
        // item.
        idleUntil(() -> premiumPosition(list) >= 0);
        View row = renderRow(list);
        View overlay = row.findViewById(R.id.fl_premium_click);
        TextView summary = row.findViewById(R.id.summary);
        // Unpaid, the overlay covers the row and the summary is held to 5 lines; once paid, the
        // test expects GONE and Integer.MAX_VALUE, that is, no line limit.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(5, summary.getMaxLines());

        overlay.performClick();
        // getNextStartedActivity removes the recorded intent, and Robolectric does not start it,
        // so the paywall is built from that intent by hand.
        Intent paywall = shadowOf(root).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), paywall.getComponent().getClassName());
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, paywall).setup().get();
        ViewGroup buttons = activity.findViewById(R.id.ll_buttons_container);
        // The purchase buttons appear only after the options load; three are expected, the first a
        // SubscriptionButton.
        idleUntil(() -> buttons.getChildCount() == 3);
        assertTrue(buttons.getChildAt(0) instanceof SubscriptionButton);

        // A purchase of the second option while unpaid; the first button becoming clickable again
        // is taken as the end of that attempt.
        buttons.getChildAt(1).performClick();
        idleUntil(() -> buttons.getChildAt(0).isClickable());
        View restore = activity.findViewById(R.id.tv_restore_purchase);
        restore.performClick();
        idleUntil(restore::isClickable);
        // Neither the failed purchase nor the restore may close the paywall or lift the row's
        // overlay.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, renderRow(list).findViewById(R.id.fl_premium_click).getVisibility());

        // Only the billing state changes; rendering the row again, with the looper idled in
        // renderRow, must show the paid layout.
        TestBilling.setPaid(true);
        View paidRow = renderRow(list);
        assertEquals(View.GONE, paidRow.findViewById(R.id.fl_premium_click).getVisibility());
        assertEquals(Integer.MAX_VALUE, ((TextView) paidRow.findViewById(R.id.summary)).getMaxLines());
    }

    /** The paid gates: unpaid, the drawer's unread entry opens the paywall; paid, a purchase closes it. */
    @Test
    public void paidGatesOpenOnlyWithPremium() {
        login("alice", "alicepass");
        RootActivity root = launch();
        // Logged in, the unread entry goes straight to the paid gate without the login dialog that
        // the next test meets.
        openMenu(root, R.id.menu_unread);
        // peek leaves the intent in place for the getNextStartedActivity call below.
        idleUntil(() -> shadowOf(root).peekNextStartedActivity() != null);
        Intent paywall = shadowOf(root).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), paywall.getComponent().getClassName());

        // Paid before the paywall is built, so a tap on its first button completes and the screen
        // finishes itself.
        TestBilling.setPaid(true);
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, paywall).setup().get();
        ViewGroup buttons = activity.findViewById(R.id.ll_buttons_container);
        idleUntil(() -> buttons.getChildCount() == 3);
        buttons.getChildAt(0).performClick();
        idleUntil(activity::isFinishing);
    }

    /** The login asked by "Non lues" opens it only through the paid gate: unpaid, the paywall over the same screen. */
    @Test
    public void loginFromUnreadStillNeedsPremium() {
        RootActivity root = launch();
        // The fragment shown before the gate, kept to prove the unpaid path does not replace it.
        Fragment before = root.getSupportFragmentManager().findFragmentById(R.id.container);
        openMenu(root, R.id.menu_unread);
        // Logged out, the unread entry shows the login dialog; its positive button starts the
        // login chooser for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(root).getNextStartedActivityForResult();
        login("chloe", "chloepass");
        // ChooseLoginActivity answers a login with its own intent, which holds the redirect.
        shadowOf(root).receiveResult(chooser.intent, Activity.RESULT_FIRST_USER, chooser.intent);
        idleUntil(() -> shadowOf(root).peekNextStartedActivity() != null);
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertSame(before, root.getSupportFragmentManager().findFragmentById(R.id.container));

        TestBilling.setPaid(true);
        // The same result once paid: the redirect now swaps the container to an
        // AnecdotePagerFragment.
        shadowOf(root).receiveResult(chooser.intent, Activity.RESULT_FIRST_USER, chooser.intent);
        idleUntil(() -> root.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AnecdotePagerFragment);
    }

    /** A new Firebase token reaches the server; a message shows a notification opening RootActivity. */
    @Test
    public void firebaseTokenIsSentAndMessageNotifies() {
        // The service is only created; onNewToken and onMessageReceived are called directly, as
        // the platform would.
        SCMBFirebaseMessagingService service = Robolectric.buildService(SCMBFirebaseMessagingService.class).create().get();
        service.onNewToken("fcm-token-1");
        idleUntil(() -> hasToken("fcm-token-1", "fcm"));

        setNewFacts(false);
        service.onMessageReceived(message("Off", "Nothing", "1"));
        // The new-facts preference is off, so the message posts nothing.
        assertEquals(0, notifications().size());

        setNewFacts(true);
        service.onMessageReceived(message("New facts", "3 new anecdotes", "3"));
        // Nothing was posted before, so index 0 is this message's notification.
        Notification n = notifications().get(0);
        assertEquals("New facts", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 new anecdotes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The data's count "3" becomes the notification's number.
        assertEquals(3, n.number);
        assertEquals(RootActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** GCM and ADM registrations reach the server; their messages notify through MessagingHelper. */
    @Test
    public void gcmAndAdmRegisterAndNotify() {
        GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
        // The registration intent is handed straight to onHandleIntent with its registration_id
        // extra; the server must then list it under provider "gcm".
        gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-id-1"));
        idleUntil(() -> hasToken("gcm-id-1", "gcm"));
        gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "GCM title").putExtra("message", "GCM text").putExtra("count", 2));
        Notification n = notifications().get(0);
        assertEquals("GCM title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("GCM text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Here count comes as an int extra and shows as number 2.
        assertEquals(2, n.number);
        assertEquals(RootActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        ADMMessageHandler adm = Robolectric.buildService(ADMMessageHandler.class).create().get();
        adm.onHandleIntent(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", "adm-id-1"));
        idleUntil(() -> hasToken("adm-id-1", "adm"));
        // A count given as a string is read as well.
        adm.onHandleIntent(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("title", "ADM title").putExtra("count", "4"));
        n = notifications().get(0);
        assertEquals("ADM title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, n.number);

        setNewFacts(false);
        // Earlier notifications are cleared, so an empty list proves the off preference blocked
        // this message.
        notificationManager().cancelAll();
        gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Off"));
        assertEquals(0, notifications().size());
    }

    /**
     * Position of the first AnecdoteListItem whose anecdote is premium, or -1 while the adapter is
     * missing or holds none; other items such as news are passed over.
     */
    private int premiumPosition(AbsListView list) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        if (adapter == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof AnecdoteListItem && ((AnecdoteListItem) item).anecdote.isPremium) {
                return i;
            }
        }
        return -1;
    }

    /** Renders the first premium row as the list does; the billing answer comes on the main looper. */
    private View renderRow(AbsListView list) {
        // Needs a premium row in the list: premiumPosition returns -1 otherwise.
        View row = ((ListAdapter) list.getAdapter()).getView(premiumPosition(list), null, list);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /**
     * True when the server recorded an entry with both this token and this push_provider; entries
     * are maps keyed "token" and "push_provider".
     */
    private boolean hasToken(String token, String provider) {
        for (Map<String, Object> t : server().getPushTokens()) {
            if (token.equals(t.get("token")) && provider.equals(t.get("push_provider"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Firebase message whose data holds title, message and count, the count as a string.
     */
    private static RemoteMessage message(String title, String text, String count) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", title).addData("message", text).addData("count", count).build();
    }

    /**
     * commit writes the value before the next line runs, so the following message already sees it.
     */
    private static void setNewFacts(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_notif_new_facts", on).commit();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }
}
