package com.elrelix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.elrelix.R;
import com.elrelix.adapter.items.AnecdoteListItem;
import com.elrelix.adapter.items.FooterView;
import com.elrelix.adapter.items.ListItem;
import com.elrelix.adapter.items.ListSimpleView;
import com.elrelix.adapter.items.NewsListItem;
import com.elrelix.api.async.CancelledException;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Paginable;
import com.elrelix.api.ws.ErrorCode;
import com.elrelix.api.ws.WSResponse;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.utils.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Base adapter that loads one page at a time through a Deferred. It keeps a FooterView for paging
 * controls, and items render themselves through ListItem.render.
 */
public abstract class AnecdoteAdapter extends ArrayAdapter<ListItem> implements FooterView.Callback, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private Logger log = new Logger(AnecdoteAdapter.class);
    private final AbsListView mAbsListView;
    private int mEmptyMessage;
    private int mPage = 0;
    private boolean mHasError;
    private FooterView mFooterView;
    private Deferred mGetMoreDeferred;
    protected boolean mHasMore = false;
    private boolean mAutoPaging = false;
    private Set<Integer> alreadyDisplayedIndexSet = new HashSet<>();

    public AnecdoteAdapter(Context context, AbsListView absListView, int emptyText, SCMBActivity.AnecdoteListType anecdoteListType) {
        // The resource id is -1 because getView is overridden and never inflates a layout from
        // ArrayAdapter.
        super(context, -1);
        mAbsListView = absListView;
        mEmptyMessage = emptyText;
        // This runs getMore() before any subclass constructor body, so an override must not rely
        // on subclass fields. It also runs before the footer exists, so the footer refresh in
        // triggerGetMore is skipped here.
        init();

        addFooterView();
        absListView.setAdapter(this);
        absListView.setOnItemClickListener(this);
        absListView.setOnItemLongClickListener(this);
    }
    /**
     * Add a {@link FooterView} to the listView
     */
    private void addFooterView() {
        // An existing footer is removed before a new one is added, so at most one footer stays
        // attached.
        if (mAbsListView instanceof ListView) {
            if (mFooterView != null) {
                ((ListView) mAbsListView).removeFooterView(mFooterView);
            }

            mFooterView = new FooterView(getContext());
            mFooterView.setCallback(this);
            ((ListView) mAbsListView).addFooterView(mFooterView);
        }

        // Add the footerView if we have a StaggeredGridView
        if (mAbsListView instanceof StaggeredGridView) {
            if (mFooterView != null) {
                ((StaggeredGridView) mAbsListView).removeFooterView(mFooterView);
            }

            mFooterView = new FooterView(getContext());
            mFooterView.setCallback(this);
            ((StaggeredGridView) mAbsListView).addFooterView(mFooterView);
        }

        // For any other AbsListView, no footer is created.
        if (mFooterView != null) {
            mFooterView.refresh(false, isAutoPaging(), getPage(), hasMore());
        }
    }


    /**
     * Define if footer item should be displayed
     */
    private boolean hasFooter() {

        // If autoPaging we should have more
        if (isAutoPaging()) {
            return hasMore();
        }

        // Is not autopaging, but we have something
        return getCount() > 0;
    }

    /**
     * Initialize the adapter
     * Reset the pageCount
     * Load our contentView
     */
    private Deferred init() {
        // With the page back at 0, the load callback clears the list instead of appending to it.
        mPage = 0;
        mHasError = false;
        return triggerGetMore();
    }

    protected Deferred getMore() {
        return getMore(mPage);
    }

    // Clear the listAdapter
    public void clear() {
        super.clear();
        // Positions are forgotten so that rows animate again after a reset.
        alreadyDisplayedIndexSet.clear();
    }

    public int getViewTypeCount() {
        // getItemViewType returns only 0 to 3, so every type stays below this count.
        return 6;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int index) {
        return getItem(index).isEnabled();
    }

    /**
     * Return if we should clear the adapter when the API returns an empty list
     * true : we clear the adapter and show the EmptyView
     * false : we know that we're on a page where the API returned empty content
     * but we're not on the first page. If we flushed the adapter we would get a
     * weird behaviour. But bear in mind that we won't be able to add new content
     * on this page.
     */
    public boolean shouldClearIfEmpty() {
        return true;
    }

    public int getPage() {
        return mPage;
    }

    public int getAutoPagingPosition() {
        // The number of extra rows before the end at which auto paging starts the next load.
        return 0;
    }

    protected abstract void appendContent(Object content, int page);

    protected Deferred getMore(int page) {
        // A null result is replaced by an already succeeded Deferred in triggerGetMore.
        return null;
    }

    public int getEmptyMessage() {
        return mEmptyMessage;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the items, such as the footer row, get type 0.
        if (position >= 0 && position < getCount()) {
            ListItem item = getItem(position);
            if (item instanceof NewsListItem) {
                return 1;
            } else if (item instanceof AnecdoteListItem) {
                return 2;
            } else if (item instanceof ListSimpleView) {
                return 3;
            }
        }
        return 0;
    }

    @Override
    public ListItem getItem(int index) {
        // An index past the end, such as the footer row's, has no item.
        if (index >= getCount())
            return null;
        else
            return super.getItem(index);
    }

    /**
     * Defines if the Adapter should load content on the fly (static list)
     * or allow the user to choose the pages (paged content)
     */
    public boolean isAutoPaging() {
        return mAutoPaging;
    }

    /**
     * Hook allowing an adapter to set if it has more content or not
     */
    protected void setHasMore(Object object) {
        if (object instanceof Paginable) {
            // A result that is not Paginable leaves mHasMore unchanged.
            mHasMore = ((Paginable) object).hasMore();
        }
    }

    @Override
    public void nextPage() {
        setPage(getPage() + 1);
    }

    @Override
    public void previousPage() {
        setPage(getPage() - 1);
    }

    @Override
    public void openPageChooser() {

    }

    /**
     * Scroll to the top of the listView
     */
    public void scrollToTop() {
        if (mAbsListView instanceof StaggeredGridView) {
            ((StaggeredGridView) mAbsListView).resetToTop();
        } else {
            mAbsListView.setSelection(0);
        }
    }

    public Deferred refresh() {
        return refresh(true);
    }

    public Deferred refresh(boolean scroll) {
        Deferred deferred = init();

        if (scroll) {
            deferred.addCallback(new DeferredCallback() {
                @Override
                public Object onSuccess(Object result) throws Exception {
                    scrollToTop();
                    return super.onSuccess(result);
                }
            });
        }
        return deferred;
    }

    public Deferred setPage(int i) {
        // The page is set first because triggerGetMore calls getMore(), which reads mPage.
        mPage = i;

        return triggerGetMore().addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                scrollToTop(); // Auto scroll to top when changing page
                return super.onSuccess(result);
            }
        });
    }

    protected Deferred triggerGetMore() {
        setEmptyText(R.string.loading);

        // Only one request is tracked at a time. A replaced request still reaches its callback,
        // but the staleness check below stops it from touching the list.
        if (mGetMoreDeferred != null) {
            mGetMoreDeferred.cancel();
        }

        mGetMoreDeferred = getMore();
        mHasError = false;

        if (mFooterView != null) {
            mFooterView.refresh(true, isAutoPaging(), getPage(), hasMore());
        }

        if (mGetMoreDeferred == null) {
            mGetMoreDeferred = Deferred.success(null);
        }
        final Deferred currentDeferred = mGetMoreDeferred;
        return mGetMoreDeferred.addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object result) {
                // This runs before the staleness check, so even a replaced request updates
                // mHasMore.
                setHasMore(result);

                // Only apply changes if current deferred is still the last one running
                if (currentDeferred != mGetMoreDeferred) {
                    return result;
                }

                // Dropping the reference is what makes isLoading() false.
                mGetMoreDeferred = null;
                if (result instanceof Exception) {
                    mHasError = true;
                    // A cancellation still counts as an error, but it is not logged.
                    if (!(result instanceof CancelledException)) {
                        log.error("Error getting more items", (Exception) result);
                    }
                }

                // 204 is HTTP No Content. Any other WSResponse changes no items.
                if (result instanceof WSResponse) {
                    if(((WSResponse) result).code == ErrorCode.NO_CONTENT){
                        if (shouldClearIfEmpty()) {
                            clear();
                        }else {
                            appendContent(result, mPage);
                        }
                    }
                } else {
                    // Change notifications are held back during clear and append, so that
                    // updateDisplay notifies once.
                    setNotifyOnChange(false);
                    if (mPage == 0) {
                        clear();
                    }
                    // Every result that is not a WSResponse reaches this line, including null and
                    // Exception objects, so appendContent must accept those.
                    appendContent(result, mPage);
                    setNotifyOnChange(true);

                    if (isAutoPaging() && !mHasError) {
                        // After each successful load in auto paging mode, the page moves forward
                        // so the next getMore fetches the following page; a failed one is asked
                        // for again.
                        mPage++;
                    }
                }

                updateDisplay();
                return result;
            }
        });
    }
    private boolean shouldTriggerAutoPaging(int position) {
        // Loading starts only past the first three rows and near the end. For example, with 20
        // items and an offset of 0, position 19 triggers a load. With an offset of 3, any position
        // above 15 does.
        return isAutoPaging() && position > 2 && position > getCount() - 2 - getAutoPagingPosition() && hasMore() && !isLoading();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (shouldTriggerAutoPaging(position)) {
            log.debug("refresh at position : " + position + " |\u00a0getCount() = " + getCount());
            triggerGetMore();
        }
        View view = getItem(position).render(convertView, getContext());

        // The entrance animation plays once per position, not once per item.
        if(!alreadyDisplayedIndexSet.contains(position)){
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up_from_bottom));
        }
        alreadyDisplayedIndexSet.add(position);


        return view;
    }

    private void updateDisplay() {
        if (mFooterView == null && hasFooter()) {
            // A footer removed by an earlier load comes back.
            addFooterView();
        } else if (mFooterView != null) {
            if (hasFooter()) {
                mFooterView.refresh(false, isAutoPaging(), getPage(), hasMore());
            } else {
                removeFooter();
            }
        }
        notifyDataSetChanged();
        if (mHasError) {
            setEmptyText(R.string.error_network);
        } else {
            setEmptyText(getEmptyMessage());
        }
    }

    /**
     * Remove FooterView from the listView
     */
    private void removeFooter() {
        if (mFooterView == null)
            return;

        if (mAbsListView instanceof ListView) {
            ((ListView) mAbsListView).removeFooterView(mFooterView);
        }else if (mAbsListView instanceof StaggeredGridView) {
            ((StaggeredGridView) mAbsListView).removeFooterView(mFooterView);
        }
        mFooterView = null;
    }

    public boolean hasMore() {
        return mHasMore;
    }

    private void setEmptyText(int message) {
        setEmptyText(getContext().getString(message));
    }


    public boolean isLoading() {
        // A request counts as loading while its Deferred is held, and it is released in the load
        // callback.
        return mGetMoreDeferred != null;
    }

    /**
     * Change the message shown when the listView is empty. This can be used to
     * display errors like communication error when receiving an Exception, or
     * help/explanation when the list couldn't be filled, but didn't throw any
     * exceptions.
     *
     * @param message The message shown.
     */
    private void setEmptyText(String message) {
        View view = mAbsListView.getEmptyView();

        TextView textView = null;
        TextView tv = null;
        View progressBar = null;
        // This prefers the empty view set on the list. If there is none, or the message is empty,
        // it looks for a view with android.R.id.empty in the parent.
        if (view != null && !TextUtils.isEmpty(message)) {
            // Use TextView from a layout
            textView = (TextView) view.findViewById(R.id.fa_tv_empty_text);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(message);
            } else if ((textView = (TextView) ((ViewGroup) view).getChildAt(1)) != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(message);
            }

            progressBar = view.findViewById(R.id.list_loading);

        } else {
            // Use standard empty view from the ListView
            View p = (View) mAbsListView.getParent();
            if (p == null) {
                return;
            }

            view = p.findViewById(android.R.id.empty);
            progressBar = p.findViewById(R.id.list_loading);

            if (view != null && !TextUtils.isEmpty(message)) {
                view.findViewById(R.id.fa_tv_empty_text).setVisibility(View.VISIBLE);
                tv = ((TextView) view
                        .findViewById(R.id.fa_tv_empty_text));
                tv.setText(message);
            }

        }

        if (progressBar != null) {
            // The progress bar follows whether a request is held at the moment of this call.
            progressBar.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListItem item = getItem(position);
        if (item == null)
            return false;
        item.onLongClick();

        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListItem item = getItem(position);
        if (item == null)
            return;
        item.onClick(view, position);
    }


}
