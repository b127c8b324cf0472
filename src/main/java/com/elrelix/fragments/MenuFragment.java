/*
 * Runs the navigation drawer menu: it shows the logged-in user's name, round avatar and three
 * counters, highlights the chosen entry, and reports each click to the host activity through
 * NavigationDrawerCallbacks. The host must call setUp once the activity layout exists, because
 * mDrawerLayout, mFragmentContainerView and mDrawerToggle are only assigned there, and
 * onConfigurationChanged and onOptionsItemSelected use the toggle without a null check. The
 * selected entry id lives in mCurrentSelectedId. It is saved in the instance-state bundle, written
 * to shared preferences on each selection, and reapplied by onViewCreated after the views are
 * bound.
 */
package com.elrelix.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrelix.R;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Counter;
import com.elrelix.api.model.User;
import com.elrelix.generic.GenericFragment;
import com.elrelix.utils.CircleBorderTransform;
import com.elrelix.utils.UI;
import com.elrelix.utils.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MenuFragment extends GenericFragment {

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallback;
	/**
	 * Shared preference telling whether the drawer was already opened once on setup.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Set only by setUp; while it is null, isDrawerOpen returns false and setHasSelected skips
	 * closing the drawer.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The fragment's container view inside the drawer layout, looked up by id in setUp and passed
	 * as the drawer argument to open, close and isDrawerOpen.
	 */
	private View mFragmentContainerView;
	/**
	 * View id of the highlighted entry: it starts at R.id.menu_news, may be restored from the
	 * saved bundle, and is updated by selectItem and by every click.
	 */
	private int mCurrentSelectedId;
	private boolean mFromSavedInstanceState;
	/**
	 * Previous selection, used by setHasSelected to switch that entry's highlight and icon colour
	 * off before marking the new one; it may hold the header view R.id.user, which is never
	 * highlighted.
	 */
	protected View mLastMenuClicked;
	protected SharedPreferences mPrefs;
	/**
	 * Key used both in the saved-instance bundle and in shared preferences for the selected entry
	 * id.
	 */
	private static final String PREF_LAST_MENU_CLICKED = "LastMenuClicked";
	/**
	 * Badge views that setCounterValue hides whenever their count is zero or negative.
	 */
	@BindView(R.id.moderate_counter) TextView mModerateCounter;
	@BindView(R.id.comments_counter) TextView mCommentsCounter;
	@BindView(R.id.unread_counter) TextView mUnreadCounter;
	@BindView(R.id.username) TextView mUserName;
	/**
	 * Bound by ButterKnife in onViewCreated; refreshMenuData dereferences these, so it must not
	 * run before the views are bound.
	 */
	@BindView(R.id.vc_avatar) ImageView mAvatar;
	@BindView(R.id.user) View drawerHeader;
	/**
	 * Root of the inflated drawer layout; selectItem and setAllIconToOff look up the menu entries
	 * inside it.
	 */
	private View mDrawerView;

	/**
	 * True only after setUp has supplied the drawer layout and the drawer holding this fragment is
	 * open.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Enables option-menu callbacks so onOptionsItemSelected can pass the toolbar's drawer button
	 * to the toggle, then fills the header and counters.
	 */
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		refreshMenuData();
	}

	/**
	 * The host activity must implement NavigationDrawerCallbacks; any other activity fails here
	 * with a ClassCastException carrying a clearer message.
	 */
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle indicator in step with the new configuration; this throws if setUp has
		// not been called yet.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment survives configuration changes, so this body does not run again on
		// rotation; a saved bundle only arrives when the fragment itself is recreated.
		setRetainInstance(true);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mCurrentSelectedId = R.id.menu_news;
		if (savedInstanceState != null) {
			// Falls back to the news entry when the bundle lacks the key.
			mCurrentSelectedId = savedInstanceState.getInt(PREF_LAST_MENU_CLICKED, R.id.menu_news);
			mFromSavedInstanceState = true;
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in mDrawerView because selectItem and setAllIconToOff search it by id later.
		mDrawerView = inflater.inflate(R.layout.menu_drawer, container, false);
		return mDrawerView;
	}

	@Override public void onDetach() {
		super.onDetach();
		mCallback = null;
	}

	/**
	 * The toggle consumes the drawer button press; any other item goes to the default handling.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override public void onResume() {
		super.onResume();
		// Reloads the header and counters each time the fragment returns to the foreground, so a
		// login or logout shows up.
		refreshMenuData();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PREF_LAST_MENU_CLICKED, mCurrentSelectedId);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: bind the views first, reset every icon to the off colour, then highlight
		// the current id, which also notifies the host.
		ButterKnife.bind(this, view);
		setAllIconToOff();
		selectItem(mCurrentSelectedId);
	}

	/**
	 * With a logged-in user, the counters come from an asynchronous request and the avatar loads
	 * through Picasso. Otherwise the header gets the logged-out background, the avatar is hidden
	 * and all three counters are set to 0, which hides them.
	 */
	public void refreshMenuData() {
		User loguedUser = getProxy().getLoguedUser();
		if (loguedUser != null) {
			// The counters arrive later through the callback; a null result leaves the badges as
			// they were.
			getProxy().getUserCounters().addCallback(new DeferredCallback() {

				@Override public Object onSuccess(Object result) throws Exception {
					Counter counters = (Counter) result;
					if (counters != null) {
						setCounterValue(counters.moderate, mModerateCounter);
						// The followed count drives the comments badge.
						setCounterValue(counters.followed, mCommentsCounter);
						setCounterValue(counters.unread, mUnreadCounter);
					}
					return super.onSuccess(result);
				}

			});
			mUserName.setText(loguedUser.getUsername());
			drawerHeader.setBackgroundResource(R.drawable.menu_header);
			mAvatar.setVisibility(View.VISIBLE);
			// Picasso keeps only a weak reference to its target, so the anonymous target is stored
			// as the avatar's tag to keep it reachable until the bitmap arrives.
			Target avatarTarget = new Target() {

						@Override public void onBitmapFailed(Drawable errorDrawable) {}

						@Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							// Login state is checked again on arrival because the user may have
							// logged out during the load; in that case a lock icon is shown
							// instead.
							if (getProxy().getLoguedUser() != null) {
								mAvatar.setImageBitmap(bitmap);
							} else {
								mAvatar.setImageDrawable(ContextCompat.getDrawable(getActivity(),
										R.drawable.ic_action_lock_closed));
							}
						}

						@Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
					};
			mAvatar.setTag(avatarTarget);
			// Requests the medium-size avatar, crops it with CircleBorderTransform and bypasses
			// Picasso's memory cache.
			Picasso.with(getActivity()).load(getProxy().getAvatarUrl(loguedUser.getId(), "medium"))
					.transform(new CircleBorderTransform()).skipMemoryCache().into(avatarTarget);
		} else {
			drawerHeader.setBackgroundResource(R.drawable.menu_header_logout);
			mAvatar.setVisibility(View.GONE);
			mUserName.setText(R.string.menu_connect);
			setCounterValue(0, mModerateCounter);
			setCounterValue(0, mCommentsCounter);
			setCounterValue(0, mUnreadCounter);
		}
	}

	/**
	 * Set a counter on menu, hidden when not positive
	 */
	protected void setCounterValue(int value, TextView textview) {
		// Example: 3 shows the badge with "3"; 0 or -1 hides it, although the text is still set.
		textview.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
		textview.setText(String.valueOf(value));
	}

	/**
	 * Handles clicks on every listed entry and is also called by selectItem. It turns off the
	 * previous entry, marks the new one, stores the id, closes the drawer and notifies the host,
	 * in that order.
	 */
	@OnClick( { R.id.menu_news, R.id.menu_comments, R.id.menu_top, R.id.menu_unread, R.id.menu_random,
			R.id.menu_stared, R.id.menu_moderate, R.id.menu_settings, R.id.user, R.id.menu_new_anecdote,
			R.id.menu_contact, R.id.menu_keywords, R.id.menu_legal, R.id.menu_geoloc, R.id.menu_blog })
	public void setHasSelected(View view) {
		// padding
		int padding = getResources().getDimensionPixelSize(R.dimen.listPadding);
		// The same three paddings are applied to both the old and the new entry, so a selection
		// changes the look only through the activated state and the icon colour.
		int rightpadding = UI.px(getActivity(), 32);
		int tbpadding = getResources().getDimensionPixelSize(R.dimen.mediumMargin);
		// The header view is skipped when turning off the previous entry; any other previous entry
		// must be a TextView whose icon sits in the left compound-drawable slot (index 0).
		if (null != mLastMenuClicked && mLastMenuClicked.getId() != R.id.user) {
			mLastMenuClicked.setActivated(false);
			mLastMenuClicked.setPadding(padding, tbpadding, rightpadding, tbpadding);
			// looking for the color off
			TypedValue iconColor = new TypedValue();
			// The off colour comes from a theme attribute, so each theme can supply its own value.
			getActivity().getTheme().resolveAttribute(R.attr.navigationMenuIconOffColor, iconColor, true);
			Drawable drawableSelector = (((TextView) mLastMenuClicked)).getCompoundDrawables()[0];
			Drawable drawableReplaced = Util.replaceColor(getActivity(), drawableSelector, iconColor.data);
			((TextView) mLastMenuClicked).setCompoundDrawables(drawableReplaced, null, null, null);

		}
		mLastMenuClicked = view;
		mCurrentSelectedId = view.getId();
		// The selected id is also written to shared preferences under the same key as the saved
		// bundle.
		mPrefs.edit().putInt(PREF_LAST_MENU_CLICKED, mLastMenuClicked.getId()).apply();
		// Only real menu entries get the activated state and the on colour; a header click only
		// records the selection and notifies the host.
		if (mLastMenuClicked.getId() != R.id.user) {
			mLastMenuClicked.setActivated(true);
			mLastMenuClicked.setPadding(padding, tbpadding, rightpadding, tbpadding);

			// looking for the color on
			TypedValue iconColor = new TypedValue();
			getActivity().getTheme().resolveAttribute(R.attr.navigationMenuIconOnColor, iconColor, true);
			Drawable drawableSelector = (((TextView) mLastMenuClicked)).getCompoundDrawables()[0];
			Drawable drawableReplaced = Util.replaceColor(getActivity(), drawableSelector, iconColor.data);
			((TextView) mLastMenuClicked).setCompoundDrawables(drawableReplaced, null, null, null);
		}
		// mDrawerLayout is null until setUp runs, so a selection made before then does not try to
		// close the drawer.
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		// mCallback is cleared in onDetach, so clicks that arrive after detaching are not
		// forwarded.
		if (mCallback != null) {
			mCallback.onNavigationDrawerItemSelected(mLastMenuClicked);
		}
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		// Must run after the activity's layout contains fragmentId, since the view is fetched from
		// the activity.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		// ActionBarDrawerToggle ties together the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.navigation_drawer_open, //
				R.string.navigation_drawer_close) {

			@Override public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The drawer can finish moving after the fragment has been removed; isAdded guards
				// the getActivity call that follows.
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};
		// The first time setUp ever runs, the drawer opens by itself once; the flag then stays
		// true in shared preferences, so later launches start with it closed.
		if (!mPrefs.getBoolean(PREF_USER_LEARNED_DRAWER, false)) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
			mPrefs.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
		}
		// Defer syncing the toggle state.
		mDrawerLayout.post(new Runnable() {

			// Posted to the layout's message queue so the indicator is synced after pending layout
			// work, once the drawer's open state is settled.
			@Override public void run() {
				syncDrawerState();
			}
		});
		// The toggle is also the drawer listener, so open and close events reach the overrides
		// above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Select drawer item
	 * @param itemId the view id of the item
	 */
	private void selectItem(int itemId) {
		// The id is recorded even when the view is not inflated yet, so onViewCreated can apply it
		// later.
		mCurrentSelectedId = itemId;
		if (mDrawerView != null) {
			// Set menu selected
			setHasSelected(mDrawerView.findViewById(itemId));
		}
	}

	/**
	 * All icons from drawer are off color
	 */
	private void setAllIconToOff() {
		// Entries that are missing from the inflated layout, or that are not TextViews, are
		// skipped by the check below.
		int[] allMenuId = new int[] { R.id.menu_news, R.id.menu_top, R.id.menu_comments, R.id.menu_random,
				R.id.menu_stared, R.id.menu_unread, R.id.menu_blog, R.id.menu_new_anecdote, R.id.menu_contact,
				R.id.menu_settings, R.id.menu_legal, R.id.menu_keywords, R.id.menu_geoloc, R.id.menu_moderate, };
		// looking for the color off
		TypedValue iconColor = new TypedValue();
		// The theme colour is resolved once and applied to the left compound drawable of each
		// entry.
		getActivity().getTheme().resolveAttribute(R.attr.navigationMenuIconOffColor, iconColor, true);
		for (int id : allMenuId) {
			View v = mDrawerView.findViewById(id);
			if (v != null && v instanceof TextView) {
				TextView tv = (TextView) v;
				Drawable selector = tv.getCompoundDrawables()[0];
				Drawable replaced = Util.replaceColor(getActivity(), selector, iconColor.data);
				tv.setCompoundDrawables(replaced, null, null, null);
			}
		}
	}

	/**
	 * Syncs the drawer toggle indicator with the drawer state.
	 */
	private void syncDrawerState() {
		// Reached only from the runnable posted in setUp, after mDrawerToggle has been created.
		mDrawerToggle.syncState();
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {

		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(View view);
	}
}
