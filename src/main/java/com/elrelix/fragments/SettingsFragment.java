/*
 * Shows the app's settings screen and stores its choices in the default shared preferences, also
 * exposing static readers for the text size and night mode. onCreatePreferences first makes sure
 * the static mPrefs handle is set and a comment-order default exists, then inflates the preference
 * XML and attaches one change listener per preference. Each listener maps the chosen value onto a
 * stored key, or onto a side effect such as recreating the activity or toggling a notification
 * topic. The static mPrefs is shared by every instance and by the static readers, and the instance
 * setters need it to be assigned before they run.
 */
package com.elrelix.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.elrelix.R;
import com.elrelix.SCMBApp;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Cached pixel size from getTextSize; -1 means not computed yet, and setTextSize resets it to
     * -1 so the next read recomputes.
     */
    private static float sTextSize = -1;
    /**
     * Static handle assigned by initDefaultValues, getTextSize and isNightModeActivated; the
     * setters dereference it, so one of those must have run first.
     */
    private static SharedPreferences mPrefs;

    /**
     * Comment sort changed
     */
    private boolean commentSortChanged(CharSequence[] entries, Preference preference, Object newValue) {
        // Matches the chosen value against the list's entries ignoring case, and stores the index
        // through setCommentOrder. Returning false when nothing matches makes the preference
        // reject the change.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].toString().equalsIgnoreCase(newValue.toString())) {
                setCommentOrder(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Night mode changed
     */
    private boolean nightModeChanged(Preference preference, Object newValue) {
        setNightMode((boolean) newValue);
        // Recreates the host activity so it is rebuilt after the new value has been stored.
        getActivity().recreate();
        return true;
    }

    /**
     * Notifications changed
     */
    private boolean notificationsChanged(Preference preference, Object newValue) {
        boolean enable = (Boolean) newValue;

        // Subscribes to or unsubscribes from the "new_anecdotes" topic, following the new checkbox
        // state.
        SCMBApp.getProxy(getActivity()).toggleSubscribtionTopic("new_anecdotes", enable);

        return true;
    }


    /**
     * Text size changed
     */
    private boolean textSizeChanged(CharSequence[] entries, Preference preference, Object newValue) {
        // Same lookup as commentSortChanged: the matching entry's index is passed to setTextSize,
        // and false rejects a value that matches no entry.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].toString().equalsIgnoreCase(newValue.toString())) {
                setTextSize(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Get the user's selected text size
     */
    public static float getTextSize(Context context) {
        // The lookup runs only while the cache holds the -1 marker; later calls return the cached
        // pixel size without touching preferences.
        if (sTextSize == -1) {
            mPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            String[] sizesStrings = context.getResources()
                    .getStringArray(R.array.prefs_text_size);

            String sizePrefs = mPrefs.getString("prefs_text_size", "Normal");
            // Defaults to index 1 when the stored string matches no entry of the array, so that
            // case resolves to the normal size.
            int prefsPos = 1;

            for (int i = 0; i < sizesStrings.length; i++) {
                if (sizesStrings[i].equalsIgnoreCase(sizePrefs)) {
                    prefsPos = i;
                    break;
                }
            }

            // Maps the index to a dimension: 1 normal, 2 large, 3 big, and 0 or anything beyond 3
            // small. For example, a stored "Large" at index 2 of the array selects
            // textAnecdoteLarge.
            int requiredSize = R.dimen.textAnecdoteSmall;
            if (prefsPos == 1)
                requiredSize = R.dimen.textAnecdoteNormal;
            else if (prefsPos == 2)
                requiredSize = R.dimen.textAnecdoteLarge;
            else if (prefsPos == 3)
                requiredSize = R.dimen.textAnecdoteBig;

            sTextSize = context.getResources().getDimensionPixelSize(requiredSize);
        }

        return sTextSize;
    }

    private void initDefaultValues() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getPreferenceManager().getContext());

        // Writes a default only when the key is absent. Position 1 stores false, so comments are
        // not new-first until the user chooses.
        if (!mPrefs.contains("prefs_comments_new_first")) {
            setCommentOrder(1);
        }
    }

    /**
     * Get night mode state
     */
    public static boolean isNightModeActivated(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return mPrefs.getBoolean("night_mode", false);
    }

    /**
     * Manage comment sort
     */
    private void manageCommentSort() {
        ListPreference commentNewFirst = (ListPreference) findPreference("prefs_comments_sort_new");
        // The entries are captured once, so the listener compares against the labels present when
        // the screen was built.
        final CharSequence[] commentsSort = commentNewFirst.getEntries();

        commentNewFirst.setOnPreferenceChangeListener((preference, newValue) -> commentSortChanged(commentsSort, preference, newValue));
    }

    /**
     * Manage night mode
     */
    private void manageNightMode() {
        CheckBoxPreference nightMode = (CheckBoxPreference) findPreference("prefs_night_mode");
        nightMode.setOnPreferenceChangeListener((preference, newValue) -> nightModeChanged(preference, newValue));
    }

    /**
     * Manage notifications
     */
    private void manageNotifications() {
        CheckBoxPreference notif = (CheckBoxPreference) findPreference("prefs_notif_new_facts");
        notif.setOnPreferenceChangeListener((preference, newValue) -> notificationsChanged(preference, newValue));
    }

    /**
     * Manage text size preference changes
     */
    private void manageTextSize() {
        ListPreference textSize = (ListPreference) findPreference("prefs_text_size");
        final CharSequence[] sizes = textSize.getEntries();

        textSize.setOnPreferenceChangeListener((preference, newValue) -> textSizeChanged(sizes, preference, newValue));
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.menu_settings);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // initDefaultValues must come first so mPrefs is set before any listener calls a setter.
        // The manage* calls must follow addPreferencesFromResource, because findPreference only
        // finds inflated preferences.
        initDefaultValues();

        addPreferencesFromResource(R.xml.settings);

        manageTextSize();
        manageNightMode();
        manageCommentSort();
        manageNotifications();
    }

    /**
     * Set display order for comments
     */
    public void setCommentOrder(int position) {
        // Only position 0 counts as new-first; any other index stores false.
        mPrefs.edit().putBoolean("prefs_comments_new_first", position == 0).apply();
    }

    /**
     * Set night mode preferences
     */
    public void setNightMode(boolean value) {
        mPrefs.edit().putBoolean("night_mode", value).apply();
    }

    /**
     * Set text size preferences
     */
    public void setTextSize(int position) {
        // Stores the index as an int under "text_size" and clears the cached pixel size.
        mPrefs.edit().putInt("text_size", position).apply();
        sTextSize = -1;
    }
}
