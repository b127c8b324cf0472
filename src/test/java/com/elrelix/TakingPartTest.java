/*
 * Exercises taking part from the launcher: votes on anecdotes and comments, stars, follows,
 * writing, replying to and editing comments, reports, and the login and paywall gates in front of
 * them. Robolectric only records the activities the app starts, so next and nextForResult pull the
 * wanted intent from those records, the test builds the activity itself, and results go back
 * through receiveResult. Vote counts are read from the boxes' text and checked on screen, then,
 * after settle waits for running requests, through a new launch or direct proxy calls.
 */
package com.elrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.elrelix.activities.AnecdoteDetailActivity;
import com.elrelix.activities.ChooseLoginActivity;
import com.elrelix.activities.CommentActivity;
import com.elrelix.activities.ProfileActivity;
import com.elrelix.activities.ReportActivity;
import com.elrelix.activities.RootActivity;
import com.elrelix.adapter.items.AnecdoteListItem;
import com.elrelix.adapter.items.CommentListItem;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.api.model.CommentList;
import com.elrelix.api.model.VoteList;
import com.elrelix.api.ws.Proxy;
import com.elrelix.generic.NeedLoginDialog;
import com.elrelix.subscription.SubscriptionActivity;
import com.revenuecat.purchases.TestBilling;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Votes, stars, follows, comments, comment votes and reports, from the launcher
 * against the API replacement. Anecdote 1 (41 up, 3 down) heads the latest list; its comment 1 is
 * bruno's (9 up), 2 chloe's (6 up, 1 down), 3 alice's, 5 bruno's (no votes); anecdote 4 is premium.
 */
public class TakingPartTest extends AppTestBase {

    /**
     * Intent of the last comment screen built by commentScreen; send passes it to receiveResult,
     * so send must follow the commentScreen call that built its screen.
     */
    private Intent asked;

    @Test
    public void votesOnAnAnecdoteInTheListAndTheDetailAreShownAndReadBack() {
        RootActivity activity = launch();
        CheckBox up = anecdoteRow(activity).findViewById(R.id.anecdote_vote_up);
        up.performClick();
        // Anecdote 1 starts at 41 up; the box shows 42 right after the click, with no wait for the
        // server.
        assertEquals("42", count(up));
        assertTrue(up.isChecked());

        AnecdoteDetailActivity detail = openDetail(activity, 1);
        CheckBox detailUp = page(detail).findViewById(R.id.anecdote_vote_up);
        CheckBox detailDown = page(detail).findViewById(R.id.anecdote_vote_down);
        assertEquals("42", count(detailUp));
        // Switching to down in the detail moves the vote: up back to 41, down from 3 to 4.
        detailDown.performClick();
        assertEquals("41", count(detailUp));
        assertEquals("4", count(detailDown));
        assertTrue(detailDown.isChecked());
        // The list heard of it through FactVoteEvent.
        AbsListView list = activity.findViewById(R.id.list);
        // Position 1, as the highlighted news is at 0.
        CheckBox listDown = list.getAdapter().getView(1, null, list).findViewById(R.id.anecdote_vote_down);
        assertEquals("4", count(listDown));
        assertTrue(listDown.isChecked());

        // A new start reads the vote back from the server.
        settle();
        CheckBox readDown = anecdoteRow(launch()).findViewById(R.id.anecdote_vote_down);
        idleUntil(readDown::isChecked);
        assertEquals("4", count(readDown));
    }

    @Test
    public void starredAnecdoteIsInTheFavourites() {
        login("alice", "alicepass");
        RootActivity activity = launch();
        AnecdoteDetailActivity detail = openDetail(activity, 1);
        page(detail).findViewById(R.id.fab_star).performClick();
        // Success of the star is read from the snackbar text.
        idleUntil(() -> detail.getString(R.string.toast_stared).equals(snackbar(detail)));

        openMenu(activity, R.id.menu_stared);
        // The favourites list then holds only anecdote 1.
        idleUntil(() -> anecdoteIds(activity).equals("1"));
        assertEquals(activity.getString(R.string.menu_stared), activity.getTitle().toString());
    }

    @Test
    public void followingAnAnecdotesCommentsTogglesAndIsReadBack() {
        login("alice", "alicepass");
        RootActivity activity = launch();
        AnecdoteDetailActivity detail = openDetail(activity, 1);
        shadowOf(detail).clickMenuItem(R.id.action_menu_suscribe);
        idleUntil(() -> detail.getString(R.string.toast_comment_followed).equals(snackbar(detail)));

        AnecdoteDetailActivity again = openDetail(activity, 1);
        String unfollow = again.getString(R.string.unsuscribe_comment);
        // A new detail reads the follow back, so the menu item offers unsuscribe_comment.
        idleUntil(() -> unfollow.equals(followTitle(again)));
        shadowOf(again).clickMenuItem(R.id.action_menu_suscribe);
        idleUntil(() -> again.getString(R.string.toast_comment_unfollowed).equals(snackbar(again)));
        assertEquals(again.getString(R.string.suscribe_comment), followTitle(again));
    }

