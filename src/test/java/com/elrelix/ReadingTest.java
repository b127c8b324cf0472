/*
 * Reads anecdotes through RootActivity against the test server: the start's list and highlighted
 * news, footer paging, refresh after a network failure, the category filter and search behind the
 * paid gate, the top tabs and the endless random list. Lists are compared by the anecdote ids of
 * their adapters, so each wait names the size or id list of a finished load, such as 20 for a full
 * page and 10 for the second page of the latest list. Pull to refresh is started by calling the
 * layout's own listener through reflection.
 */
package com.elrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.elrelix.activities.RootActivity;
import com.elrelix.adapter.AnecdoteAdapter;
import com.elrelix.adapter.items.AnecdoteListItem;
import com.elrelix.adapter.items.FooterView;
import com.elrelix.adapter.items.NewsListItem;
import com.elrelix.api.model.Configuration;
import com.elrelix.subscription.SubscriptionActivity;
import com.revenuecat.purchases.TestBilling;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadingTest extends AppTestBase {

    @Test
    public void startShowsLatestAnecdotesAndHighlightedNews() {
        // The configuration request of the app's start is still unanswered: only idling delivers it.
        SCMBApp.config = new Configuration();
        RootActivity activity = launch();
        AbsListView list = activity.findViewById(R.id.list);
        // Position 0 holds the highlighted news, yet ids() starts with 1, 2, 3, so it counts
        // anecdotes only and 20 is still a full page.
        idleUntil(() -> ids(list).size() == 20);
        assertEquals("Welcome to the new app", ((NewsListItem) item(list, 0)).news.title);
        assertEquals("Welcome to the new app", SCMBApp.sHighlighted.title);
        assertEquals(Arrays.asList(1, 2, 3), ids(list).subList(0, 3));
        // A filled static_pages shows the configuration answer reached SCMBApp.config.
        assertNotNull(SCMBApp.config.static_pages);
    }

    @Test
    public void latestAnecdotesPageThroughFooterRefreshAndShowVotes() throws Exception {
        login("alice", "alicepass");
        // The vote is stored on the server before launch, so a checked up box on anecdote 2 shows
        // votes are read back; anecdote 1 has none.
        await(proxy().setAnecdoteVote(2, 1));
        RootActivity activity = launch();
        AbsListView list = activity.findViewById(R.id.list);
        idleUntil(() -> ids(list).size() == 20);
        idleUntil(() -> voteUp(list, 2).isChecked());
        assertFalse(voteUp(list, 1).isChecked());

        footer(list).findViewById(R.id.nextPage).performClick();
        // With 30 anecdotes, page 2 holds the last 10, from id 21.
        idleUntil(() -> ids(list).size() == 10);
        assertEquals(21, (int) ids(list).get(0));

        footer(list).findViewById(R.id.choosePage).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The page chooser lists "Page 1", "Page 2"; index 0 goes back to the first page of 20.
        assertEquals("Page 2", chooser.getListView().getAdapter().getItem(1).toString());
        shadowOf(chooser.getListView()).performItemClick(0);
        idleUntil(() -> ids(list).size() == 20);

        // A down vote set on the server after the list loaded only shows once a refresh reloads
        // it.
        await(proxy().setAnecdoteVote(3, -1));
        pullToRefresh(activity.findViewById(R.id.refresh_layout));
        idleUntil(() -> ids(list).size() == 20 && voteDown(list, 3).isChecked());
    }

    @Test
    public void failedRefreshShowsTheNetworkErrorAndTheNextBringsBackRowsAndFooter() throws Exception {
        RootActivity activity = launch();
        AbsListView list = activity.findViewById(R.id.list);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        idleUntil(() -> ids(list).size() == 20);

        server().stop();
        pullToRefresh(refresh);
        // With the server stopped, the refresh ends and the empty view shows error_network.
        idleUntil(() -> !refresh.isRefreshing());
        TextView empty = list.getEmptyView().findViewById(R.id.fa_tv_empty_text);
        assertEquals(activity.getString(R.string.error_network), empty.getText().toString());

        // After a restart, one refresh brings back the rows and the footer's paging works again.
        restartServer();
        pullToRefresh(refresh);
        idleUntil(() -> ids(list).size() == 20);
        footer(list).findViewById(R.id.nextPage).performClick();
        idleUntil(() -> ids(list).size() == 10);
    }

    @Test
    public void categoryFilterOpensPaywallThenFiltersWhenPaid() {
        RootActivity activity = launch();
        AbsListView list = activity.findViewById(R.id.list);
        idleUntil(() -> ids(list).size() == 20);

        // The filter dialog lists categories with "History" at index 1; unpaid, picking it starts
        // the paywall and the 20 rows stay.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("History", chooser.getListView().getAdapter().getItem(1).toString());
        shadowOf(chooser.getListView()).performItemClick(1);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(20, ids(list).size());

        TestBilling.setPaid(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(1);
        // Paid, the same pick leaves only the History anecdotes, these seven ids.
        idleUntil(() -> ids(list).equals(Arrays.asList(2, 11, 13, 18, 22, 27, 30)));
    }

    @Test
    public void searchOpensPaywallThenShowsHitsWhenPaid() {
        RootActivity activity = launch();
        AbsListView list = activity.findViewById(R.id.list);
        idleUntil(() -> ids(list).size() == 20);
        // The SearchView is found by type through the window's view tree.
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);

        search.setIconified(false);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the search unpaid starts the paywall and the view goes back to iconified.
        assertTrue(search.isIconified());

        TestBilling.setPaid(true);
        search.setIconified(false);
        idleUntil(() -> !search.isIconified());
        search.setQuery("moon", true);
        // "moon" matches four anecdotes, and the snackbar shows the search_result plural for 4.
        idleUntil(() -> ids(list).equals(Arrays.asList(3, 13, 16, 26)));
        TextView snack = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getResources().getQuantityString(R.plurals.search_result, 4, 4), snack.getText().toString());
    }

    @Test
    public void topAnecdotesHaveWeekMonthAndAllTimeTabs() {
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_top);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The first child of sliding_tabs holds one view per tab: week, month, all time.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals(activity.getString(R.string.top_all), ((TextView) strip.getChildAt(2)).getText().toString());
        // Week, month and all time: 10, 17 and 20 (a page) of the 30 anecdotes, best first.
        idleUntil(() -> tabSizes(pager).equals(Arrays.asList(10, 17, 20)));

        strip.getChildAt(2).performClick();
        // Tapping the third tab moves the pager to item 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void randomAnecdotesLoadMoreOnScroll() {
        RootActivity activity = launch();
        openMenu(activity, R.id.menu_random);
        AbsListView list = activity.findViewById(R.id.list);
        idleUntil(() -> ids(list).size() == 20);
        List<Integer> first = ids(list);
        // Drawing a row near the end asks for the next page, which goes below the first.
        rows(list).getView(19, null, list);
        idleUntil(() -> ids(list).size() == 40);
        assertEquals(first, ids(list).subList(0, 20));
        rows(list).getView(39, null, list);
        idleUntil(() -> ids(list).size() == 60);
    }

    @Test
    public void randomAnecdotesAskAgainForAFailedPageAndTheirFooterRowOpensNothing() throws Exception {
        RootActivity activity = launch();
        server().stop();
        openMenu(activity, R.id.menu_random);
        AbsListView list = activity.findViewById(R.id.list);
        // The adapter is null until the screen sets it; the wait ends when the failed first load
        // stops loading.
        idleUntil(() -> rows(list) != null && !((AnecdoteAdapter) rows(list)).isLoading());
        AnecdoteAdapter adapter = (AnecdoteAdapter) rows(list);
        // The first page failed: the footer row stands alone, and a tap on it opens nothing.
        list.performItemClick(footer(list), 0, 0);
        // peek leaves the queue untouched; null means the tap started nothing.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        restartServer();
        pullToRefresh(activity.findViewById(R.id.refresh_layout));
        idleUntil(() -> ids(list).size() == 20);
        server().stop();
        // The server is down again, so the load row 19 asks for fails and getPage stays 1; after
        // the restart the same row loads page 2 and 40 ids.
        adapter.getView(19, null, list);
        idleUntil(() -> !adapter.isLoading());
        assertEquals(1, adapter.getPage());
        restartServer();
        adapter.getView(19, null, list);
        idleUntil(() -> ids(list).size() == 40);
        assertEquals(2, adapter.getPage());
    }

    // ------------------------------------------------------------------ helpers

    private static List<Integer> tabSizes(ViewPager pager) {
        // Anecdote count of each list the pager has as a child, sorted ascending so the result
        // does not depend on child order.
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            sizes.add(ids(pager.getChildAt(i).findViewById(R.id.list)).size());
        }
        sizes.sort(null);
        return sizes;
    }

    private static Object item(AbsListView list, int position) {
        return rows(list).getItem(position);
    }

    /**
     * Renders a fresh row, without a recycled view, for the anecdote with that id, so its vote
     * boxes show the adapter's current state; fails the test if no such anecdote is loaded.
     */
    private static View row(AbsListView list, int anecdoteId) {
        ListAdapter adapter = rows(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof AnecdoteListItem && ((AnecdoteListItem) adapter.getItem(i)).anecdote.id == anecdoteId) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row for anecdote " + anecdoteId);
    }

    private static CompoundButton voteUp(AbsListView list, int anecdoteId) {
        return row(list, anecdoteId).findViewById(R.id.anecdote_vote_up);
    }

    private static CompoundButton voteDown(AbsListView list, int anecdoteId) {
        return row(list, anecdoteId).findViewById(R.id.anecdote_vote_down);
    }

    private static FooterView footer(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        // The footer is the adapter's last item; the cast fails if anything else is last.
        return (FooterView) adapter.getView(adapter.getCount() - 1, null, list);
    }

    /** Starts the refresh a pull gesture ends with. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // mListener is private in SwipeRefreshLayout, so it is read by reflection and its
        // onRefresh called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Depth-first search returning the first view of the type in child order, or null when none is
     * found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
