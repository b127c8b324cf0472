/*
 * Serves one page per added Bundle, building an AnecdoteFragment from the Bundle's serialized
 * "anecdote" entry. Paging state set by the caller decides whether more pages exist. loadMoreFacts
 * asks for the next page only when no load is flagged, the position is near the end and more pages
 * remain. The loading flag is cleared only through setLoading.
 */
package com.elrelix.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elrelix.SCMBApp;
import com.elrelix.anecdote.AnecdoteFragment;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.Configuration;
import com.elrelix.api.model.Paging;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class AnecdotePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Order of tabs is page order, so getAnecdote(i) and getItem(i) read the same Bundle.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private Paging mPaging;
    private boolean mIsLoading = false;

    static final class TabInfo {
        private final Bundle mArgs;

        TabInfo(Bundle args) {
            mArgs = args;
        }
    }

    public AnecdotePagerAdapter(FragmentManager fm) {
        super(fm);
    }


    public void addTab(Bundle bundle) {
        TabInfo tab = new TabInfo(bundle);
        mTabs.add(tab);
        notifyDataSetChanged();
    }

    public Anecdote getAnecdote(int index){
        return (Anecdote) mTabs.get(index).mArgs.getSerializable("anecdote");
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @NotNull
    @Override
    public Fragment getItem(int position) {
        return AnecdoteFragment.newInstance((Anecdote) mTabs.get(position).mArgs.getSerializable("anecdote"));
    }

    /**
     * No paging set yet means no more pages.
     */
    public boolean hasMore(){
        return mPaging != null && mPaging.currentPage < mPaging.totalPageCount;
    }
    public void loadMore(int page) {
        setLoading(true);

    }

    /**
     * Next page is currentPage + 1, e.g. 2 when currentPage is 1.
     */
    public void loadMoreFacts(int position) {
        if(mIsLoading)
            return;

        if(needLoadMore(position)) {
            if(hasMore()) {
                loadMore(mPaging.currentPage +1);
            }
        }
    }

    public boolean needLoadMore(int position) {
        Configuration.Anecdotes anecdotes = SCMBApp.config.anecdotes;
        // The cast truncates: count 10 × 0.25 gives 2.5, so the threshold is 2; with 20 tabs,
        // position 19 (1 left) loads but 18 does not.
        int threshold = (int) (anecdotes.count * anecdotes.populationLoading);
        return getCount() - position < threshold;
    }

    public void setLoading(boolean loading){
        mIsLoading = loading;
    }

    public void setPaging(Paging paging) {
        mPaging = paging;
    }
}