    @Test
    public void commentReplyAndEditAppearInTheDetail() {
        login("alice", "alicepass");
        AnecdoteDetailActivity detail = openDetail(launch(), 1);

        // An empty comment gets the server's field error, and the screen stays open.
        detail.findViewById(R.id.fab_comment).performClick();
        CommentActivity screen = commentScreen(detail);
        EditText field = screen.findViewById(android.R.id.edit);
        shadowOf(screen).clickMenuItem(R.id.action_menu_send);
        // The blank body is sent, and the server's message for it lands as the field's error.
        idleUntil(() -> field.getError() != null);
        assertEquals("This value should not be blank.", field.getError().toString());
        assertFalse(screen.isFinishing());
        send(detail, screen, "A sweet story.");
        // The sent comment appears at index 2 of the detail's list, where newComment reads it.
        assertEquals("A sweet story.", newComment(detail).getBody());

        commentRow(detail, 1).findViewById(R.id.vc_ib_reply).performClick();
        send(detail, commentScreen(detail), "Mine is from last year.");
        // The reply to comment 1 is stored with comment 1 as its parent.
        assertEquals(1, newComment(detail).getParent().getId());
        // The quote of the parent starts with its author in bold.
        Spanned quote = (Spanned) ((TextView) commentRow(detail, newComment(detail).getId()).findViewById(R.id.quote_text)).getText();
        // The span on the first character of the quote is bold.
        assertEquals(Typeface.BOLD, quote.getSpans(0, 1, StyleSpan.class)[0].getStyle());

        // Editing comment 3 opens the screen with its current body, and the saved comment keeps id
        // 3.
        commentRow(detail, 3).findViewById(R.id.vc_btn_modify).performClick();
        screen = commentScreen(detail);
        assertEquals("To be fair they mostly just look at it.", ((EditText) screen.findViewById(android.R.id.edit)).getText().toString());
        send(detail, screen, "They only look at it.");
        assertEquals(3, newComment(detail).getId());
        assertEquals("They only look at it.", newComment(detail).getBody());

        CommentList stored = (CommentList) await(proxy().getComments(true, 1, 1, false, false));
        // On the server, the edited comment is the third of anecdote 1's comments and keeps id 3.
        assertEquals("They only look at it.", stored.comments.get(2).getBody());
        assertEquals(3, stored.comments.get(2).getId());
    }

    @Test
    public void voteOnACommentCountsAndIsReadBack() {
        login("alice", "alicepass");
        RootActivity activity = launch();
        AnecdoteDetailActivity detail = openDetail(activity, 1);
        View row = commentRow(detail, 1);
        TextView count = row.findViewById(R.id.voteCount);
        // Comment 1 starts at 9 up; the vote shows 10 once the server answers.
        assertEquals("9", count.getText().toString());
        row.findViewById(R.id.vc_ib_vote_up).performClick();
        idleUntil(() -> count.getText().toString().equals("10"));

        settle();
        AnecdoteDetailActivity again = openDetail(activity, 1);
        idleUntil(() -> ((TextView) commentRow(again, 1).findViewById(R.id.voteCount)).getText().toString().equals("10"));
        // Comment 1's vote is not anecdote 1's.
        AbsListView list = page(again).findViewById(android.R.id.list);
        // The anecdote's header is item 0 of the detail list; it must stay unchecked at 41.
        CheckBox anecdoteUp = list.getAdapter().getView(0, null, list).findViewById(R.id.anecdote_vote_up);
        assertFalse(anecdoteUp.isChecked());
        assertEquals("41", count(anecdoteUp));
    }

    @Test
    public void reportsOfACommentAndAUserReachTheContactMessages() {
        login("alice", "alicepass");
        AnecdoteDetailActivity detail = openDetail(launch(), 1);
        View row = commentRow(detail, 2);
        row.findViewById(R.id.vc_ib_report).performClick();
        sendReport(detail);
        // The report of comment 2 arrives as the first contact message.
        idleUntil(() -> server().getContactMessages().size() == 1);

        // The avatar opens the comment author's profile, whose city shows once loaded.
        row.findViewById(R.id.vc_avatar).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next(detail, ProfileActivity.class)).setup().get();
        TextView location = profile.findViewById(R.id.city);
        idleUntil(() -> "Montreal".contentEquals(location.getText()));
        profile.findViewById(R.id.tv_report_user).performClick();
        sendReport(profile);
        idleUntil(() -> server().getContactMessages().size() == 2);

