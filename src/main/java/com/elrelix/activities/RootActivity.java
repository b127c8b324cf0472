/*
 * Hosts the main screen: a navigation drawer whose item clicks swap fragments into the container,
 * with some items gated behind login and a subscription check. loadTags fetches category names
 * through the proxy and caches them in static fields. A choice in the filter dialog is pushed to
 * every registered AnecdoteInterface listener, and so are top-list position changes. Login and
 * account screens are started for result, and onActivityResult refreshes the drawer and may open
 * the screen the user was sent from. Leaving needs two back presses within two seconds, and a
 * one-time rating prompt is keyed to the stored launch count.
 */
package com.elrelix.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.revenuecat.purchases.Purchases;
import com.elrelix.AnecdoteInterface;
import com.elrelix.R;
import com.elrelix.Settings;
import com.elrelix.anecdote.AnecdoteListFragment;
import com.elrelix.anecdote.AnecdotePagerFragment;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Counter;
import com.elrelix.api.model.Tag;
import com.elrelix.api.model.TagsList;
import com.elrelix.api.model.User;
import com.elrelix.fragments.ContactFragment;
import com.elrelix.fragments.GeolocationFragment;
import com.elrelix.fragments.MenuFragment;
import com.elrelix.fragments.ModerateFragment;
import com.elrelix.fragments.SettingsFragment;
import com.elrelix.fragments.SubmitFactFragment;
import com.elrelix.fragments.TabsFactFragment;
import com.elrelix.fragments.WebViewFragment;
import com.elrelix.generic.NeedLoginDialog;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.subscription.SubscriptionManager;
import com.elrelix.views.SCMBAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RootActivity extends SCMBActivity implements
        MenuFragment.NavigationDrawerCallbacks,
        RootInterface,
        ActionBar.OnNavigationListener {

    /**
     * Static, so filter visibility is shared across instances and survives recreation; it is set
     * true on every drawer selection, cleared by screens that have no category filter, and read
     * when the options menu is built.
     */
    private static boolean showFilter;
    /**
     * Type whose categories are held in mCatList; static like that cache, so loadTags compares
     * against the last loaded type even in a new instance.
     */
    private static AnecdoteListType mCurrentType = AnecdoteListType.NEW;
    /**
     * Fragment last placed in the container by replaceScreen; removeFragment removes exactly this
     * one.
     */
    public  Fragment              mFragment;
    private MenuFragment          mNavigationDrawerFragment;
    private static final int DELAY_FOR_EXIT_IN_MILLIS = 2000;
    /**
     * Time of the last back press that did not exit; starting at 0 means the first press never
     * exits.
     */
    private              long lastBackPressedTimeMillis;
    /**
     * Dialog labels: index 0 is the all-categories label and index i+1 is the name of mTagsList
     * entry i.
     */
    private static        CharSequence[] mCatList;
    private static        List<Tag>      mTagsList;
    /**
     * Public and not added to anywhere in this class; each entry receives onCatChanged and
     * onTopChange.
     */
    public                List<AnecdoteInterface> mListeners;
    /**
     * Category passed to the tab screens; it stays -1 in this class.
     */
    private               int  mCat                      = -1;

    public static Intent getIntent(Context context){
        return new Intent(context, RootActivity.class);
    }

    public RootActivity() {
        lastBackPressedTimeMillis = 0;
        mListeners = new ArrayList<>();
    }

    /**
     * The subscription check runs before any listener is told, so a non-subscriber gets no change.
     * Row 0, the all label, maps to -1 and row k to the id of tag k-1; e.g. with tags [A, B],
     * picking row 2 sends B's id.
     */
    private void onCatSelected(DialogInterface dialog, final int which) {
        SubscriptionManager.control(this, new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void isSubscribed() {
                for (AnecdoteInterface ai : mListeners) {
                    ai.onCatChanged(which == 0 ? -1 : mTagsList.get(which - 1).id);
                }
            }

            @Override
            public void isNotSubscribed() {

            }
        });

    }

    /**
     * Target of the rating dialog's positive button; opens the store details page through an
     * ACTION_VIEW intent on a market URI.
     */
    private void openPlayStore(DialogInterface dialog, final int which) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elrelix")));
    }

    /**
     * Rebuilds the labels with one extra leading slot for the all entry, e.g. 3 tags give 4
     * labels; the tag list is kept so onCatSelected can map a row back to an id.
     */
    private void populateCategoryDrawer(List<Tag> tags) {
        int size = tags.size();
        mTagsList = tags;
        String all  = getString(R.string.all_cat);
        mCatList = new CharSequence[size + 1];
        mCatList[0] = all;
        for(int i = 0; i < size; ++i){
            mCatList[i + 1] = tags.get(i).name;
        }
    }

    /**
     * commitAllowingStateLoss lets this run even after state is saved, at the cost of the change
     * being lost if the activity is restored.
     */
    private void removeFragment() {
        if (mFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(mFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Records f as the current fragment and swaps it into the container; only with addToBack can
     * popBack bring the previous one back.
     */
    private void replaceScreen(Fragment f, boolean addToBack) {
        mFragment = f;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, mFragment);
        if (addToBack) {
            transaction.addToBackStack("root");
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns true when this press comes within 2000 ms of the last stored one, otherwise stores
     * this press. E.g. presses at 10000 and 11500 ms: the first stores 10000 and returns false,
     * the second sees 1500 <= 2000 and returns true. An exit press does not update the stored
     * time.
     */
    private boolean shouldExit() {
        long now = System.currentTimeMillis();
        if ((now - lastBackPressedTimeMillis) <= DELAY_FOR_EXIT_IN_MILLIS) {
            return true;
        } else {
            lastBackPressedTimeMillis = now;
            return false;
        }
    }

    /**
     * Removes the current fragment and shows the commented tab screen for mCat without a
     * back-stack entry.
     */
    protected void configureCommentedActionBar() {
        removeFragment();
        replaceScreen(TabsFactFragment.newInstance(mCat, AnecdoteListType.COMMENT), false);
    }

    /**
     * Same as the commented variant but with the TOP list type.
     */
    protected void configureTopActionBar() {
        removeFragment();
        replaceScreen(TabsFactFragment.newInstance(mCat, AnecdoteListType.TOP), false);
    }

    @Override
    public void loadTags(AnecdoteListType type) {
        // With a cached list, skips the request when the type is unchanged or when neither side is
        // BLOG, since every non-blog type shares the tag list. E.g. cached NEW then TOP returns
        // early, while NEW then BLOG or BLOG then NEW reloads.
        if (mCatList != null) {
            if (mCurrentType == type) {
                return;
            }
            // Reload only when switching to or from the blog categories
            if (mCurrentType != AnecdoteListType.BLOG && type != AnecdoteListType.BLOG) {
                return;
            }
        }
        // The type is stored before the request completes; a failed request drops the list, so
        // the next call loads it again.
        mCurrentType = type;
        // BLOG reads categories; every other type reads tags of kind category, with -1 as the
        // first argument.
        Deferred deferred = (type == AnecdoteListType.BLOG ?
                getProxy().getCategories() : 
                getProxy().getTags(-1, "category"));
        events.add(deferred.addCallback(
            new DeferredCallback() {
                @Override
                public Object onSuccess(Object result) throws Exception {
                    // The result is cast to TagsList and its list becomes the dialog labels; until
                    // then openCatChooser does nothing.
                    TagsList list = (TagsList) result;
                    populateCategoryDrawer(list.list);
                    return super.onSuccess(result);
                }

                @Override
                public Object onFailure(Exception e) throws Exception {
                    mCatList = null;
                    return super.onFailure(e);
                }
            }
        ));
    }

    /**
     * REQUEST_LOGOUT comes from the account screen and REQUEST_LOGIN from the login chooser.
     * RESULT_FIRST_USER marks success. The redirect values are the reasons passed to
     * NeedLoginDialog.showForReason.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful logout only refreshes the drawer.
        if (requestCode == SCMBActivity.REQUEST_LOGOUT && resultCode == RESULT_FIRST_USER) {
            mNavigationDrawerFragment.refreshMenuData();
        } else if (requestCode == SCMBActivity.REQUEST_LOGIN && resultCode == RESULT_FIRST_USER) {
            // After login, the user id, when a user is present, is passed to Purchases.identify so
            // purchases are tied to that account.
            User user = getProxy().getLoguedUser();
            String id = user != null ? String.valueOf(user.getId()) : null;
            if (id != null) {
                Purchases.getSharedInstance().identify(id);
            }
            mNavigationDrawerFragment.refreshMenuData();
            if (data != null) {
                if (data.hasExtra("redirect")) {
                    // A missing extra reads as 0. Favourites and comments open their screen, while
                    // unread and moderate only mark their drawer item.
                    switch (data.getIntExtra("redirect", 0)) {
                        case NeedLoginDialog.READ_FAVORITES:
                            mNavigationDrawerFragment.setHasSelected(findViewById(R.id.menu_stared));
                            replaceScreen(AnecdoteListFragment.newInstance(AnecdoteListType.STARED, R.string.menu_stared), false);
                            break;
                        case NeedLoginDialog.READ_UNREAD:
                            mNavigationDrawerFragment.setHasSelected(findViewById(R.id.menu_unread));
                            break;
                        case NeedLoginDialog.MODERATE:
                            mNavigationDrawerFragment.setHasSelected(findViewById(R.id.menu_moderate));
                            break;
                        case NeedLoginDialog.READ_COMMENT:
                            mNavigationDrawerFragment.setHasSelected(findViewById(R.id.menu_comments));
                            configureCommentedActionBar();
                            break;
                    }
                }
            }
        }
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onBackPressed() {
        if (shouldExit()) {
            super.onBackPressed();
        } else {
            // A first press, or one after more than two seconds, only shows a toast.
            Toast.makeText(this, getString(R.string.toast_exit), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        // Counts launches only on a fresh start, so rotation or restore does not raise the stored
        // count.
        if (savedInstanceState == null) {
            sharedPreferences.edit().putInt(Settings.LAUNCH_COUNT, sharedPreferences.getInt(Settings.LAUNCH_COUNT, 0) + 1).apply();
        }
        // The drawer fragment comes from the layout, so setContentView must run first; setUp ties
        // it to the drawer layout and toolbar.
        mNavigationDrawerFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), (Toolbar)findViewById(R.id.toolbar));
        // Both broadcasts, a change of logged user and a counter update, refresh the drawer's menu
        // data.
        events.addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNavigationDrawerFragment.refreshMenuData();
            }
        }, new IntentFilter("com.elrelix.action.LOGGED_USER_CHANGED"));
        events.addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNavigationDrawerFragment.refreshMenuData();
            }
        }, new IntentFilter("com.elrelix.action.UPDATE_COUNTER"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing.
            getMenuInflater().inflate(R.menu.root, menu);
            // Filter item visibility follows showFilter as it was left by the last drawer
            // selection.
            menu.findItem(R.id.menu_filter).setVisible(showFilter);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNavigationDrawerItemSelected(final View view) {
        // Set first so each screen shows the filter unless its branch clears it; branches that
        // stop at the login dialog or a failed subscription check leave it true.
        showFilter = true;
        switch (view.getId()) {
            case R.id.menu_news:
                replaceScreen(AnecdoteListFragment.newInstance(AnecdoteListType.NEW, R.string.menu_news), false);
                break;
            case R.id.menu_blog:
                replaceScreen(AnecdoteListFragment.newInstance(AnecdoteListType.BLOG, R.string.menu_blog), false);
                break;
            case R.id.menu_top:
                configureTopActionBar();
                break;
            case R.id.menu_stared:
                // Favourites need a logged user; otherwise NeedLoginDialog gets a reason that
                // comes back to onActivityResult as the redirect extra.
                if (getProxy().getLoguedUser() != null) {
                    replaceScreen(AnecdoteListFragment.newInstance(AnecdoteListType.STARED, R.string.menu_stared), false);
                } else {
                    NeedLoginDialog.showForReason(this, NeedLoginDialog.READ_FAVORITES);
                }
                break;
            case R.id.menu_comments:
                if (getProxy().getLoguedUser() != null) {
                    configureCommentedActionBar();
                } else {
                    NeedLoginDialog.showForReason(this, NeedLoginDialog.READ_COMMENT);
                }
                break;
            // Opens login when logged out and the account screen when logged in. onActivityResult
            // tells them apart by request code.
            case R.id.user:
                if (!getProxy().isLoggued()) {
                    startActivityForResult(new Intent(this, ChooseLoginActivity.class), SCMBActivity.REQUEST_LOGIN);
                } else {
                    startActivityForResult(new Intent(this, AccountActivity.class), SCMBActivity.REQUEST_LOGOUT);
                }
                break;
            case R.id.menu_random:
                replaceScreen(AnecdoteListFragment.newInstance(AnecdoteListType.RANDOM, R.string.menu_random), false);
                break;
            case R.id.menu_unread:
                if (getProxy().getLoguedUser() != null) {
                    // Unread needs both login and a subscription; a non-subscriber sees nothing
                    // change.
                    SubscriptionManager.control(this, new SubscriptionManager.SubscriptionCallback() {
                        @Override
                        public void isSubscribed() {
                            showFilter = false;
                            setTitle(R.string.menu_unread);
                            replaceScreen(AnecdotePagerFragment.newInstance(), false);
                        }

                        @Override
                        public void isNotSubscribed() {

                        }
                    });
                } else {
                    NeedLoginDialog.showForReason(this, NeedLoginDialog.READ_UNREAD);
                }
                break;
            case R.id.menu_new_anecdote:
                showFilter = false;
                replaceScreen(SubmitFactFragment.newInstance(), false);
                break;
            case R.id.menu_moderate:
                if (getProxy().getLoguedUser() != null) {
                    SubscriptionManager.control(this, new SubscriptionManager.SubscriptionCallback() {
                        @Override
                        public void isSubscribed() {
                            // DeferredBoth runs on success or failure, so the result is
                            // type-checked: only a Counter opens the screen, passing true when its
                            // moderate count is 0.
                            getProxy().getUserCounters().addCallback(
                                new DeferredBoth() {
                                    @Override
                                    public Object onBoth(Object r) {
                                        if (r instanceof Counter) {
                                            showFilter = false;
                                            replaceScreen(ModerateFragment.newInstance(((Counter) r).moderate == 0), false);
                                        }
                                        return r;
                                    }
                                }
                            );
                        }

                        @Override
                        public void isNotSubscribed() {

                        }
                    });
                } else {
                    NeedLoginDialog.showForReason(this, NeedLoginDialog.MODERATE);
                }
                break;
            case R.id.menu_geoloc:
                showFilter = false;
                replaceScreen(GeolocationFragment.newInstance(), false);
                break;
            case R.id.menu_settings:
                showFilter = false;
                replaceScreen(SettingsFragment.newInstance(), false);
                break;
            case R.id.menu_keywords:
                showFilter = false;
                replaceScreen(KeyCategoryFragment.newInstance(), false);
                break;
            case R.id.menu_contact:
                showFilter = false;
                replaceScreen(ContactFragment.newInstance(), false);
                break;
            case R.id.menu_legal:
                showFilter = false;
                replaceScreen(WebViewFragment.newInstance(getString(R.string.menu_legal), "https://help.example/collection/58-legal"), false);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Passes the action bar navigation position to every listener as a top-list change; the
        // event is always consumed.
        for (AnecdoteInterface ai : mListeners) {
            ai.onTopChange(position);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the filter item is handled; any other item returns false without calling super.
        switch (id) {
            case R.id.menu_filter:
                openCatChooser();
                return true;
        }

        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_root;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The proxy counter is reset each time this screen returns to the front.
        getProxy().resetCounter();
    }

    @Override
    public void openCatChooser() {
        // Nothing to show until loadTags has filled the labels, or after a failed load has cleared
        // them.
        if (mCatList == null || mCatList.length == 0) {
            return;
        }

        // Each row is the TextView from menu_row_item, and its text is set again from the item at
        // that position.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.menu_row_item, android.R.id.text1, mCatList) {
            @Override
            public View getView(int position, View convertView, @NotNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setText(getItem(position));
                return v;
            }
        };

        new SCMBAlertDialogBuilder(this, R.color.dialog_divider)
                .setTitle(R.string.dialog_title_choose_cat)
                .setAdapter(adapter, (dialog, which) -> onCatSelected(dialog, which))
                .create()
                .show();
    }

    @Override
    public void popBack() {
        // Pops the last back-stack entry; the replaceScreen calls in this class all pass false, so
        // they add none.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void showRatePopup() {
        // Prompts only when the stored count is exactly 5 and the flag is unset; RATING_OK is
        // saved as soon as the dialog shows, whatever the answer, so it appears at most once.
        if (sharedPreferences.getInt("LAUNCH_COUNT", 0) == 5) {
            if (!sharedPreferences.getBoolean("RATING_OK", false)) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_message_rating)
                        .setPositiveButton(android.R.string.ok, (dialog1, which) -> openPlayStore(dialog1, which))
                        .setNegativeButton(R.string.dialog_rating_no_thanks, null)
                        .create();
                dialog.show();
                sharedPreferences.edit().putBoolean("RATING_OK", true).apply();
            }
        }
    }
}
