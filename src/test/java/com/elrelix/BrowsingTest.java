/*
 * Robolectric UI tests that start from the root screen and cover browsing: sharing, keywords, the
 * map, author profiles, the legal page, settings, the rating prompt and paywalled actions. Every
 * test calls launch from the base class, and most then pick a screen with openMenu and use
 * idleUntil to wait for data from the test server. Robolectric does not start new activities by
 * itself, so each Intent the app starts is taken from the shadow and used to build the next
 * activity by hand. TestBilling.setPaid switches the user to paid, which turns paywall redirects
 * into the real screens. Private helpers at the end find anecdote rows and items in lists, unwrap
 * shared text from chooser Intents, pick list settings and reach the map.
 */
package com.elrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrelix.activities.AnecdoteDetailActivity;
import com.elrelix.activities.AnecdoteListActivity;
import com.elrelix.activities.ImageActivity;
import com.elrelix.activities.KeyListActivity;
import com.elrelix.activities.ProfileActivity;
import com.elrelix.activities.RootActivity;
import com.elrelix.adapter.items.AnecdoteListItem;
import com.elrelix.api.model.AnecdoteList;
import com.elrelix.fragments.SCMBMapFragment;
import com.elrelix.fragments.SettingsFragment;
import com.elrelix.subscription.SubscriptionActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.revenuecat.purchases.TestBilling;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.openudid.android.OpenUDID;

/**
 * The expected values come from the server fixture the tests run against: user alice has id 1, the
 * Japan tag is 31 and the Miscellany tag is 23.
 */
public class BrowsingTest extends AppTestBase {