        Map<String, Object> comment = server().getContactMessages().get(0);
        Map<String, Object> user = server().getContactMessages().get(1);
        // The comment report quotes comment 2 and its text; the user report names user 3.
        assertTrue(comment.get("body").toString().startsWith(detail.getString(R.string.contact_report_comment, 2,
                "Archaeologists tasting three-thousand-year-old honey, what a job.")));
        assertTrue(user.get("body").toString().startsWith(detail.getString(R.string.contact_report_user, 3, "chloe")));
        assertEquals("alice@example.com", comment.get("author_email"));
        assertEquals(1, user.get("user_id"));
    }

    /** Logged out: star, follow, comment vote and the favourites ask for a login first; premium stars need the paywall. */
    @Test
    public void takingPartAsksForLoginAndPremiumStarsForTheSubscription() {
        RootActivity activity = launch();
        AnecdoteDetailActivity detail = openDetail(activity, 1);
        page(detail).findViewById(R.id.fab_star).performClick();
        // Each gated action shows the login dialog, whose chooser intent carries that action's
        // reason.
        assertLoginAsked(detail, NeedLoginDialog.ADD_FAVORITES);
        shadowOf(detail).clickMenuItem(R.id.action_menu_suscribe);
        assertLoginAsked(detail, NeedLoginDialog.SUSCRIBE);
        commentRow(detail, 2).findViewById(R.id.vc_ib_vote_up).performClick();
        assertLoginAsked(detail, NeedLoginDialog.VOTE);
        openMenu(activity, R.id.menu_stared);
        assertLoginAsked(activity, NeedLoginDialog.READ_FAVORITES);

        login("alice", "alicepass");
        // Position 4 is anecdote 4, the premium one, since the news takes position 0.
        AnecdoteDetailActivity premium = openDetail(activity, 4);
        View star = page(premium).findViewById(R.id.fab_star);
        star.performClick();
        assertNotNull(next(premium, SubscriptionActivity.class));
        settle();
        // Unpaid, the star starts the paywall and nothing is stored: the favourite lookup fails,
        // so await returns an Exception.
        assertTrue(await(proxy().isAnecdoteFavorite(4)) instanceof Exception);
        TestBilling.setPaid(true);
        star.performClick();
        idleUntil(() -> premium.getString(R.string.toast_stared).equals(snackbar(premium)));
    }

    /** A second click withdraws a vote; a comment at 0 or less can't be voted down. */
    @Test
    public void votesAreWithdrawnOnASecondClickAndDislikesNeedAPositiveComment() {
        login("alice", "alicepass");
        RootActivity activity = launch();
        CheckBox down = anecdoteRow(activity).findViewById(R.id.anecdote_vote_down);
        down.performClick();
        // Anecdote 1 has 3 down; the click makes 4 and, after settle, a second click withdraws it
        // back to 3.
        assertEquals("4", count(down));
        settle();
        down.performClick();
        assertEquals("3", count(down));
        assertFalse(down.isChecked());

        AnecdoteDetailActivity detail = openDetail(activity, 1);
        View row = commentRow(detail, 5);
        row.findViewById(R.id.vc_ib_vote_down).performClick();
        // Comment 5 has no votes, so a down vote is refused with the dislike_impossible_hint
        // toast.
        assertEquals(detail.getString(R.string.dislike_impossible_hint), ShadowToast.getTextOfLatestToast());
        // Runs the queued main-thread work before the up votes.
        shadowOf(Looper.getMainLooper()).idle();
        TextView count = row.findViewById(R.id.voteCount);
        row.findViewById(R.id.vc_ib_vote_up).performClick();
        // Up once gives 1; up again withdraws it back to 0.
        idleUntil(() -> count.getText().toString().equals("1"));
        row.findViewById(R.id.vc_ib_vote_up).performClick();
        idleUntil(() -> count.getText().toString().equals("0"));

        settle();
        // After both withdrawals the server holds no vote for anecdote 1 or comment 5.
        assertEquals(0, ((VoteList) await(proxy().getAnecdoteVotes("ids[]=1"))).list.size());
        assertEquals(0, ((VoteList) await(proxy().getCommentVotes(true, "ids[]=5"))).list.size());
    }

    // ---------------------------------------------------------------- helpers

    /** Waits until no request of the app is running. */
    private void settle() {
        // Proxy.isRunning is false once no request of the app is running.
        idleUntil(() -> !Proxy.isRunning());
    }

    private static String count(CheckBox box) {
        String text = box.getText().toString();
        // The count is the last line of the box's text, trimmed; with no newline lastIndexOf gives
        // -1, so the whole text is used.
        return text.substring(text.lastIndexOf('\n') + 1).trim();
    }

    /** The first anecdote row of the latest list (anecdote 1; the highlighted news comes first). */
    private View anecdoteRow(RootActivity activity) {
        AbsListView list = activity.findViewById(R.id.list);
        // Uses the laid-out child 1, not a fresh adapter view, so clicks reach the row on screen;
        // waits until it has a vote box.
        idleUntil(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.anecdote_vote_up) != null);
        return list.getChildAt(1);
    }

    private String anecdoteIds(RootActivity activity) {
        AbsListView list = activity.findViewById(R.id.list);
        StringBuilder ids = new StringBuilder();
        // Comma-separated ids of the list's anecdotes, e.g. "1"; empty while the adapter is null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof AnecdoteListItem) {
                ids.append(ids.length() > 0 ? "," : "").append(((AnecdoteListItem) list.getAdapter().getItem(i)).anecdote.id);
            }
        }
        return ids.toString();
    }

    /** Taps a row of the launcher's list and opens the detail the app asks for. */
    private AnecdoteDetailActivity openDetail(RootActivity activity, int position) {
        AbsListView list = activity.findViewById(R.id.list);
        // Called only to wait until the list shows anecdote rows.
        anecdoteRow(activity);
        // position is a list position: 1 for anecdote 1, as the news is at 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AnecdoteDetailActivity detail = Robolectric.buildActivity(AnecdoteDetailActivity.class, next(activity, AnecdoteDetailActivity.class)).setup().get();
        // The detail is ready once its visible page's list holds items.
        idleUntil(() -> page(detail) != null && ((AbsListView) page(detail).findViewById(android.R.id.list)).getCount() > 0);
        return detail;
    }

    /** The detail's page on screen. */
    private View page(AnecdoteDetailActivity detail) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // The first fragment with a visible menu and a view is taken as the page on screen;
            // null until one exists.
            if (f.isMenuVisible() && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** The row of a comment, rendered by the detail's list once the comment is loaded. */
    private View commentRow(AnecdoteDetailActivity detail, int commentId) {
        AbsListView list = page(detail).findViewById(android.R.id.list);
        // An array so the lambda can record the position it finds.
        int[] at = {-1};
        idleUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) instanceof CommentListItem && ((CommentListItem) list.getItemAtPosition(i)).mComment.getId() == commentId) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // A fresh view of the row, rendered with no recycled view.
        return list.getAdapter().getView(at[0], null, list);
    }

    /** The comment under the detail's "new comment" header. */
    private AnecdoteComment newComment(AnecdoteDetailActivity detail) {
        ListAdapter adapter = ((AbsListView) page(detail).findViewById(android.R.id.list)).getAdapter();
        // Index 2 of the detail list is where the new comment is placed.
        return ((CommentListItem) adapter.getItem(2)).mComment;
    }

    /** The comment screen the detail asked for. */
    private CommentActivity commentScreen(AnecdoteDetailActivity detail) {
        // Kept in asked so send can return the result for this request.
        asked = nextForResult(detail, CommentActivity.class).intent;
        return Robolectric.buildActivity(CommentActivity.class, asked).setup().get();
    }

    /** Types and sends a comment; the screen's result goes back to the detail. */
    private void send(AnecdoteDetailActivity detail, CommentActivity screen, String text) {
        ((EditText) screen.findViewById(android.R.id.edit)).setText(text);
        shadowOf(screen).clickMenuItem(R.id.action_menu_send);
        // The screen finishes only after the server accepts the comment; its code and data then go
        // to the detail.
        idleUntil(screen::isFinishing);
        shadowOf(detail).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void sendReport(Activity from) {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, next(from, ReportActivity.class)).setup().get();
        // The send is clicked without a wait; callers wait for the contact message.
        shadowOf(report).clickMenuItem(R.id.action_menu_send);
    }

    private String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null while no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    private String followTitle(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Title of the follow item in the toolbar's menu, which toggles between suscribe_comment
        // and unsuscribe_comment.
        return toolbar.getMenu().findItem(R.id.action_menu_suscribe).getTitle().toString();
    }

    /** The login dialog is up; its button opens the login chooser with the reason. */
    private void assertLoginAsked(Activity activity, int reason) {
        // The dialog is shown through queued work, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.need_login_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult asked = nextForResult(activity, ChooseLoginActivity.class);
        // A missing REDIRECT extra reads as 0, which matches no reason.
        assertEquals(reason, asked.intent.getIntExtra(NeedLoginDialog.REDIRECT, 0));
        // Dismissed so it does not stay showing over the next step.
        dialog.dismiss();
    }

    private Intent next(Activity from, Class<?> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        do {
            // Skips and removes intents started for other classes; returns null when none matches.
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(cls.getName()));
        return next;
    }

    private ShadowActivity.IntentForResult nextForResult(Activity from, Class<?> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next;
        do {
            // Same as next, for activities started for a result.
            next = shadowOf(from).getNextStartedActivityForResult();
        } while (next != null && !next.intent.getComponent().getClassName().equals(cls.getName()));
        return next;
    }
}
