/*
 * Shows a paged, pull-to-refresh grid of anecdotes or blog news for one list type, embedded in an
 * activity or shown as a dialog. The static factories write the type, title, tag, ids, related
 * source id, user id and dialog flag into the arguments. onCreate reads them into fields, and
 * onViewCreated binds the views and calls load, which builds the adapter once the highlighted-news
 * deferred completes. The adapter pulls pages through getListDeferred, and appendContent turns
 * each result into rows, keeps mAnecdoteListObject for the detail screen and fetches votes into
 * voteSparseArray, which bus vote events also update. Category changes, search, purchase updates
 * and pull-to-refresh all reload through anecdoteAdapter.refresh.
 */
package com.elrelix.anecdote;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.etsy.android.grid.StaggeredGridView;
import com.google.android.material.snackbar.Snackbar;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener;
import com.elrelix.AnecdoteInterface;
import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.activities.AnecdoteDetailActivity;
import com.elrelix.activities.NewsDetailActivity;
import com.elrelix.activities.ProfileActivity;
import com.elrelix.activities.RootActivity;
import com.elrelix.activities.RootInterface;
import com.elrelix.adapter.AnecdoteAdapter;
import com.elrelix.adapter.items.AnecdoteListItem;
import com.elrelix.adapter.items.FooterView;
import com.elrelix.adapter.items.NewsListItem;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.AnecdoteList;
import com.elrelix.api.model.News;
import com.elrelix.api.model.NewsList;
import com.elrelix.api.model.Paging;
import com.elrelix.api.model.Vote;
import com.elrelix.api.model.VoteList;
import com.elrelix.events.FactVoteEvent;
import com.elrelix.generic.SCMBActivity.AnecdoteListType;
import com.elrelix.generic.SCMBDialogFragment;
import com.elrelix.subscription.SubscriptionManager;
import com.elrelix.utils.UI;
import com.elrelix.views.CustomSwipeRefreshLayout;
import com.elrelix.views.SCMBAlertDialogBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AnecdoteListFragment extends SCMBDialogFragment implements AnecdoteInterface, UpdatedPurchaserInfoListener {

    /**
     * Set in onAttach only when the activity implements RootInterface; otherwise it stays null, so
     * load checks it before use.
     */
    protected RootInterface callback;
    /**
     * The list handed to the detail screen; appendContent replaces it with each page, except for
     * RANDOM, where later pages are appended to it.
     */
    private AnecdoteList mAnecdoteListObject = new AnecdoteList();
    /**
     * When non-empty, getListDeferred runs a search and ignores the list type; reloadAll and
     * closing the search view clear it.
     */
    protected String querySearch = null;
    /**
     * Category filter, -1 unless given by the "tag" argument or onCatChanged; for STARED a value
     * above 0 switches the empty message to filter_empty.
     */
    protected int catId = -1;
    protected AnecdoteAdapter anecdoteAdapter;
    /**
     * True while a highlighted news row sits at adapter position 0, so openAnecdoteDetail shifts
     * tapped positions back by one.
     */
    boolean displayNewsHeader = false;
    /**
     * Labels for the page chooser, rebuilt by setPageCount after each loaded page; null until the
     * first page arrives.
     */
    private CharSequence[] pageList;
    private AnecdoteListType anecdoteListType;
    /**
     * Current user's votes keyed by anecdote id; null until getVotes succeeds or a FactVoteEvent
     * arrives, and rows render without votes while it is null.
     */
    private SparseArray<Vote> voteSparseArray;
    /**
     * Source anecdote for RELATED lists; 0 when the "related" argument is absent.
     */
    private int relatedAnecdoteSourceId;
    /**
     * Grid selection saved in onPause and restored by load after the old page is reloaded; -1
     * means there is nothing to restore.
     */
    private int lastSelectedPosition = -1;
    /**
     * Anecdote ids for IDS lists, requested in one call that ignores paging; null for other types.
     */
    private int[] ids;
    @BindView(R.id.list)
    StaggeredGridView lvAnecdotes;
    @BindView(R.id.refresh_layout)
    CustomSwipeRefreshLayout swlRefresh;
    @BindView(android.R.id.empty)
    View viewEmpty;
    @BindView(R.id.fa_tv_empty_text)
    View viewEmptyText;

    /**
     * Marked nullable; onViewCreated writes to it only when the dialog layout is used.
     */
    @BindView(R.id.fa_tv_title)
    @Nullable
    TextView tvTitle;

    /**
     * Tells the swipe layout whether the grid can still scroll up, so a downward drag scrolls the
     * grid instead of refreshing. It is true when the first visible row is past 0, when the first
     * child's top is above the grid, and also when the grid has no child at all, which blocks the
     * pull gesture on an empty grid.
     */
    private boolean canScrollUp() {
        return lvAnecdotes.getFirstVisiblePosition() > 0 || (lvAnecdotes.getChildAt(0) == null || lvAnecdotes.getChildAt(0).getTop() < 0);
    }

    /**
     * Drops any search, shows the spinner at once, and refreshes the adapter only in the
     * highlighted-news callback, so the NEW header reads the latest SCMBApp.sHighlighted. The
     * deferred is kept in activityEvents.
     */
    private void reloadAll() {
        querySearch = null;
        swlRefresh.setRefreshing(true);
        activityEvents.add(SCMBApp.getHighlighted().addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object result) {
                anecdoteAdapter.refresh();
                return result;
            }
        }));
    }

    /**
     * Runs each time the search icon is clicked. Non-subscribers get the view collapsed straight
     * back; subscribers get submit and close listeners attached.
     */
    private void openSearch(final SearchView searchView, View view) {
        SubscriptionManager.control(getContext(), new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void isNotSubscribed() {
                searchView.setIconified(true);
            }

            // Returns false so SearchView still runs its default close behaviour after the list is
            // reset to the unfiltered content.
            private boolean resetSearch() {
                if (anecdoteAdapter != null) {
                    querySearch = null;
                    anecdoteAdapter.refresh();
                }
                return false;

            }

            @Override
            public void isSubscribed() {

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Empty submissions do nothing. Returning true marks every submission
                        // handled, so SearchView launches no search intent of its own.
                        if (!TextUtils.isEmpty(query)) {
                            if (anecdoteAdapter != null) {
                                querySearch = query;
                                anecdoteAdapter.refresh();
                                UI.hideKeyboard(getActivity(), searchView.getWindowToken());
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // Typing does not filter; only a submitted query starts a search.
                        return false;
                    }
                });
                searchView.setOnCloseListener(() -> resetSearch());
            }
        });

    }

    @Override
    public void onTopChange(int top) {
    }

    /**
     * Builds a query string such as "ids[]=12&ids[]=57" for anecdotes 12 and 57 and makes no
     * request for an empty list. On success voteSparseArray is rebuilt from the response alone,
     * each matching anecdote gets its myVote, and the grid is redrawn so render applies the votes.
     */
    private void getVotes(final List<Anecdote> anecdotes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0, l = anecdotes.size(); i < l; i++) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append("ids[]=");
            builder.append(anecdotes.get(i).id);
        }
        if (builder.length() == 0) {
            return;
        }
        activityEvents.add(getProxy().getAnecdoteVotes(builder.toString()).addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                final VoteList votes = (VoteList) result;
                voteSparseArray = new SparseArray<>();
                for (Vote vote : votes.list) {
                    voteSparseArray.put(vote.id, vote);
                }
                for (Anecdote anecdote : anecdotes) {
                    Vote vote = voteSparseArray.get(anecdote.id);
                    if (vote != null) {
                        anecdote.myVote = vote.value;
                    }
                }
                anecdoteAdapter.notifyDataSetChanged();
                return super.onSuccess(result);
            }
        }));
    }

    /**
     * Wires the swipe callbacks, asks the activity to load tags and, for NEW lists, to show the
     * rate popup. The adapter is built only inside the highlighted-news callback, because
     * appendContent reads SCMBApp.sHighlighted to decide on the news header.
     */
    private void load() {
        swlRefresh.setOnChildScrollUpListener(() -> canScrollUp());
        swlRefresh.setOnRefreshListener(() -> reloadAll());
        if (callback != null) {
            callback.loadTags(anecdoteListType);
            if (anecdoteListType == AnecdoteListType.NEW) {
                callback.showRatePopup();
            }
        }
        activityEvents.add(SCMBApp.getHighlighted().addCallback(new DeferredBoth() {

            @Override
            public Object onBoth(Object result) {
                if (anecdoteAdapter != null) {
                    // The adapter is bound to the destroyed view's grid: a new one on this view's
                    // grid loads the page the old one showed.
                    int page = anecdoteAdapter.getPage();
                    setListAdapter();
                    // After the old page is back, the saved selection is reapplied; an unsaved
                    // selection stays at -1 and is skipped.
                    anecdoteAdapter.setPage(page).addCallback(new DeferredBoth() {
                        @Override
                        public Object onBoth(Object result) {
                            if (lastSelectedPosition != -1) {
                                lvAnecdotes.setSelection(lastSelectedPosition);
                            }
                            return result;
                        }
                    });
                } else {
                    setListAdapter();
                }
                return result;
            }
        }));
    }

    /**
     * Uses tag -1, the same "no category" value that onCreate defaults catId to.
     */
    public static AnecdoteListFragment newInstance(AnecdoteListType typeAnecdoteList, int title) {
        return newInstance(typeAnecdoteList, title, -1);
    }

    public static AnecdoteListFragment newInstance(AnecdoteListType typeAnecdoteList, int title, int tag) {
        AnecdoteListFragment f = new AnecdoteListFragment();

        // Supply the type input as an argument.
        Bundle args = new Bundle();
        // The type is stored as an enum ordinal, and onCreate maps it back through
        // AnecdoteListType.values(), falling back to NEW when it is absent.
        args.putInt("type", typeAnecdoteList.ordinal());
        args.putInt("title", title);
        args.putInt("tag", tag);
        f.setArguments(args);

        return f;
    }

    /**
     * Gives no title, so onViewCreated leaves the current title unchanged.
     */
    public static AnecdoteListFragment newInstanceIds(int[] ids) {
        Bundle args = new Bundle();
        args.putInt("type", AnecdoteListType.IDS.ordinal());
        args.putIntArray("ids", ids);
        AnecdoteListFragment fragment = new AnecdoteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * "related" carries the source anecdote id that getListDeferred passes to the related-list
     * request.
     */
    public static AnecdoteListFragment newInstanceRelated(int id) {
        Bundle args = new Bundle();
        args.putInt("type", AnecdoteListType.RELATED.ordinal());
        args.putInt("title", R.string.menu_related);
        args.putInt("related", id);
        AnecdoteListFragment fragment = new AnecdoteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * "isDialog" picks the dialog layout in onCreateView and routes the title to tvTitle instead
     * of the activity.
     */
    public static AnecdoteListFragment newInstanceRelatedDialog(int id) {
        Bundle args = new Bundle();
        args.putInt("type", AnecdoteListType.RELATED.ordinal());
        args.putInt("title", R.string.menu_related);
        args.putInt("related", id);
        args.putBoolean("isDialog", true);
        AnecdoteListFragment fragment = new AnecdoteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tag becomes catId, and TAGS lists load through the same call as the default case.
     */
    public static AnecdoteListFragment newInstanceTag(int tag) {
        Bundle args = new Bundle();
        args.putInt("type", AnecdoteListType.TAGS.ordinal());
        args.putInt("tag", tag);
        AnecdoteListFragment newFragment = new AnecdoteListFragment();
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * "user" is not copied into a field; getListDeferred reads it from the arguments for each
     * page.
     */
    public static Fragment newInstanceUser(int id) {
        Bundle args = new Bundle();
        args.putInt("type", AnecdoteListType.USER.ordinal());
        args.putInt("user", id);
        AnecdoteListFragment fragment = new AnecdoteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adapter positions count the news header, so with the header shown a tap on position 1 opens
     * index 0 of mAnecdoteListObject. On Lollipop and later the detail activity starts with a
     * scene transition.
     */
    private void openAnecdoteDetail(int clickedPosition) {
        if (displayNewsHeader) {
            clickedPosition = clickedPosition - 1;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getActivity().startActivity(
                    AnecdoteDetailActivity.createIntent(getActivity(), mAnecdoteListObject, clickedPosition, anecdoteListType),
                    ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        } else {
            startActivity(AnecdoteDetailActivity.createIntent(getActivity(), mAnecdoteListObject, clickedPosition, anecdoteListType));
        }
    }

    /**
     * Starred lists get their own empty message; all other types use list_empty.
     */
    private void setListAdapter() {
        anecdoteAdapter = new AnecdoteAdapter(getActivity(), lvAnecdotes, anecdoteListType == AnecdoteListType.STARED ? R.string.favorite_empty : R.string.list_empty, anecdoteListType) {

            @Override
            protected Deferred getMore(int page) {
                setLoading(true);
                return getListDeferred(page + 1);
            }

            @Override
            protected void appendContent(Object contentObj, int beforeSize) {
                // A failed load adds no rows; the adapter shows the error.
                if (contentObj instanceof Exception) {
                    setLoading(false);
                    return;
                }
                // The header flag is cleared on every append and set again only when this append
                // adds the header row.
                displayNewsHeader = false;
                // Non-autopaging lists show one page at a time, so each page replaces the rows;
                // RANDOM and USER keep earlier rows.
                if (!isAutoPaging()) {
                    anecdoteAdapter.clear();
                }

                final Paging paging;
                // Blog rows carry their index within this page, and a tap opens the news detail
                // for the whole page at that position.
                if (anecdoteListType == AnecdoteListType.BLOG) {
                    final NewsList newList = (NewsList) contentObj;
                    paging = newList.paging;
                    for (int i = 0, j = newList.list.size(); i < j; i++) {
                        this.add(new NewsListItem(newList.list.get(i), i) {
                            @Override
                            public void onClick(android.view.View view, int position) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    getActivity().startActivity(
                                            NewsDetailActivity.createIntent(getActivity(), newList, position, anecdoteListType),
                                            ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                                } else {
                                    startActivity(NewsDetailActivity.createIntent(getActivity(), newList, position, anecdoteListType));
                                }
                            }
                        });
                    }
                } else {
                    // The highlighted news row is added only on the first fill (beforeSize 0) of a
                    // NEW list.
                    if (beforeSize == 0 && anecdoteListType == AnecdoteListType.NEW && SCMBApp.sHighlighted != null) {

                        final News news = SCMBApp.sHighlighted;
                        displayNewsHeader = news != null;
                        if (news != null) {
                            this.add(new NewsListItem(news) {
                                @Override
                                public void onClick(android.view.View view, int position) {
                                    super.onClick(view, position);
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        getActivity().startActivity(
                                                NewsDetailActivity.createIntent(getActivity(), news, 0, AnecdoteListType.BLOG),
                                                ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                                    } else {
                                        startActivity(NewsDetailActivity.createIntent(getActivity(), news, 0, AnecdoteListType.BLOG));
                                    }
                                }
                            });
                        }
                    }

                    // A RANDOM list that already has rows grows the held list, and only the new
                    // tail is turned into rows: with 20 held and 20 arriving, beforeSize becomes
                    // 20, the list reaches 40, and rows 20 to 39 are added. Other cases replace
                    // the list and start from 0.
                    if (anecdoteListType == AnecdoteListType.RANDOM && beforeSize != 0) {
                        beforeSize = mAnecdoteListObject.anecdotes.size();
                        mAnecdoteListObject.anecdotes.addAll(((AnecdoteList) contentObj).anecdotes);
                    } else {
                        mAnecdoteListObject = (AnecdoteList) contentObj;
                        beforeSize = 0;
                    }
                    // The paging is also stored on the held list, so it travels with the list to
                    // the detail screen.
                    paging = ((AnecdoteList) contentObj).paging;
                    mAnecdoteListObject.paging = paging;
                    if (!TextUtils.isEmpty(querySearch)) {
                        // The result count is passed twice, once to pick the plural form and once
                        // as the format argument.
                        Snackbar.make(lvAnecdotes, getResources().getQuantityString(R.plurals.search_result, paging.totalItemCount, paging.totalItemCount), Snackbar.LENGTH_LONG).show();
                    }
                    for (int i = beforeSize, j = mAnecdoteListObject.anecdotes.size(); i < j; i++) {
                        // Each row's index is its index in mAnecdoteListObject, which
                        // openAnecdoteDetail later uses.
                        this.add(new AnecdoteListItem(getActivity(), mAnecdoteListObject.anecdotes.get(i), i) {

                            @Override
                            public View render(View convertView, Context context) {
                                // The cached vote is applied on every render, so votes that arrive
                                // after the row was built still show once the grid is redrawn.
                                final View view = super.render(convertView, context);
                                if (voteSparseArray == null) {
                                    return view;
                                }
                                final Vote vote = voteSparseArray.get(anecdote.id);
                                if (vote != null) {
                                    setVote(vote);
                                }
                                return view;
                            }

                            @Override
                            public void onClick(android.view.View view, int position) {
                                // A tap on the footer view opens nothing.
                                if (!(view instanceof FooterView)) {
                                    openAnecdoteDetail(position);
                                }
                            }

                            @Override
                            protected void openProfile(int userId) {
                                // The profile opens only when the anecdote has a user object,
                                // whose username goes along.
                                if (anecdote.user != null) {
                                    startActivity(ProfileActivity.createIntent(getActivity(), userId, anecdote.user.getUsername()));
                                }
                            }
                        });
                    }
                    // Votes are requested for the whole held list, so RANDOM lists ask again for
                    // rows that are already shown.
                    getVotes(mAnecdoteListObject.anecdotes);
                }
                // Rebuilds the chooser labels from the server's page count; this runs for blog
                // pages too.
                setPageCount(paging.totalPageCount);
                setLoading(false);
            }

            @Override
            public int getEmptyMessage() {
                // Stops the spinner whenever the empty message is requested, so an empty result
                // does not leave it spinning.
                setLoading(false);
                if (anecdoteListType == AnecdoteListType.STARED && catId > 0) {
                    return R.string.filter_empty;
                }
                return super.getEmptyMessage();
            }

            @Override
            public Deferred setPage(final int page) {
                final int oldPage = getPage();
                return super.setPage(page).addCallback(new DeferredCallback() {
                    @Override
                    public Object onSuccess(Object result) throws Exception {
                        if (oldPage == page) {
                            return super.onSuccess(result);
                        }
                        android.widget.Toast.makeText(getActivity(), getString(R.string.page, page + 1), android.widget.Toast.LENGTH_SHORT).show();
                        return super.onSuccess(result);
                    }
                });
            }

            @Override
            public void openPageChooser() {
                final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.menu_row_item, android.R.id.text1, pageList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final View view = super.getView(position, convertView, parent);
                        ((TextView) view).setText(getItem(position));
                        return view;
                    }
                };
                new SCMBAlertDialogBuilder(getActivity(), R.color.dialog_divider).setTitle(R.string.dialog_page_chooser).setAdapter(adapter, (dialog, which) -> onPageSelected(dialog, which)).create().show();
            }

            private void onPageSelected(DialogInterface dialog, int which) {
                setPage(which);
            }

            // Autopaging lists load more rows as the user scrolls instead of switching pages.
            @Override
            public boolean isAutoPaging() {
                return anecdoteListType == AnecdoteListType.RANDOM || anecdoteListType == AnecdoteListType.USER;
            }

            @Override
            public int getAutoPagingPosition() {
                return (int) (SCMBApp.config.anecdotes.count * SCMBApp.config.anecdotes.populationLoading);
            }

            @Override
            protected void setHasMore(Object contentObj) {
                if (anecdoteListType == AnecdoteListType.RANDOM) {
                    mHasMore = true;
                } else {
                    super.setHasMore(contentObj);
                }
            }
        };
        // The grid shows viewEmpty when the adapter has no rows.
        lvAnecdotes.setEmptyView(viewEmpty);
        lvAnecdotes.setAdapter(anecdoteAdapter);

    }

    /**
     * Drives the refresh spinner; while a search loads, the empty text is hidden so an earlier
     * empty message does not show during the search.
     */
    private void setLoading(boolean status) {
        swlRefresh.setRefreshing(status);
        if (status && !TextUtils.isEmpty(querySearch)) {
            viewEmptyText.setVisibility(View.GONE);
        }
    }

    /**
     * A search takes precedence over every list type and sends no page size. RELATED ignores
     * catId, IDS ignores the page, and USER reads its id from the arguments each time. Each
     * deferred is added to activityEvents, and that call's return value is what the method
     * returns.
     */
    protected Deferred getListDeferred(int page) {
        if (!TextUtils.isEmpty(querySearch)) {
            return activityEvents.add(getProxy().getAnecdotes(page, catId, querySearch));
        }
        switch (anecdoteListType) {
            case COMMENT_ANSWERED:
                return activityEvents.add(getProxy().getCommentAnecdoteAnswered(page, SCMBApp.config.anecdotes.count, catId));
            case COMMENT_FOLLOWED:
                return activityEvents.add(getProxy().getCommentAnecdoteFollowed(page, SCMBApp.config.anecdotes.count, catId));
            case STARED:
                return activityEvents.add(getProxy().getFavoritesAnecdotes(page, SCMBApp.config.anecdotes.count, catId));
            case UNREAD:
                return activityEvents.add(getProxy().getUnreadedAnecdote(page, SCMBApp.config.anecdotes.count, catId));
            case RANDOM:
                return activityEvents.add(getProxy().getRandom(page, SCMBApp.config.anecdotes.count, catId));
            case RELATED:
                return activityEvents.add(getProxy().getRelatedAnecdoteList(relatedAnecdoteSourceId, page, SCMBApp.config.anecdotes.count));
            case BLOG:
                return activityEvents.add(getProxy().getNews(page, catId, -1, false));
            case TAGS:
                return activityEvents.add(getProxy().getAnecdotes(page, catId, null));
            case USER:
                return activityEvents.add(getProxy().getSubmitedFacts(getArguments().getInt("user"), page, SCMBApp.config.anecdotes.count));
            case IDS:
                return activityEvents.add(getProxy().getAnecdoteList(ids));
            default:
                return activityEvents.add(getProxy().getAnecdotes(page, catId, null));

        }
    }

    /**
     * Registration here is undone in onDetach: the bus subscription and the RootActivity listener
     * entry.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RootInterface) {
            callback = (RootInterface) activity;
        }
        if (activity instanceof RootActivity) {
            ((RootActivity) activity).mListeners.add(this);
        }
        SCMBApp.getBus().register(this);
    }

    /**
     * Clears the held anecdotes and reloads with the new category; before the adapter exists, only
     * catId is stored, and the first load uses it.
     */
    @Override
    public void onCatChanged(int catId) {
        this.catId = catId;
        mAnecdoteListObject.anecdotes.clear();
        if (anecdoteAdapter != null) {
            anecdoteAdapter.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A missing type argument falls back to NEW.
        anecdoteListType = AnecdoteListType.values()[getArguments().getInt("type", AnecdoteListType.NEW.ordinal())];
        relatedAnecdoteSourceId = getArguments().getInt("related");
        ids = getArguments().getIntArray("ids");
        catId = getArguments().getInt("tag", -1);
    }

    /**
     * Search is hidden for USER and BLOG lists, and no listener is attached for them.
     */
    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fact_list, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_menu_search);
        searchMenuItem.setVisible(anecdoteListType != AnecdoteListType.USER && anecdoteListType != AnecdoteListType.BLOG);
        if (!searchMenuItem.isVisible()) {
            return;
        }
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The subscription check runs on each click, so a change of subscription takes effect the
        // next time the search icon is opened.
        searchView.setOnSearchClickListener((view) -> openSearch(searchView, view));
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        // Only the dialog variant uses the dialog layout; missing arguments give the normal
        // layout.
        return inflater.inflate(getArguments() != null && getArguments().getBoolean("isDialog") ? R.layout.fragment_dialog_list_anecdote : R.layout.fragment_list_anecdote, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SCMBApp.getBus().unregister(this);
        // Removes the purchase listener set in onViewCreated by setting it to null.
        Purchases.getSharedInstance().setUpdatedPurchaserInfoListener(null);
        if (getActivity() instanceof RootActivity) {
            ((RootActivity) getActivity()).mListeners.remove(this);
        }
    }

    /**
     * Records a vote made elsewhere for an anecdote, adding an entry or updating the existing one,
     * then redraws the grid so render shows it. Creates the array when no vote fetch has finished
     * yet.
     */
    public void onEventMainThread(FactVoteEvent voteEvent) {
        if (voteSparseArray == null) {
            voteSparseArray = new SparseArray<>();
        }
        Vote vote = voteSparseArray.get(voteEvent.anecdote.id);
        if (vote == null) {
            vote = new Vote();
            vote.id = voteEvent.anecdote.id;
            vote.value = voteEvent.vote;
            voteSparseArray.append(vote.id, vote);
        } else {
            vote.value = voteEvent.vote;
        }
        if (anecdoteAdapter != null) {
            anecdoteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // Saves the selection before pausing so load can restore it after the view is rebuilt.
        lastSelectedPosition = lvAnecdotes.getSelectedItemPosition();
        super.onPause();
    }

    /**
     * Reloads the list when purchase info changes, unless a refresh is already running, which
     * avoids a second load on top of it.
     */
    @Override
    public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
        if (anecdoteAdapter != null) {
            if (!swlRefresh.isRefreshing()) {
                anecdoteAdapter.refresh();
            }
        }
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // Registered after the views are bound so that onReceived can use swlRefresh.
        Purchases.getSharedInstance().setUpdatedPurchaserInfoListener(this);
        // Title 0 means none was given (IDS, TAGS and USER factories), and the current title is
        // left as is.
        final int title = getArguments().getInt("title", 0);
        if (title != 0) {
            if (getArguments().getBoolean("isDialog")) {
                tvTitle.setText(title);
            } else {
                getActivity().setTitle(title);
            }
        }
        load();
    }

    /**
     * Builds one label per page, e.g. a count of 3 gives "Page 1", "Page 2" and "Page 3"; a count
     * of 0 gives an empty chooser.
     */
    public void setPageCount(int pageCount) {
        pageList = new CharSequence[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageList[i] = String.format("Page %d", i + 1);
        }
    }
}
