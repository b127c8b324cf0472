/*
 * Robolectric tests of the news blog and the anecdote detail: its pager, comment sections, comment
 * paging, refresh and network failures. A detail screen is opened either from a list click or
 * straight from an Intent built by AnecdoteDetailActivity.createIntent, and is then checked
 * through its comment adapter. The helpers bodies and describe turn the adapter's rows into the
 * comment texts or a short code string. pullToRefresh reaches the refresh listener and the list
 * manager's pending request by reflection, then awaits how the reload ended.
 */
package com.elrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.elrelix.activities.AnecdoteDetailActivity;
import com.elrelix.activities.ImageActivity;
import com.elrelix.activities.NewsDetailActivity;
import com.elrelix.activities.RootActivity;
import com.elrelix.adapter.ListManager;
import com.elrelix.adapter.items.AnecdoteDetailItem;
import com.elrelix.adapter.items.CommentListItem;
import com.elrelix.adapter.items.CommentSection;
import com.elrelix.adapter.items.NewsListItem;
import com.elrelix.anecdote.AnecdoteFragment;
import com.elrelix.api.async.CancelledException;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.api.model.AnecdoteList;
import com.elrelix.api.model.CommentList;
import com.elrelix.api.model.parser.ObjectParser;
import com.elrelix.generic.SCMBActivity.AnecdoteListType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewsAndDetailTest extends AppTestBase {

    @Test
    public void blogOpensNewsWithItsTextAndComments() {
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_blog);
        AbsListView list = activity.findViewById(R.id.list);
        // The blog list has four rows in the fixture.
        idleUntil(() -> rows(list) != null && rows(list).getCount() == 4);
        assertEquals("How we choose anecdotes", ((NewsListItem) rows(list).getItem(1)).news.title);

        // getView builds a row for position 0 to click, so the row does not need to be laid out.
        list.performItemClick(rows(list).getView(0, null, list), 0, 0);
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Welcome to the new app", ((TextView) detail.findViewById(R.id.fa_tv_title)).getText().toString());
        ListView comments = detail.findViewById(android.R.id.list);
        // The news has two comments, and row 0 of its detail shows its text in a WebView.
        idleUntil(() -> bodies(comments).size() == 2);
        WebView text = rows(comments).getView(0, null, comments).findViewById(R.id.vc_ll_content);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Tell us what you think in the comments."));
        assertEquals(Arrays.asList("The night mode is great.", "Agreed, much easier on the eyes."), bodies(comments));
    }

    @Test
    public void anecdoteDetailPagesThroughAnecdotesWithSourcesMediaAndComments() throws Exception {
        login("alice", "alicepass");
        RootActivity activity = launch();
        AbsListView list = activity.findViewById(R.id.list);
        // 21 rows: the highlighted news and a first page of 20 anecdotes.
        idleUntil(() -> rows(list) != null && rows(list).getCount() == 21);
        // Row 0 is the highlighted news; row 1 the newest anecdote.
        list.performItemClick(rows(list).getView(1, null, list), 1, 1);
        AnecdoteDetailActivity detail = Robolectric.buildActivity(AnecdoteDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewPager pager = detail.findViewById(R.id.viewpager);
        View page = pager.getChildAt(0);
        assertEquals("Honey never spoils", ((TextView) page.findViewById(R.id.fa_tv_title)).getText().toString());
        ListView comments = page.findViewById(android.R.id.list);
        // The anecdote, its 2 best comments, then the first page of all 22; the rest comes on scroll.
        idleUntil(() -> bodies(comments).size() >= 22);
        // D is the anecdote and S2 the best comments, with ids 1 and 2. S22 is the full section,
        // which starts with comments 1, 2 and 3.
        assertTrue(describe(comments).startsWith("D S2 C1 C2 S22 C1 C2 C3 "));
        // Building row 20, near the end, asks for the next page. That brings the last two
        // comments: 2 best plus 22 makes 24.
        rows(comments).getView(20, null, comments);
        idleUntil(() -> bodies(comments).size() == 24);

        // The sources button opens a popup with one entry per source title.
        rows(comments).getView(0, null, comments).findViewById(R.id.ll_sources).performClick();
        assertEquals("about honey", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());

        // Two pages on, the anecdote's own image opens full screen.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View moon = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are found by title, because the pager's child order need not follow the
            // positions.
            if ("A sunrise on the Moon".contentEquals(((TextView) pager.getChildAt(i).findViewById(R.id.fa_tv_title)).getText())) {
                moon = pager.getChildAt(i);
            }
        }
        moon.findViewById(R.id.fa_iv_media).performClick();
        Intent image = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        ImageActivity imageActivity = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        // Picasso hands its results over in batches, a few clock ticks apart.
        for (int i = 0; i < 100 && imageActivity.findViewById(R.id.loading).getVisibility() != View.GONE && !imageActivity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(View.GONE, imageActivity.findViewById(R.id.loading).getVisibility());

        // Anecdotes 1 and 3 were shown, so they are read; 2 was skipped.
        AnecdoteList unread = (AnecdoteList) await(proxy().getUnreadedAnecdote(1, 20, -1));
        // The unread list now starts with anecdote 2, then 4.
        assertEquals(2, unread.anecdotes.get(0).id);
        assertEquals(4, unread.anecdotes.get(1).id);
    }

    @Test
    public void detailRefreshEndsWithTheCommentsOrWithTheHandledNetworkError() throws Exception {
        // Opens the first of the latest anecdotes straight from its Intent.
        AnecdoteDetailActivity detail = openDetail((AnecdoteList) await(proxy().getAnecdotes(1, -1, null)), 0);
        ListView comments = detail.findViewById(android.R.id.list);
        idleUntil(() -> bodies(comments).size() >= 22);

        // The list's last step shows its empty text (none here: no message, or 0 after an error);
        // it must not turn the load into a failure.
        assertTrue(pullToRefresh(detail) instanceof CommentList);
        idleUntil(() -> bodies(comments).size() >= 22);

        // The second page of comments fails, and is asked for again on the next scroll.
        server().stop();
        rows(comments).getView(20, null, comments);
        idleUntil(() -> !((ListManager) rows(comments)).isLoading());
        // After the restart, the next scroll asks for the page again and brings the total to 24.
        restartServer();
        rows(comments).getView(20, null, comments);
        idleUntil(() -> bodies(comments).size() == 24);

        server().stop();
        // A refresh with the server down ends in CancelledException, and the anecdote row stays at
        // the top of the list.
        assertTrue(pullToRefresh(detail) instanceof CancelledException);
        assertTrue(rows(comments).getItem(0) instanceof AnecdoteDetailItem);
    }

    @Test
    public void commentPostedWhileCommentsLoadStaysOnTop() throws Exception {
        login("alice", "alicepass");
        AnecdoteList latest = (AnecdoteList) await(proxy().getAnecdotes(1, -1, null));
        // The comment is posted through the API before the screen opens, so the server already
        // holds it.
        AnecdoteComment posted = (AnecdoteComment) await(proxy().commentAnecdote(true, 1, -1, "Honey on toast, then."));
        AnecdoteDetailActivity detail;
        ListView comments;
        // The replacement answers nothing while its lock is held here: the comments are still
        // loading, and the list is empty, when the comment form returns.
        synchronized (server()) {
            detail = openDetail(latest, 0);
            comments = detail.findViewById(android.R.id.list);
            detail.findViewById(R.id.fab_comment).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent form = shadowOf(detail).getNextStartedActivityForResult().intent;
            // The form's result is delivered as the activity would get it, with the comment
            // serialized by the app's parser.
            shadowOf(detail).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("newComment", ObjectParser.GetObjectAsString(posted)));
            // The returned comment gets its own section at the top even while the list is still
            // empty.
            assertTrue(rows(comments).getItem(0) instanceof CommentSection);
            assertEquals(Arrays.asList("Honey on toast, then."), bodies(comments));
        }
        // Copied into an effectively final local so the lambda can use it.
        ListView loaded = comments;
        // 23 comments: the posted one, the 2 best and the first 20 of the full section.
        idleUntil(() -> bodies(loaded).size() == 23);
        // The posted comment keeps its own section at the top, ahead of the best and full sections
        // that loaded after it.
        assertTrue(describe(loaded).startsWith("D S0 C" + posted.getId() + " S2 C1 C2 S22 C1 "));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the detail of the latest anecdotes at a position, with the Intent the list builds. */
    private static AnecdoteDetailActivity openDetail(AnecdoteList latest, int position) {
        // Uses the same factory the list uses, with the NEW list type.
        Intent intent = AnecdoteDetailActivity.createIntent(RuntimeEnvironment.getApplication(), latest, position, AnecdoteListType.NEW);
        return Robolectric.buildActivity(AnecdoteDetailActivity.class, intent).setup().get();
    }

    /** Pulls the shown anecdote's list to refresh and gives how its reload ended. */
    private Object pullToRefresh(AnecdoteDetailActivity detail) throws Exception {
        // mListener is the private field where SwipeRefreshLayout keeps its listener. Calling the
        // listener directly does what the pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(detail.findViewById(R.id.refresh_layout))).onRefresh();
        // The reload starts once the highlighted news has been asked again: run the queued
        // tasks one by one to catch its request.
        Fragment fragment = detail.getSupportFragmentManager().getFragments().get(0);
        // listManager and getMoreDeferred_ are private fields. The loop runs queued main looper
        // tasks one at a time, sleeping 10 ms whenever the looper is idle, until the field is set
        // or 10 seconds pass.
        Field managerField = AnecdoteFragment.class.getDeclaredField("listManager");
        managerField.setAccessible(true);
        ListManager manager = (ListManager) managerField.get(fragment);
        Field pending = ListManager.class.getDeclaredField("getMoreDeferred_");
        pending.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (pending.get(manager) == null && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Awaits the pending Deferred and returns its outcome as an Object, either the loaded list
        // or the exception.
        return await((Deferred) pending.get(manager));
    }

    /** The comments the list shows, in order. */
    private static List<String> bodies(AbsListView list) {
        List<String> bodies = new ArrayList<>();
        ListAdapter adapter = rows(list);
        // Only comment items are collected; the anecdote row and section headers are skipped. A
        // missing adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CommentListItem) {
                bodies.add(((CommentListItem) adapter.getItem(i)).mComment.getBody());
            }
        }
        return bodies;
    }

    /** The rows in short: D the anecdote, S<n> a comment section of n, C<id> a comment. */
    private static String describe(AbsListView list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter adapter = rows(list);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CommentListItem) {
                sb.append("C").append(((CommentListItem) item).mComment.getId());
            } else if (item instanceof CommentSection) {
                sb.append("S").append(((CommentSection) item).count);
            } else if (item instanceof AnecdoteDetailItem) {
                sb.append("D");
            } else {
                // Any other row adds its simple class name, or null, so an unexpected row makes
                // the prefix check fail and shows in the message.
                sb.append(item == null ? "null" : item.getClass().getSimpleName());
            }
            sb.append(' ');
        }
        return sb.toString();
    }
}
