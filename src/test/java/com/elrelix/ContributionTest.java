/*
 * Robolectric tests of the screens where a user sends something: new anecdotes, contact messages,
 * moderation votes, unread anecdotes and followed comments, plus the login and payment gates in
 * front of them. The tests fill in form fields and press the send menu item. They then wait until
 * the test server records the request, or until a field shows an error. Some tests log in through
 * the base class and call the API proxy directly with await, either to set up server state or to
 * check it. Success messages are read from the latest AlertDialog through shownMessage.
 */
package com.elrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elrelix.activities.ChooseLoginActivity;
import com.elrelix.activities.RootActivity;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.AnecdoteList;
import com.elrelix.api.model.Counter;
import com.elrelix.api.ws.Proxy;
import com.elrelix.subscription.SubscriptionActivity;
import com.revenuecat.purchases.TestBilling;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** Taking part: submit an anecdote, contact, moderation, unread anecdotes, my comments. */
public class ContributionTest extends AppTestBase {

    /**
     * 90 characters long. Its first 70 make the shortest accepted summary, and its first letter is
     * repeated to build summaries of the wrong length.
     */
    private static final String SUMMARY = "Today I learned that a test can tell a stored anecdote from a lost one, every single time.";

    @Test
    public void submittedAnecdoteIsStored() {
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_new_anecdote);
        text(activity, R.id.email, "guest@example.org");
        text(activity, R.id.summary, SUMMARY);
        text(activity, R.id.detail, "Some details.");
        text(activity, R.id.source, "https://example.org/source");
        shadowOf(activity).clickMenuItem(R.id.action_menu_send);
        // The server stores each submission as a map of its JSON fields, with the sources sent as
        // a list.
        idleUntil(() -> server().getSubmittedAnecdotes().size() == 1);
        Map<String, Object> stored = server().getSubmittedAnecdotes().get(0);
        assertEquals(SUMMARY, stored.get("summary"));
        assertEquals("guest@example.org", stored.get("author_email"));
        assertEquals(List.of("https://example.org/source"), stored.get("sources"));
        // The success dialog appears once the request returns.
        idleUntil(() -> shownMessage(R.string.publish_success_message));
    }

    @Test
    public void submitRefusesEmptyOrBadSummaryOnTheSpotAndShowsServerErrors() {
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_new_anecdote);
        EditText summary = activity.findViewById(R.id.summary);
        EditText email = activity.findViewById(R.id.email);
        text(activity, R.id.email, "guest@example.org");
        // With an empty summary, the press sets an error at once and sends nothing.
        shadowOf(activity).clickMenuItem(R.id.action_menu_send);
        assertEquals(activity.getString(R.string.error_field_empty), String.valueOf(summary.getError()));
        // 69 and 301 characters lie just outside the accepted range of 70 to 300. The error is
        // cleared before each try so every check sees a new error.
        for (int length : new int[]{69, 301}) {
            summary.setError(null);
            summary.setText(SUMMARY.substring(0, 1).repeat(length));
            shadowOf(activity).clickMenuItem(R.id.action_menu_send);
            assertEquals(activity.getString(R.string.error_field_size), String.valueOf(summary.getError()));
        }
        // A 70-character summary passes the local check, so the bad address reaches the server,
        // and its validation message is shown on the email field.
        summary.setText(SUMMARY.substring(0, 70));
        email.setText("not an address");
        summary.setError(null);
        shadowOf(activity).clickMenuItem(R.id.action_menu_send);
        idleUntil(() -> email.getError() != null);
        assertEquals("This value is not a valid email address.", String.valueOf(email.getError()));
        assertNull(summary.getError());
        // Nothing is stored when the server refuses the submission.
        assertTrue(server().getSubmittedAnecdotes().isEmpty());
    }

    @Test
    public void contactMessageIsSent() {
        login("alice", "alicepass");
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_contact);
        EditText email = activity.findViewById(R.id.email);
        // When logged in, the email field is already filled.
        assertTrue(email.getText().length() > 0);
        text(activity, R.id.body, "Hello from the contact form.");
        // Sent while the device reports no active network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_menu_send);
        // The message still reaches the server despite the reported network state.
        idleUntil(() -> server().getContactMessages().size() == 1);
        Map<String, Object> message = server().getContactMessages().get(0);
        assertEquals("Hello from the contact form.", message.get("body"));
        assertEquals(email.getText().toString(), message.get("author_email"));
        // user_id 1 is alice, and extra_data carries the API version.
        assertEquals(1, message.get("user_id"));
        assertEquals("4.0.0", ((Map<?, ?>) message.get("extra_data")).get("api_version"));
        idleUntil(() -> shownMessage(R.string.contact_success));
    }

    @Test
    public void contactChecksEmptyFieldsAndShowsServerFieldErrors() {
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_contact);
        EditText email = activity.findViewById(R.id.email);
        EditText body = activity.findViewById(R.id.body);
        shadowOf(activity).clickMenuItem(R.id.action_menu_send);
        // One press marks both empty fields.
        assertEquals(activity.getString(R.string.error_field_empty), String.valueOf(email.getError()));
        assertEquals(activity.getString(R.string.error_field_empty), String.valueOf(body.getError()));
        email.setText("nobody");
        body.setText("Hello.");
        email.setError(null);
        shadowOf(activity).clickMenuItem(R.id.action_menu_send);
        idleUntil(() -> email.getError() != null);
        assertEquals("This value is not a valid email address.", String.valueOf(email.getError()));
        assertTrue(server().getContactMessages().isEmpty());
    }

    @Test
    public void moderationVotesMoveToTheNextUntilNoneIsLeft() {
        login("alice", "alicepass");
        TestBilling.setPaid(true);
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_moderate);
        // The first queued anecdote mentions flamingos. Each vote must replace the shown summary.
        idleUntil(() -> activity.findViewById(R.id.anecdote) != null
                && ((TextView) activity.findViewById(R.id.anecdote)).getText().toString().contains("flamingos"));
        TextView summary = activity.findViewById(R.id.anecdote);
        activity.findViewById(R.id.good).performClick();
        idleUntil(() -> !summary.getText().toString().contains("flamingos"));
        // After a vote, the result of the previous vote is shown.
        assertTrue(activity.findViewById(R.id.previousVoteResult).isShown());
        activity.findViewById(R.id.bad).performClick();
        // The second anecdote mentions 6,000. Three votes empty the queue, which ends with the end
        // text and a disabled good button.
        idleUntil(() -> !summary.getText().toString().contains("6,000"));
        activity.findViewById(R.id.good).performClick();
        idleUntil(() -> summary.getText().toString().equals(activity.getString(R.string.moderate_end)));
        assertFalse(activity.findViewById(R.id.good).isEnabled());
        // The server's moderation counter must reach zero.
        assertEquals(0, ((Counter) await(proxy().getUserCounters())).moderate);
    }

    @Test
    public void unreadAnecdotesShowAndGetMarkedRead() {
        login("bruno", "brunopass");
        TestBilling.setPaid(true);
        // The count is read before launch, because opening the screen marks the first anecdote as
        // read.
        int unread = ((Counter) await(proxy().getUserCounters())).unread;
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_unread);
        idleUntil(() -> activity.findViewById(R.id.ffp_pager) != null
                && ((ViewPager) activity.findViewById(R.id.ffp_pager)).getAdapter().getCount() > 0);
        // Showing the first page reads one anecdote, so the title shows one less than the count.
        idleUntil(() -> activity.getTitle().toString().equals(activity.getString(R.string.unread_counter, unread - 1)));
        // Swiping on past the first page's twenty: the next page is cut from the list as it stood.
        ViewPager pager = activity.findViewById(R.id.ffp_pager);
        // Each page is opened in turn, and the proxy must finish before the next. No page may show
        // the empty text.
        for (int i = 1; i < unread; i++) {
            pager.setCurrentItem(i);
            idleUntil(() -> !Proxy.isRunning());
            assertEquals(i, pager.getCurrentItem());
            assertFalse(activity.findViewById(R.id.ffp_tv_empty).isShown());
        }
        // In the end every unread anecdote has become a page.
        assertEquals(unread, pager.getAdapter().getCount());
        // Read from the unread list: the app's cached counter may still be in flight.
        assertFalse(await(proxy().getUnreadedAnecdote(1, 20, -1)) instanceof AnecdoteList);
    }

    @Test
    public void myCommentsShowFollowedAndAnsweredTabs() {
        login("alice", "alicepass");
        // Alice follows anecdote 3 first, so the followed tab has it. The answered tab's anecdote
        // 2 comes from the fixture.
        await(proxy().toggleSubscribe((Anecdote) await(proxy().getAnecdote(3))));
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_comments);
        idleUntil(() -> activity.findViewById(R.id.pager) != null
                && ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Each tab title includes the number of anecdotes in that tab.
        assertEquals(activity.getString(R.string.commented_new, 1), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.commented_answered, 1), pager.getAdapter().getPageTitle(1));
        AbsListView followed = tab(pager, 0).findViewById(R.id.list);
        AbsListView answered = tab(pager, 1).findViewById(R.id.list);
        idleUntil(() -> ids(followed).equals(List.of(3)) && ids(answered).equals(List.of(2)));
    }

    @Test
    public void gatedScreensAskForLoginThenPayment() {
        RootActivity activity = launch();
        // When logged out, each gated menu shows a dialog whose positive button leads to the login
        // screen.
        for (int menu : new int[]{R.id.menu_moderate, R.id.menu_unread, R.id.menu_comments}) {
            openMenu(activity, menu);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChooseLoginActivity.class.getName(), next.getComponent().getClassName());
        }
        login("alice", "alicepass");
        // Logged in but unpaid, moderation and unread go straight to the subscription screen. The
        // comments screen opens without payment, so it is left out here.
        for (int menu : new int[]{R.id.menu_moderate, R.id.menu_unread}) {
            openMenu(activity, menu);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    private static View tab(ViewPager pager, int position) {
        // Gets the fragment the adapter has for a position and returns its view, which holds that
        // tab's list.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private void text(RootActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private boolean shownMessage(int message) {
        // True only while the latest AlertDialog is showing the given string, so it can serve as a
        // wait condition.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && String.valueOf(shadowOf(dialog).getMessage()).equals(RuntimeEnvironment.getApplication().getString(message));
    }
}
