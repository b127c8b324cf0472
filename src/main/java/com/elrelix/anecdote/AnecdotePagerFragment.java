package com.elrelix.anecdote;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.adapter.AnecdotePagerAdapter;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.AnecdoteList;
import com.elrelix.api.model.Counter;
import com.elrelix.generic.GenericFragment;

import org.jetbrains.annotations.NotNull;

public class AnecdotePagerFragment extends GenericFragment {

    @BindView(R.id.ffp_pager) ViewPager mPager;
    @BindView(R.id.ffp_tv_empty) TextView mTvEmpty;

    private AnecdotePagerAdapter mAnecdotePagerAdapter;
    private ViewPager.OnPageChangeListener mAnecdotePagerPageChangeListener;

    protected int mLastUnreadPosition = 0;

    private int oldPage = 0;

    private void handleUnreadLoading(final int page) {
        events.add(getProxy().getUnreadedAnecdote(page, SCMBApp.config.anecdotes.count, -1)
                .addCallback(new DeferredCallback() {
                    @Override
                    public Object onFailure(Exception e) throws Exception {
                        mAnecdotePagerAdapter.setLoading(false);
                        return super.onFailure(e);
                    }

                    @Override
                    public Object onSuccess(Object result) throws Exception {
                        if (result instanceof AnecdoteList) {
                            AnecdoteList anecdoteList = (AnecdoteList) result;
                            for (Anecdote anecdote : anecdoteList.anecdotes) {
                                Bundle args = new Bundle();
                                args.putSerializable("anecdote", anecdote);
                                mAnecdotePagerAdapter.addTab(args);
                            }
                            mAnecdotePagerAdapter.setPaging(anecdoteList.paging);
                            mPager.setCurrentItem(Math.max(0, oldPage));
                            if (page == 1)
                                mAnecdotePagerPageChangeListener.onPageSelected(oldPage);
                        } else
                            mTvEmpty.setVisibility(View.VISIBLE);
                        mAnecdotePagerAdapter.setLoading(false);
                        return super.onSuccess(result);
                    }
                }));
    }

    public static Fragment newInstance() {
        Bundle args = new Bundle();
        Fragment newFragment = new AnecdotePagerFragment();
        newFragment.setArguments(args);
        return newFragment;
    }

    private void showHowToIfNeeded() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (defaultSharedPreferences.getBoolean("SHOW_HOW_TO_FACT_PAGER", true)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.how_to_unread)
                    .setNeutralButton(android.R.string.ok, null)
                    .create()
                    .show();
            defaultSharedPreferences.edit()
                    .putBoolean("SHOW_HOW_TO_FACT_PAGER", false)
                    .apply();
        }
    }

    private void updateCounter(final int lastUnreadPosition) {
        getProxy().getUserCounters().addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                // The screen may have been left before the counters came back.
                if (result instanceof Counter && isAdded()) {
                    Counter counter = (Counter) result;
                    getActivity().setTitle(getString(R.string.unread_counter, counter.unread - lastUnreadPosition));
                }
                return super.onSuccess(result);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPager.setAdapter(mAnecdotePagerAdapter = new AnecdotePagerAdapter(getChildFragmentManager()) {
            @Override
            public void loadMore(int position) {
                super.loadMore(position);
                handleUnreadLoading(position);
            }
        });
        mPager.setOnPageChangeListener(mAnecdotePagerPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                final Anecdote currentAnecdote = mAnecdotePagerAdapter.getAnecdote(position);
                events.add(getProxy().markAsRead(true, currentAnecdote.id)
                        .addCallback(new DeferredCallback() {
                            @Override
                            public Object onSuccess(Object result) throws Exception {
                                currentAnecdote.markAsReaded = true;
                                return super.onSuccess(result);
                            }
                        }));
                oldPage = position;
                if (mAnecdotePagerAdapter.needLoadMore(position)) {
                    mAnecdotePagerAdapter.loadMoreFacts(position);
                }
                if (mLastUnreadPosition <= position) {
                    mLastUnreadPosition = position + 1;
                    updateCounter(mLastUnreadPosition);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        handleUnreadLoading(1);
        if (savedInstanceState != null) {
            oldPage = savedInstanceState.getInt("position", 0);
            mLastUnreadPosition = savedInstanceState.getInt("lastunread", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fact_pager, container, false);
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPager != null)
            outState.putInt("position", mPager.getCurrentItem());
        outState.putInt("lastunread", mLastUnreadPosition);
    }

    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        showHowToIfNeeded();
    }

}
