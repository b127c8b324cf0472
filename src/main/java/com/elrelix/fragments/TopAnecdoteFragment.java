/*
 * Lists top-ranked anecdotes for one period and category, or search results when a search query is
 * set. newInstance puts the list type ordinal, the period and the tag into the arguments, onCreate
 * copies the period into mTopPeriod, and getListDeferred reads it for each page load. onTopChange
 * swaps the period and refreshes the adapter, which loads the list again with the new period.
 */
package com.elrelix.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.elrelix.SCMBApp;
import com.elrelix.anecdote.AnecdoteListFragment;
import com.elrelix.api.async.Deferred;
import com.elrelix.generic.SCMBActivity.AnecdoteListType;

public class TopAnecdoteFragment extends AnecdoteListFragment {
    /**
     * The initial value is replaced in onCreate by the "period" argument.
     */
    private String mTopPeriod = "alltime";

    @Override()
    protected Deferred getListDeferred(int offset) {
        // A non-empty search query takes priority over the period, and results are fetched through
        // getAnecdotes instead.
        if (!TextUtils.isEmpty(querySearch)) {
            return activityEvents.add(getProxy().getAnecdotes(offset, catId, querySearch));
        }

        // Each page requests the configured anecdote count starting at offset, for the current
        // period and catId.
        return activityEvents.add(getProxy().getTop(mTopPeriod, offset, SCMBApp.config.anecdotes.count, catId));
    }

    public static Fragment newInstance(String period, int tag) {
        // Always passes the TOP list type, with the category given as the tag.
        return newInstance(AnecdoteListType.TOP, period, tag);
    }

    @Override()
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTopPeriod = getArguments().getString("period");
    }

    @Override()
    public void onTopChange(int position) {
        if (position == 0) {
            mTopPeriod = "alltime";
        } else if (position == 1) {
            mTopPeriod = "month";
        } else if (position == 2) {
            mTopPeriod = "week";
        }

        anecdoteAdapter.refresh();
    }

    public static TopAnecdoteFragment newInstance(AnecdoteListType type, String period) {
        // A tag of -1 is passed when no category is given.
        return newInstance(type, period, -1);
    }

    public static TopAnecdoteFragment newInstance(AnecdoteListType type, String period, int tag) {
        TopAnecdoteFragment fragment = new TopAnecdoteFragment();
        Bundle args = new Bundle();

        args.putInt("type", type.ordinal());
        args.putString("period", period);
        args.putInt("tag", tag);

        fragment.setArguments(args);

        return fragment;
    }
}