    @Test
    public void shareFromListRowAndDetailMenu() {
        // The expected share text uses the same string resource and the first item's permalink, so
        // the row button and the detail menu are both checked against the app's own formatting.
        RootActivity root = launch();
        View row = firstAnecdoteRow(root);
        String summary = ((TextView) row.findViewById(R.id.summary)).getText().toString();
        AbsListView list = root.findViewById(R.id.list);
        String shared = root.getString(R.string.share_content, anecdotes(list).get(0).anecdote.permalink);
        // Both sides would still match if the permalink were missing, so the URL check makes sure
        // a real link goes into the text.
        assertTrue(shared, shared.contains("http"));

        row.findViewById(R.id.lia_btn_share).performClick();
        // The share button starts the chooser at once, so its Intent can be read without idling
        // first.
        assertEquals(shared, sharedText(shadowOf(root).getNextStartedActivity()));

        // The item click only starts an Intent, so the detail activity is built from that Intent
        // by hand.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent detailIntent = shadowOf(root).getNextStartedActivity();
        AnecdoteDetailActivity detail = Robolectric.buildActivity(AnecdoteDetailActivity.class, detailIntent).setup().get();
        // Idling runs the detail's posted work, which fills the views before the summary is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(summary, ((TextView) detail.findViewById(R.id.summary)).getText().toString());
        // The detail's share menu must give exactly the same text as the row button.
        shadowOf(detail).clickMenuItem(R.id.action_menu_share);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shared, sharedText(shadowOf(detail).getNextStartedActivity()));
    }

    @Test
    public void keywordsOpenTheAnecdotesOfATag() {
        RootActivity root = launch();
        openMenu(root, R.id.menu_keywords);
        RecyclerView grid = root.findViewById(R.id.grid);
        // The fixture has four keyword categories, and Places is the first.
        idleUntil(() -> grid.getChildCount() == 4);
        assertEquals(root.getString(R.string.keywords_title), root.getTitle().toString());
        View places = grid.getChildAt(0);
        assertEquals("Places", ((TextView) places.findViewById(android.R.id.text1)).getText().toString());
        places.performClick();

        KeyListActivity keys;
        ListView list;
        // The user types before the keywords come (the API answers once the test lets it go).
        synchronized (server()) {
            // The activity is built inside the lock, so its keyword request has no answer while
            // the filter text is typed.
            keys = Robolectric.buildActivity(KeyListActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
            list = keys.findViewById(android.R.id.list);
            // The anonymous observer can only set a flag through a one-element array.
            boolean[] filtered = {false};
            rows(list).registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    filtered[0] = true;
                }
            });
            // The wait ends on the first change notice after this filter, while the list is still
            // waiting for its keywords.
            list.setFilterText("jap");
            idleUntil(() -> filtered[0]);
        }
        // Once the lock is released the three keywords arrive. The filter text is typed again so
        // that it applies to the loaded rows, which leaves one match.
        idleUntil(() -> list.getAdapter().getCount() == 3);
        list.setFilterText("jap");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Japan", list.getAdapter().getItem(0).toString());

        // The first tap is made unpaid and goes to the subscription screen instead of the tag's
        // anecdotes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());

        TestBilling.setPaid(true);
        // After paying, the same tap starts the anecdote list for tag 31.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent tagIntent = shadowOf(keys).getNextStartedActivity();
        assertEquals(31, tagIntent.getIntExtra("tag", 0));
        AnecdoteListActivity anecdotes = Robolectric.buildActivity(AnecdoteListActivity.class, tagIntent).setup().get();
        AbsListView rows = anecdotes.findViewById(R.id.list);
        // Anecdotes 24 and 8 carry the Japan keyword.
        idleUntil(() -> anecdotes(rows).size() == 2);
        assertEquals("Japan", anecdotes.getTitle().toString());
    }

    @Test
    public void mapClustersOpenTheirListAndItemsTheirDetail() {
        // Fine location is granted to the application before the map screen is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = launch();
        openMenu(root, R.id.menu_geoloc);
        GoogleMap map = map(root);
        // Markers arrive asynchronously, so the wait ends once the first one is on the map.
        idleUntil(() -> !map.getMarkers().isEmpty());
        assertEquals(root.getString(R.string.menu_geolocalisation), root.getTitle().toString());

        // Unpaid, a tap on a marker opens the paywall and no window.
        assertNull(map.clickMarker(map.getMarkers().get(0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        // Clearing here means the later getNextStartedActivity calls see only Intents started
        // after paying.
        shadowOf(root).clearNextStartedActivities();

        TestBilling.setPaid(true);
        Marker cluster = null;
        Marker item = null;
        String itemTitle = null;
        int items = 0;
        // Each marker is tapped in turn. clickMarker returns the info window view, and its text
        // tells a cluster ("N anecdotes") from a single item, whose text is its title. The first
        // item is kept, and the items counter makes sure later item taps replaced its window
        // before it is used again.
        for (Marker marker : map.getMarkers()) {
            String text = ((TextView) map.clickMarker(marker)).getText().toString();
            if (text.matches("\\d+ anecdotes")) {
                cluster = marker;
            } else if (items++ == 0) {
                item = marker;
                itemTitle = text;
            }
        }
        assertNotNull(cluster);
        assertTrue(items > 1);

        // A cluster's window starts a list of its anecdote ids, and that list must load exactly
        // that many anecdotes.
        map.clickInfoWindow(cluster);
        Intent listIntent = shadowOf(root).getNextStartedActivity();
        int[] ids = listIntent.getIntArrayExtra("ids");
        assertTrue(ids.length > 1);
        AnecdoteListActivity list = Robolectric.buildActivity(AnecdoteListActivity.class, listIntent).setup().get();
        AbsListView rows = list.findViewById(R.id.list);
        idleUntil(() -> anecdotes(rows).size() == ids.length);

        // The first item's window, though another item was tapped since, opens its own anecdote.
        map.clickInfoWindow(item);
        // The detail is started from posted work, so the wait peeks at the Intent without
        // consuming it.
        idleUntil(() -> shadowOf(root).peekNextStartedActivity() != null);
        Intent detail = shadowOf(root).getNextStartedActivity();
        assertEquals(AnecdoteDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail gets a serialized AnecdoteList, and its first entry must be the tapped item's
        // anecdote.
        AnecdoteList shown = (AnecdoteList) detail.getSerializableExtra("PARAMETER_ANECDOTES");
        assertEquals(itemTitle, shown.anecdotes.get(0).title);
    }

    @Test
    public void authorProfileShowsAvatarAndPublishedAnecdotes() {
        RootActivity root = launch();
        View row = firstAnecdoteRow(root);
        TextView author = row.findViewById(R.id.lia_tv_anecdote_author);
        // In the fixture the newest anecdote's author is alice: user 1, in Lyon, with nine
        // published anecdotes.
        assertEquals("alice", author.getText().toString());
        author.performClick();

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        assertEquals("alice", profile.getTitle().toString());
        TextView city = profile.findViewById(R.id.city);
        // The profile fields are filled from a server reply after setup, so waiting for the city
        // covers the other fields too.
        idleUntil(() -> city.getText().length() > 0);
        assertEquals("Lyon", city.getText().toString());
        assertEquals("Librarian", ((TextView) profile.findViewById(R.id.job)).getText().toString());
        // A missing registration date must not be formatted as the text null.
        assertFalse(((TextView) profile.findViewById(R.id.registered_date)).getText().toString().contains("null"));
        // Picasso hands its images over after a short delay on the main looper; a garbage
        // collection meanwhile must not lose the header's.
        ImageView header = profile.findViewById(R.id.bluredAvatar);
        // Each round forces a collection and then moves the main looper clock 100 ms ahead so
        // delayed image deliveries run. The loop stops once the header has a drawable.
        idleUntil(() -> {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return header.getDrawable() != null;
        });

        profile.findViewById(R.id.vc_avatar).performClick();
        Intent avatar = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), avatar.getComponent().getClassName());
        // The avatar opens the image screen for user 1.
        assertEquals(1, avatar.getIntExtra("user", 0));

        TextView count = profile.findViewById(R.id.anecdote_count);
        assertTrue(count.getText().toString(), count.getText().toString().contains("9"));
        shadowOf(Looper.getMainLooper()).idle();
        count.performClick();
        AnecdoteListActivity published = Robolectric.buildActivity(AnecdoteListActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals("alice", published.getTitle().toString());
        AbsListView rows = published.findViewById(R.id.list);
        idleUntil(() -> anecdotes(rows).size() == 9);
        // Matching the count is not enough: every listed anecdote must belong to user 1.
        for (AnecdoteListItem anecdote : anecdotes(rows)) {
            assertEquals(1, anecdote.anecdote.user.getId());
        }
    }

    @Test
    public void legalPageLoadsUnderTheMenuTitle() {
        RootActivity root = launch();
        openMenu(root, R.id.menu_legal);
        assertEquals(root.getString(R.string.menu_legal), root.getTitle().toString());
        // The legal screen's fragment view is the WebView itself. Only the end of the loaded URL
        // is checked.
        WebView web = (WebView) root.mFragment.getView();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("-legal"));
    }

    @Test
    public void settingsChangeTextSizeCommentOrderNotificationsAndNightMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // New-facts notifications start off here, so that turning them on shows on the server.
        prefs.edit().putBoolean("prefs_notif_new_facts", false).apply();
        RootActivity root = launch();
        openMenu(root, R.id.menu_settings);
        assertEquals(root.getString(R.string.menu_settings), root.getTitle().toString());
        SettingsFragment settings = (SettingsFragment) root.mFragment;

        // The text size before the change, so the test can show that the large choice really makes
        // it bigger.
        float normal = SettingsFragment.getTextSize(root);
        // Entry 2 of the text size setting must give the large anecdote dimension.
        choose(settings.findPreference("prefs_text_size"), 2);
        assertEquals(root.getResources().getDimensionPixelSize(R.dimen.textAnecdoteLarge), SettingsFragment.getTextSize(root), 0);
        assertTrue(SettingsFragment.getTextSize(root) > normal);

        // Comments start sorted oldest first, and choosing entry 0 of the sort setting stores
        // true.
        assertFalse(prefs.getBoolean("prefs_comments_new_first", true));
        choose(settings.findPreference("prefs_comments_sort_new"), 0);
        assertTrue(prefs.getBoolean("prefs_comments_new_first", false));

        // The server records notification topics under this device id.
        String device = OpenUDID.getOpenUDIDInContext();
        CheckBoxPreference notifications = settings.findPreference("prefs_notif_new_facts");
        // Each click toggles the checkbox and sends a subscribe or unsubscribe request. Waiting on
        // the server's topic list proves the request arrived.
        notifications.performClick();
        idleUntil(() -> server().getTopics(device).contains("new_anecdotes"));
        notifications.performClick();
        idleUntil(() -> !server().getTopics(device).contains("new_anecdotes"));
        assertFalse(notifications.isChecked());

        CheckBoxPreference night = settings.findPreference("prefs_night_mode");
        // Night mode is checked after idling the main looper.
        night.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsFragment.isNightModeActivated(root));
    }

    @Test
    public void ratePromptShowsOnTheFifthLaunchOnly() {
        // The app is launched six times in a row, and only the fifth launch may show the rating
        // dialog. A prompt on any other launch, or none on the fifth, fails the test with the
        // launch number.
        for (int launch = 1; launch <= 6; launch++) {
            // The reset makes getLatestDialog see only dialogs from this launch.
            ShadowDialog.reset();
            launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog counts only if it is an AlertDialog that is still showing and has the
            // rating message.
            boolean rating = dialog instanceof AlertDialog && dialog.isShowing()
                    && shadowOf((AlertDialog) dialog).getMessage().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.dialog_message_rating));
            assertEquals("launch " + launch, launch == 5, rating);
        }
    }

    /**
     * The h2000dp qualifier gives a 2000 dp tall screen, so at least four anecdote rows are laid
     * out as child views.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void premiumShareOpensThePaywallAndGuestAuthorsHaveNoProfile() {
        RootActivity root = launch();
        AbsListView list = root.findViewById(R.id.list);
        // The latest anecdotes: the third is a guest's, the fourth is premium.
        idleUntil(() -> anecdoteRows(list).size() >= 4);
        View guest = anecdoteRows(list).get(2);
        View premium = anecdoteRows(list).get(3);
        assertNull(anecdotes(list).get(2).anecdote.user);
        assertTrue(anecdotes(list).get(3).anecdote.isPremium);

        guest.findViewById(R.id.lia_tv_anecdote_author).performClick();
        assertEquals(root.getString(R.string.toast_error_no_profil), ShadowToast.getTextOfLatestToast());
        // The guest's name shows a toast and starts no activity.
        assertNull(shadowOf(root).getNextStartedActivity());

        list.performItemClick(premium, list.getPositionForView(premium), 0);
        AnecdoteDetailActivity detail = Robolectric.buildActivity(AnecdoteDetailActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing here means the share check sees only what the menu item starts.
        shadowOf(detail).clearNextStartedActivities();
        shadowOf(detail).clickMenuItem(R.id.action_menu_share);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Only the paywall is started; no share chooser follows it.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void keywordCategoryWithoutKeywordsOpensItsAnecdotesAtOnce() {
        RootActivity root = launch();
        openMenu(root, R.id.menu_keywords);
        RecyclerView grid = root.findViewById(R.id.grid);
        idleUntil(() -> grid.getChildCount() == 4);
        // Miscellany is the fourth category, and it has no keywords in the fixture.
        View miscellany = grid.getChildAt(3);
        assertEquals("Miscellany", ((TextView) miscellany.findViewById(android.R.id.text1)).getText().toString());
        miscellany.performClick();

        KeyListActivity keys = Robolectric.buildActivity(KeyListActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        // With nothing to choose, the key list starts the tag's anecdotes and finishes itself, so
        // the wait is on finishing.
        idleUntil(keys::isFinishing);
        Intent tagIntent = shadowOf(keys).getNextStartedActivity();
        assertEquals(23, tagIntent.getIntExtra("tag", 0));
        AbsListView rows = Robolectric.buildActivity(AnecdoteListActivity.class, tagIntent).setup().get().findViewById(R.id.list);
        // Anecdotes 7, 14, 20 and 28 carry the Miscellany keyword.
        idleUntil(() -> anecdotes(rows).size() == 4);
    }

    /** The rows of a list of anecdotes, without the news header and the footer. */
    private List<View> anecdoteRows(AbsListView list) {
        List<View> rows = new ArrayList<>();
        // Only laid-out children are scanned, so rows below the screen are not in the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A row counts when it has both a vote button and a summary.
            if (child.findViewById(R.id.anecdote_vote_up) != null && child.findViewById(R.id.summary) != null) {
                rows.add(child);
            }
        }
        return rows;
    }

    /** The anecdotes a list holds, shown or not. */
    private List<AnecdoteListItem> anecdotes(AbsListView list) {
        List<AnecdoteListItem> items = new ArrayList<>();
        // The null check is part of the loop condition, so a list with no adapter yet gives an
        // empty result. Non-anecdote items such as a news header are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof AnecdoteListItem) {
                items.add((AnecdoteListItem) list.getAdapter().getItem(i));
            }
        }
        return items;
    }

    /**
     * Waits until at least one anecdote row is laid out, then returns the topmost one.
     */
    private View firstAnecdoteRow(RootActivity root) {
        AbsListView list = root.findViewById(R.id.list);
        idleUntil(() -> !anecdoteRows(list).isEmpty());
        return anecdoteRows(list).get(0);
    }

    /** The text an ACTION_SEND chooser shares. */
    private String sharedText(Intent chooser) {
        // The test fails unless the Intent is a chooser wrapping a plain-text ACTION_SEND.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks the entry of a list setting, as its dialog does. */
    private void choose(ListPreference preference, int index) {
        // The change listener is called first and the value is stored only if the listener accepts
        // it, so the listener's own work runs too. For example, entry 0 of the comment sort must
        // end with prefs_comments_new_first set to true.
        String value = preference.getEntryValues()[index].toString();
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    /** The map of the map screen, from its fragment. */
    private GoogleMap map(RootActivity root) {
        Fragment geolocation = root.mFragment;
        // The map lives in a child fragment of the geolocation screen, which is added
        // asynchronously. The map itself comes through a callback, so it is captured in a
        // one-element array and polled for.
        idleUntil(() -> geolocation.getChildFragmentManager().findFragmentById(R.id.fl_container) != null);
        SCMBMapFragment fragment = (SCMBMapFragment) geolocation.getChildFragmentManager().findFragmentById(R.id.fl_container);
        GoogleMap[] map = {null};
        fragment.getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null);
        return map[0];
    }
}
