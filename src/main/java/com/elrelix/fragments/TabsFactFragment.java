/*
 * Hosts a ViewPager with sliding tabs for either the top anecdotes or the comment lists, depending
 * on the list type passed to newInstance. onCreate reads the category and type from the arguments,
 * onViewCreated binds the pager and tab views, and onActivityCreated picks the adapter. The top
 * adapter is set immediately with three period pages, while the comment adapter is set only after
 * the user's counters arrive, because its two tab titles include those counts.
 */
package com.elrelix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.anecdote.AnecdoteListFragment;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Counter;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.generic.SCMBActivity.AnecdoteListType;
import com.elrelix.utils.UI;
import com.elrelix.views.SlidingTabLayout;

public class TabsFactFragment extends Fragment {
    private int mCategory;
    private AnecdoteListType mType;

    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.sliding_tabs)
    SlidingTabLayout mTabLayout;

    /**
     * The type is stored as a Serializable and the category as an int; onCreate reads both back
     * from the arguments.
     */
    public static Fragment newInstance(int category, AnecdoteListType type) {
        Fragment fragment = new TabsFactFragment();
        Bundle args = new Bundle();

        args.putInt("category", category);
        args.putSerializable("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Raises the tab strip by 8 dp, converted to pixels through UI.px.
        ViewCompat.setElevation(mTabLayout, UI.px(getActivity(), 8.0f));

        if (mType == AnecdoteListType.TOP) {
            getActivity().setTitle(R.string.menu_top);

            // A limit of 2 keeps all three top pages alive, whichever page is current.
            mPager.setOffscreenPageLimit(2);
            mPager.setAdapter(new TopPagerAdapter(getChildFragmentManager(), mCategory));
            mTabLayout.setViewPager(mPager);
        } else {
            getActivity().setTitle(R.string.menu_comments);

            ((SCMBActivity) getActivity()).getProxy().getUserCounters().addCallback(new DeferredCallback() {
                @Override
                public Object onSuccess(Object data) throws Exception {
                    Counter counter = (Counter) data;

                    mPager.setAdapter(new CommentPagerAdapter(getChildFragmentManager(), mCategory, counter));
                    mTabLayout.setViewPager(mPager);

                    return super.onSuccess(data);
                }
            });

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCategory = getArguments().getInt("category");
        mType = (AnecdoteListType) getArguments().getSerializable("type");
    }

    @Nullable()
    @Override()
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs_fact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }

    /**
     * Pager adapter for comment tab list
     */
    private class CommentPagerAdapter extends FragmentStatePagerAdapter {
        private int mCat;
        private final Counter mCounter;

        public CommentPagerAdapter(FragmentManager manager, int category, Counter counter) {
            super(manager);

            mCat = category;
            mCounter = counter;
        }

        @Override()
        public Fragment getItem(int position) {
            // Page 0 lists followed comments and page 1 lists answered ones.
            return AnecdoteListFragment.newInstance(
                    position == 0 ? AnecdoteListType.COMMENT_FOLLOWED : AnecdoteListType.COMMENT_ANSWERED,
                    R.string.menu_comments,
                    mCat);
        }

        @Nullable()
        @Override()
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                // The titles take their counts from the Counter fetched when the adapter was
                // built; they do not refresh afterwards.
                return getString(R.string.commented_new, mCounter.followed);
            } else {
                return getString(R.string.commented_answered, mCounter.answered);
            }
        }

        /**
         * @return the number of pages to display
         */
        @Override()
        public int getCount() {
            return 2;
        }
    }

    /**
     * Pager adapter for top tab list
     */
    private class TopPagerAdapter extends FragmentStatePagerAdapter {
        private int mCat;

        public TopPagerAdapter(FragmentManager manager, int category) {
            super(manager);

            this.mCat = category;
        }

        @Override()
        public Fragment getItem(int position) {
            // Position 0 is "week", 1 is "month" and any other is "alltime", matching the titles
            // below.
            return TopAnecdoteFragment.newInstance(
                    position == 0 ? "week" : position == 1 ? "month" : "alltime",
                    mCat);
        }

        @Nullable()
        @Override()
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.top_week);
            } else if (position == 1) {
                return getString(R.string.top_month);
            } else {
                return getString(R.string.top_all);
            }
        }

        /**
         * @return the number of pages to display
         */
        @Override()
        public int getCount() {
            return 3;
        }
    }
}
