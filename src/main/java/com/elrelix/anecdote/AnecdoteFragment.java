/*
 * Shows one anecdote or one news item: a collapsing header with title, subtitle and an optional
 * media thumbnail, above a list whose first row is the item's detail, followed by best comments
 * and then all comments, loaded page by page. The item arrives in the arguments bundle and is read
 * in onCreate. onViewCreated fills the header and schedules entrance animations, and
 * onActivityCreated builds the ListManager. That manager's getMore and appendContent drive the
 * two-phase paging through shared fields that refreshAll resets. Posting goes through a dialog or
 * an activity; both return through onActivityResult. Most actions on premium anecdotes first pass
 * a SubscriptionManager check.
 */
package com.elrelix.anecdote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.activities.CommentActivity;
import com.elrelix.activities.CommentFragment;
import com.elrelix.activities.ImageActivity;
import com.elrelix.activities.ProfileActivity;
import com.elrelix.activities.ReportActivity;
import com.elrelix.adapter.ListManager;
import com.elrelix.adapter.items.AnecdoteDetailItem;
import com.elrelix.adapter.items.CommentListItem;
import com.elrelix.adapter.items.CommentSection;
import com.elrelix.adapter.items.ListSimpleView;
import com.elrelix.adapter.items.NewsDetailItem;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.api.model.CommentList;
import com.elrelix.api.model.News;
import com.elrelix.api.model.Source;
import com.elrelix.api.model.Vote;
import com.elrelix.api.model.VoteList;
import com.elrelix.api.model.parser.ObjectParser;
import com.elrelix.api.ws.APIException;
import com.elrelix.api.ws.ErrorCode;
import com.elrelix.api.ws.WSResponse;
import com.elrelix.generic.GenericListFragment;
import com.elrelix.generic.NeedLoginDialog;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.subscription.SubscriptionManager;
import com.elrelix.utils.Convertor;
import com.elrelix.utils.UI;
import com.elrelix.views.CommentView;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the callback target for comment rows, the comment dialog and the detail row, and as the
 * list's scroll listener, so all of those events come back into this one fragment.
 */
public class AnecdoteFragment extends GenericListFragment implements CommentListItem.Callback, CommentFragment.Callback, AnecdoteDetailItem.Callback, AbsListView.OnScrollListener {

    /**
     * Argument keys: each factory sets exactly one of them, and onCreate picks anecdote or news
     * mode by whether the anecdote key is present.
     */
    private static final String PARAMETER_ANECDOTE = "PARAMETER_ANECDOTE";
    private static final String PARAMETER_NEWS = "PARAMETER_NEWS";

    /**
     * These views are bound by ButterKnife in onViewCreated and stay unset until then.
     */
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout srlRefresh;
    @BindView(R.id.fa_coordinatorLayout)
    CoordinatorLayout coordinatorLayout;
    @BindView(R.id.fa_fl_fake_toolbar)
    View viewFakeToolbar;
    @BindView(R.id.fa_ll_titles)
    ViewGroup viewGroupTitles;
    @BindView(R.id.fa_tv_title)
    TextView tvTitle;
    @BindView(R.id.fa_tv_sub_title)
    TextView tvSubTitle;
    @BindView(R.id.fa_iv_media)
    ImageView ivMedia;
    @BindView(R.id.fab_comment)
    FloatingActionButton fabComment;
    @BindView(R.id.fab_star)
    ImageButton fabStar;

    /**
     * The logged-in user's votes, keyed by comment id. It is null until the first vote response
     * and again after refreshAll; rows drawn while it is null show no vote state.
     */
    private SparseArray<Vote> voteSparseArray;

    /**
     * Appends the comment to the end of the list. isBest is passed on as showVoteButton, and
     * position only sets the parity of the row's background colour.
     */
    public void addComment(AnecdoteComment comment, boolean isBest, int position) {
        addComment(comment, isBest, false, position);
    }

    /**
     * Exactly one of anecdote and news is set, as chosen by isAnecdote. Most methods branch on it
     * to read the id, commentCount, permalink or isCommentable from the right object.
     */
    private boolean isAnecdote;
    private Anecdote anecdote;
    private News news;

    /**
     * Read from the prefs_comments_new_first preference in onCreate and sent with every comment
     * request.
     */
    private boolean newCommentFirst;
    /**
     * The comment posted most recently from this screen. While it is non-null, list index 1 holds
     * its section header and index 2 holds its row.
     */
    private AnecdoteComment newComment = null;
    private ListManager listManager;
    /**
     * Size of the best-comments batch last received, or 0 after a regular page;
     * autoPagingAtPosition adds it to the trigger position.
     */
    private int bestCount = 0;
    /**
     * Last requested page of the regular comment list; 0 means none has been requested yet.
     */
    private int realCommentPage = 0;
    /**
     * Becomes true after the first response if the item has comments; from then on getMore
     * requests regular pages.
     */
    private boolean isBestLoaded = false;
    /**
     * Set on the first response that arrives after isBestLoaded; a no-content reply adds the empty
     * view only once this is true.
     */
    private boolean isCommentLoaded = false;
    /**
     * Whether the detail row has been placed at the top of the list.
     */
    private boolean isFactAdded = false;
    /**
     * True while the header is at least half expanded and the star button is showing; onScroll
     * uses it to start the button animations only when the state crosses over.
     */
    private boolean isFabVisible = true;
    /**
     * Captured once in onCreate from the item's own flag.
     */
    private boolean isCommentable;

    /**
     * Runs the delayed entrance animations on the main thread; onPause removes both runnables so
     * neither fires while the fragment is paused.
     */
    private Handler handler = new Handler();
    private Runnable fabStarRunnable = new Runnable() {
        @Override
        public void run() {
            zoomFab(fabStar);
        }
    };
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            displayDetail();
        }
    };

    /**
     * Receives the VoteList that getVotes requested for one batch of comments.
     */
    private DeferredCallback mGetCommentVoteCallback = new DeferredCallback() {
        @Override
        public Object onSuccess(Object obj) throws Exception {
            VoteList voteList = (VoteList) obj;
            // Each response adds the votes of its batch to the map (refreshAll empties it), so a
            // later batch does not drop the votes of rows not drawn yet. The list is then redrawn
            // so rows pick them up.
            if (voteSparseArray == null)
                voteSparseArray = new SparseArray<>();
            for (Vote vote : voteList.list)
                voteSparseArray.put(vote.id, vote);
            listManager.notifyDataSetChanged();
            return super.onSuccess(obj);
        }
    };

    /**
     * Runs on success and on failure. Only a WSResponse with HTTP 200 marks the anecdote as
     * followed; any other result clears the flag. Invalidating the menu reruns
     * onCreateOptionsMenu, which sets the subscribe item's title from this flag.
     */
    private DeferredBoth mIsSubscribedCallback = new DeferredBoth() {
        @Override
        public Object onBoth(Object result) {
            anecdote.isFollowed = ((result instanceof WSResponse) && (((WSResponse) result).code == HttpURLConnection.HTTP_OK));
            getActivity().invalidateOptionsMenu();
            return result;
        }
    };

    /**
     * Same rule as the follow check: HTTP 200 means favorite and anything else means not. The menu
     * rebuild then redraws the star button's icon.
     */
    private DeferredBoth mIsFavoriteCallback = new DeferredBoth() {
        @Override
        public Object onBoth(Object result) {
            anecdote.isFavorite = ((result instanceof WSResponse) && (((WSResponse) result).code == HttpURLConnection.HTTP_OK));
            getActivity().invalidateOptionsMenu();
            return result;
        }
    };

    /**
     * Puts the item in the arguments bundle so it is restored with the fragment after recreation.
     */
    public static AnecdoteFragment newInstance(Anecdote anecdote) {
        Bundle args = new Bundle();
        args.putSerializable(PARAMETER_ANECDOTE, anecdote);
        AnecdoteFragment frag = new AnecdoteFragment();
        frag.setArguments(args);
        return frag;
    }

    public static AnecdoteFragment newInstance(News news) {
        Bundle args = new Bundle();
        args.putSerializable(PARAMETER_NEWS, news);
        AnecdoteFragment frag = new AnecdoteFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Opens the reply form for the tapped comment, attached to the current item's id; guests get
     * the login dialog instead.
     */
    @Override
    public void answer(int anecdoteCommentId, AnecdoteComment anecdoteComment) {
        if (getProxy().getLoguedUser() != null)
            showCommentInterface(false, isAnecdote ? anecdote.id : news.id, isAnecdote, anecdoteComment);
        else
            NeedLoginDialog.showForReason(getActivity(), NeedLoginDialog.ANSWER);
    }

    /**
     * Called by the tablet comment dialog. Passing request code 1 into onActivityResult makes both
     * posting paths insert the new comment the same way.
     */
    public void commentSent(Intent intent) {
        onActivityResult(1, Activity.RESULT_OK, intent);
    }

    /**
     * Reveals the list with a 400 ms fade combined with the up_from_bottom slide. The fade's start
     * callback makes the refresh layout visible at the moment the animation begins.
     */
    private void displayDetail() {
        AlphaAnimation fadeImage = new AlphaAnimation(0.0f, 1.0f);
        fadeImage.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                srlRefresh.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        fadeImage.setDuration(400);
        Animation animation = AnimationUtils.loadAnimation(SCMBApp.context(), R
                .anim.up_from_bottom);
        // Passing false lets each animation in the set keep its own interpolator.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(fadeImage);
        set.addAnimation(animation);
        srlRefresh.setAnimation(set);
    }

    /**
     * Passes the list position as objectId; showCommentInterface hands it to
     * CommentFragment.newInstanceEdit or to CommentActivity.createIntentEdit.
     */
    @Override
    public void edit(int position, AnecdoteComment comment) {
        showCommentInterface(true, position, isAnecdote, comment);
    }

    private void displayDetailAfterDelay(int delay) {
        handler.postDelayed(detailRunnable, delay);
    }

    /**
     * Full header height: toolbar_3 alone, or toolbar_2 plus toolbar_3 when an anecdote has an
     * image or a video. It also sets the list's top padding and the clamp ceiling in onScroll.
     */
    private float getMaxToolbarHeight() {
        return (isAnecdote && (anecdote.hasImage() || anecdote.hasVideo())) ? (getResources().getDimension(R.dimen.toolbar_2) + getResources().getDimension(R.dimen.toolbar_3)) : getResources().getDimension(R.dimen.toolbar_3);
    }

    private void setLoading(boolean showLoading) {
        if (!showLoading) {
            srlRefresh.setRefreshing(false);
        } else {
            srlRefresh.setRefreshing(true);
        }
    }

    /**
     * With no media the image view is hidden and the header keeps its default size. Otherwise the
     * title block is set to toolbar_2 in height and the thumbnail is loaded into the view.
     */
    private void setMedia() {
        if (!anecdote.hasMedia()) {
            this.ivMedia.setVisibility(View.GONE);
            return;
        }

        viewGroupTitles.getLayoutParams().height = (int) getResources().getDimension(R.dimen.toolbar_2);

        this.ivMedia.setVisibility(View.VISIBLE);
        // An image is used ahead of a video when both exist.
        Source source = anecdote.hasImage() ? anecdote.anecdoteImage() : anecdote.anecdoteVideo();

        // The target width is the screen width minus four small margins, and the height keeps the
        // thumbnail's aspect ratio. For example, a 1080 px screen with 16 px margins gives 1016
        // px, so an 800×600 thumbnail is drawn at 1016×762.
        float width = (float) UI.getScreenWidth(getActivity()) - (getResources().getDimensionPixelSize(R.dimen.smallMargin) * 4);

        Picasso.with(getActivity())
                .load(source.thumbnail.uri)
                .resize((int) width, (int) ((width * source.thumbnail.height) / source.thumbnail.width))
                .centerInside()
                .into(this.ivMedia);
        this.ivMedia.setOnClickListener(view -> openSource(source, view));
    }

    /**
     * Casts the host to SCMBActivity and changes nothing when that activity has no toolbar.
     */
    private void setTitleColor(int color) {
        Toolbar toolbar = ((SCMBActivity) getActivity()).getToolbar();
        if (toolbar != null) {
            toolbar.setTitleTextColor(color);
        }
    }

    /**
     * On tablets in landscape the form is a CommentFragment dialog whose callback is this
     * fragment. Elsewhere CommentActivity is started with request code 1, which onActivityResult
     * checks. Its edit, reply or new mode follows isEdit and whether a comment is given.
     */
    private void showCommentInterface(boolean isEdit, int objectId, boolean isAnecdote, AnecdoteComment anecdoteComment) {
        // On tablets in landscape mode, show the comment form as a dialog over the details
        // Otherwise, open a new activity
        if (UI.isTabletLandscape(getActivity())) {
            // Any earlier dialog tagged "comment" is removed in the same transaction, which also
            // goes on the back stack, so only one form shows at a time and Back closes it.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("comment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            CommentFragment newFragment;
            if (isEdit) {
                newFragment = CommentFragment.newInstanceEdit(objectId, isAnecdote, anecdoteComment);
            } else {
                if (anecdoteComment != null) {
                    newFragment = CommentFragment.newInstance(objectId, isAnecdote, anecdoteComment);
                } else {
                    newFragment = CommentFragment.newInstance(objectId, isAnecdote);
                }
            }
            newFragment.setCallback(this);
            newFragment.show(ft, "comment");
        } else {
            // On this path the reply and new-comment cases use the current item's id rather than
            // objectId; only the edit case passes objectId on.
            if (isEdit) {
                startActivityForResult(CommentActivity.createIntentEdit(getActivity(), objectId, this.isAnecdote, anecdoteComment), 1);
            } else if (anecdoteComment == null) {
                startActivityForResult(CommentActivity.createIntent(getActivity(), this.isAnecdote ? anecdote.id : news.id, this.isAnecdote), 1);
            } else {
                startActivityForResult(CommentActivity.createIntent(getActivity(), this.isAnecdote ? anecdote.id : news.id, this.isAnecdote, anecdoteComment), 1);
            }
        }

    }

    /**
     * Grows the button from nothing to full size around its centre over 200 ms, with an overshoot.
     * fillAfter keeps the final scale. At the start the button is made fully opaque and raised to
     * 8 dp so its shadow shows.
     */
    private void zoomFab(ImageButton fab) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                ViewCompat.setAlpha(fab, 1.0f);
                ViewCompat.setElevation(fab, UI.px(getContext(), 8f));
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        scaleAnimation.setInterpolator(new OvershootInterpolator());
        fab.startAnimation(scaleAnimation);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The manager is built here because it wraps the list view, and getMore and appendContent
        // below read and write this fragment's paging fields.
        this.listManager = new ListManager(getListView(), -1) {
            @Override
            protected void appendContent(Object obj, int unused) {
                setLoading(false);
                // A regular page that failed is asked for again by the next getMore.
                if (obj instanceof Exception && isBestLoaded) {
                    realCommentPage--;
                }

                // The detail row goes in first, once per load, and again whenever the data is
                // empty.
                if ((!isFactAdded) || data.isEmpty()) {
                    isFactAdded = true;

                    //
                    // Anecdote or News
                    //
                    AnecdoteDetailItem anecdoteDetailItem = getAnecdoteDetailItem();
                    anecdoteDetailItem.setCallback(AnecdoteFragment.this);

                    data.add(!isAnecdote ? new NewsDetailItem(news) : anecdoteDetailItem);

                    // A comment posted before this load is put back under its own section at index
                    // 1, so it stays near the top after a refresh.
                    if (newComment != null) {
                        data.add(new CommentSection(R.string.section_new_comment, 0), 1);
                        addComment(newComment, false, false, 0);
                    }

                    // For a premium anecdote, a non-subscriber gets no empty view. Otherwise the
                    // empty view appears when comments are allowed and the count is zero.
                    SubscriptionManager.isSubscribed(new SubscriptionManager.SubscriptionCallback() {
                        @Override
                        public void isNotSubscribed() {
                            if (!(isAnecdote && anecdote.isPremium)) {
                                proceed();
                            }
                        }

                        @Override
                        public void isSubscribed() {
                            proceed();
                        }

                        void proceed() {
                            if (isCommentable && (isAnecdote ? anecdote.commentCount : news.commentCount) == 0) {
                                addEmptyView();
                            }
                        }
                    });


                }

                if (isBestLoaded) {
                    if (!isCommentLoaded) {
                        isCommentLoaded = true;
                    }
                }

                // Comment rows are added only for subscribers, or for any reader when the item is
                // not a premium anecdote.
                SubscriptionManager.isSubscribed(new SubscriptionManager.SubscriptionCallback() {
                    @Override
                    public void isNotSubscribed() {
                        if (!(isAnecdote && anecdote.isPremium)) {
                            proceed();
                        }
                    }

                    @Override
                    public void isSubscribed() {
                        proceed();
                    }

                    void proceed() {
                        // Both the flag captured in onCreate and the item's current flag must
                        // allow comments; otherwise a CommentList falls through to the WSResponse
                        // check below and is ignored.
                        if (isCommentable && (isAnecdote ? anecdote.isCommentable : news.isCommentable)) {

                            if (obj instanceof CommentList) {

                                CommentList commentList = (CommentList) obj;

                                List<AnecdoteComment> comments = commentList.comments;

                                // Only the best batch sets bestCount. A regular page sets it back
                                // to 0, which moves the auto-paging trigger position earlier.
                                if (!isBestLoaded && comments != null) {
                                    bestCount = comments.size();
                                } else {
                                    bestCount = 0;
                                }

                                if (comments != null && comments.size() > 0) {
                                    int l = comments.size();

                                    // The section header is added only with page 1. The best
                                    // header shows the batch size, and the regular header shows
                                    // the item's total commentCount.
                                    if (commentList.paging.currentPage == 1) {
                                        data.add(new CommentSection(!isBestLoaded ? R.string.section_best_comments : R.string.section_all_comments, !isBestLoaded ? comments.size() : (isAnecdote ? anecdote.commentCount : news.commentCount)));
                                    }

                                    // i starts again at 0 in each batch, so the alternating row
                                    // colours restart with each page.
                                    for (int i = 0; i < l; i++) {
                                        addComment(comments.get(i), !isBestLoaded, i);
                                    }

                                    // Votes are fetched only for anecdote comments, and only when
                                    // a user is logged in.
                                    if (isAnecdote && getProxy().getLoguedUser() != null) {
                                        getVotes(comments);
                                    }
                                }
                                return;
                            }
                        }

                        if (obj instanceof WSResponse) {
                            WSResponse response = (WSResponse) obj;

                            // A no-content reply adds the empty view only once comments have been
                            // requested and the data is empty.
                            if (response.code == ErrorCode.NO_CONTENT) {
                                if (isCommentLoaded && data.isEmpty()) {
                                    addEmptyView();
                                }
                            }
                        }
                    }
                });

                // After the first response, when the item has comments, paging switches to the
                // regular list and triggerGetMore asks for its page 1 straight away instead of
                // waiting for a scroll.
                if (!isBestLoaded) {
                    if (isCommentable && (isAnecdote ? anecdote.commentCount : news.commentCount) > 0) {
                        isBestLoaded = true;
                        triggerGetMore();
                    }
                }

            }

            private AnecdoteDetailItem getAnecdoteDetailItem() {
                return new AnecdoteDetailItem(anecdote) {

                    @Override
                    protected void openProfile(int id) {
                        // An anecdote without a user has no profile to open, so the tap does
                        // nothing.
                        if (anecdote.user == null)
                            return;
                        startActivity(ProfileActivity.createIntent(getActivity(), id, anecdote.user.getUsername()));
                    }

                    // Returning false keeps the detail row from reacting to list clicks; its own
                    // callbacks handle its taps.
                    @Override
                    public boolean isEnabled() {
                        return false;
                    }

                    @Override
                    public View render(View v, final Context context) {

                        View view = super.render(v, context);

                        return view;
                    }
                };
            }

            @Override
            protected Deferred getMore(int page) {

                // With a comment count of zero nothing is requested. appendContent then receives
                // null and adds only the detail row and, if allowed, the empty view.
                if ((isAnecdote ? anecdote.commentCount : news.commentCount) == 0) {
                    return Deferred.success(null);
                }

                // The first request fetches page 1 of the best comments. Every later request
                // fetches the regular list, with realCommentPage counting 1, 2, 3 from there
                // (appendContent takes a failed page back).
                // refreshAll resets both so paging starts over with the best comments.
                if (!isBestLoaded) {
                    return events.add(getProxy().getComments(isAnecdote, isAnecdote ? anecdote.id : news.id, 1, true, newCommentFirst));
                } else {
                    realCommentPage++;
                    return events.add(getProxy().getComments(isAnecdote, isAnecdote ? anecdote.id : news.id, realCommentPage, false, newCommentFirst));
                }
            }

            private void onPostFirstComment(View view) {
                onComment();
            }

            @Override
            public boolean clearIfEmpty() {
                return false;
            }

            // Builds the "no comments" row. Its button runs onComment, so the subscription and
            // login checks still apply.
            private void addEmptyView() {
                View viewEmpty = UI.inflate(getActivity(), R.layout.list_item_empty);
                TextView title = (TextView) viewEmpty.findViewById(android.R.id.text1);
                title.setText(R.string.comments_empty);
                Button btnPostFirstComment = (Button) viewEmpty.findViewById(R.id.btn_post_first_comment);
                btnPostFirstComment.setOnClickListener((v) -> onPostFirstComment(v));
                data.add(new ListSimpleView(viewEmpty));
            }

            @Override
            public boolean isAutoPaging() {
                return true;
            }

            @Override
            public int autoPagingAtPosition() {
                // Position at which the next page is requested: the configured page size times
                // populationLoading, plus one for the detail row, plus the best rows and their
                // header when there are any, plus one for the regular header. For example, 20 ×
                // 0.5 with 3 best comments gives 10 + 1 + 4 + 1 = 16.
                return ((int) (SCMBApp.config.anecdotes.comments.count * SCMBApp.config.anecdotes.comments.populationLoading)) + 1 + (bestCount > 0 ? bestCount + 1 : 0) + 1;
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // NEW COMMENT ADDED
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Receive comment
            AnecdoteComment anecdoteComment = null;
            // If parsing fails, the result is dropped and the list is not touched.
            try {
                anecdoteComment = ObjectParser.GetObject(data.getStringExtra("newComment"), AnecdoteComment.class);
            } catch (APIException e) {
                e.printStackTrace();
                return;
            }

            if (anecdoteComment != null) {

                // The section header is added only for the first comment posted; index 1 puts it
                // below the detail row, or at index 0 if the list is still empty.
                if (newComment == null) {
                    listManager.data.add(new CommentSection(R.string.section_new_comment, 0), !listManager.data.isEmpty() ? 1 : 0);
                }

                // With isNewComment true the row goes to index 2, replacing the row of a comment
                // posted earlier.
                addComment(anecdoteComment, false, true, 0);
            }
            listManager.notifyDataSetChanged();
            // Scrolls to the new-comment section so the user sees the posted comment.
            getListView().smoothScrollToPosition(1, 0);
        }
    }

    @OnClick(R.id.fab_comment)
    public void onComment() {

        SubscriptionManager.isSubscribed(new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void isNotSubscribed() {
                if (isAnecdote && anecdote.isPremium) {
                    SubscriptionManager.openSubscriptionView(getContext());
                } else {
                    enableComment();
                }
            }

            @Override
            public void isSubscribed() {
                enableComment();
            }

            void enableComment() {
                if (getProxy().getLoguedUser() != null) {
                    showCommentInterface(false, isAnecdote ? anecdote.id : news.id, isAnecdote, null);
                } else {
                    NeedLoginDialog.showForReason(getActivity(), NeedLoginDialog.COMMENT);
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the item, the preference and the flags before any view exists. getMore,
        // appendContent and the menu callbacks all depend on these values.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The activity toolbar's title is made transparent because this fragment draws its own
        // title and subtitle in the header.
        setTitleColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

        // The assignment inside the condition sets isAnecdote from which argument key is present.
        if (isAnecdote = getArguments().containsKey(PARAMETER_ANECDOTE)) {
            this.anecdote = (Anecdote) getArguments().getSerializable(PARAMETER_ANECDOTE);
        } else {
            this.news = (News) getArguments().getSerializable(PARAMETER_NEWS);
        }

        // Paging starts from the best comments each time the fragment is created; refreshAll
        // repeats this reset.
        this.bestCount = 0;
        this.realCommentPage = 0;
        this.isBestLoaded = false;
        this.isCommentLoaded = false;
        this.isFactAdded = false;
        this.newCommentFirst = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefs_comments_new_first", false);
        this.isCommentable = isAnecdote ? this.anecdote.isCommentable : news.isCommentable;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isAnecdote) {
            inflater.inflate(R.menu.fragment_anecdote_detail, menu);

            boolean isFavorite = anecdote != null && anecdote.isFavorite;

            fabStar.setImageResource(isFavorite ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp);

            MenuItem subscribeItem = menu.findItem(R.id.action_menu_suscribe);
            if (subscribeItem != null)
                subscribeItem.setTitle(anecdote.isFollowed ? R.string.unsuscribe_comment : R.string.suscribe_comment);

        } else {
            inflater.inflate(R.menu.activity_news_detail, menu);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anecdote, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {

        SubscriptionManager.isSubscribed(new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void isNotSubscribed() {
                if (isAnecdote && anecdote.isPremium) {
                    SubscriptionManager.openSubscriptionView(getContext());
                } else {
                    enableOptions();
                }
            }

            @Override
            public void isSubscribed() {
                enableOptions();
            }

            void enableOptions() {
                if (item.getItemId() == R.id.action_menu_share) {
                    onShare();
                } else if (item.getItemId() == R.id.action_menu_suscribe) {
                    onSubscribe();
                }
            }
        });

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(fabStarRunnable);
        handler.removeCallbacks(detailRunnable);
    }

    /**
     * Follow and favorite state are re-fetched on every resume, and only for anecdotes with a
     * logged-in user.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAnecdote && getProxy().getLoguedUser() != null) {
            getProxy().isSubscribed(anecdote.id).addCallback(mIsSubscribedCallback);
            getProxy().isAnecdoteFavorite(anecdote.id).addCallback(mIsFavoriteCallback);
        }
    }

    /**
     * Collapses the header while the detail row is the first visible item. The row's top edge
     * becomes the header height, clamped between the default action bar height and
     * getMaxToolbarHeight.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        if (firstVisibleItem == 0 && view.getChildCount() > 0) {

            View first = view.getChildAt(0);
            int height = first.getTop();

            float minToolbarHeight = getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
            float maxToolbarHeight = getMaxToolbarHeight();
            height = (int) Math.min(Math.max(height, minToolbarHeight), maxToolbarHeight);

            this.viewFakeToolbar.getLayoutParams().height = height;
            this.viewFakeToolbar.requestLayout();

            // Pull-to-refresh is active only while the header is fully expanded.
            srlRefresh.setEnabled(height == maxToolbarHeight);

            // f is the fraction expanded, from 0 to 1. For example, with a minimum of 168 px, a
            // maximum of 504 px and a top edge at 336 px, f is 0.5 and the title alpha is 127.
            float f = (height - minToolbarHeight) / (maxToolbarHeight - minToolbarHeight) * 100;
            f = f / 100;

            int alpha = (int) (255 * f);
            this.tvTitle.setTextColor(Color.argb(alpha, 255, 255, 255));
            this.tvSubTitle.setTextColor(Color.argb(alpha, 174, 187, 228));

            // Below half expanded, the star button shrinks away and the comment button grows in,
            // if the item has comments. From half up, the swap is reversed.
            if (f < 0.5 && this.isFabVisible) {
                this.isFabVisible = false;

                if (isAnecdote) {
                    dezoomFab(fabStar);
                }

                if (isCommentable && (isAnecdote ? anecdote.commentCount : news.commentCount) != 0) {
                    zoomFab(fabComment);
                }
            } else if (f >= 0.5 && !this.isFabVisible) {
                this.isFabVisible = true;

                if (isAnecdote) {
                    zoomFab(fabStar);
                }

                dezoomFab(fabComment);
            }
        }
    }

    /**
     * Opens the URI only when some activity can handle it. The returned value tells the popup
     * whether the click was consumed.
     */
    private boolean openSourceFromMenu(Source source, MenuItem item) {
        Intent openSourceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(source.uri));
        if (openSourceIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(openSourceIntent);
            return true;
        }
        return false;
    }

    private String formatSource(Source source) {
        String label = source.label.toLowerCase().replace("www.", "").replace("http://", "").replace("https://", "");

        return (label.length() > 30) ? (label.substring(0, 14) + "..." + label.substring(label.length() - 14)) : label;
    }

    /**
     * Reverse of zoomFab. Once the button has shrunk, its elevation is set to the same value
     * onViewCreated gives a hidden button.
     */
    private void dezoomFab(ImageButton fab) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                ViewCompat.setElevation(fab, UI.px(getActivity(), -1f));
            }
        });
        fab.startAnimation(scaleAnimation);
    }

    private void openSource(Source source, View view) {
        // Only internal image sources open in ImageActivity; every other source is passed to the
        // system as an ACTION_VIEW of its URI.
        if (Source.Target.internal.equals(source.target)) {
            if (source.isImage || source.isVideo) {
                if (source.isImage) {
                    startActivity(ImageActivity.createIntent(getActivity(), source.uri));
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source.uri)));
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source.uri)));
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source.uri)));
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Shares the item's permalink as plain text through the system chooser.
     */
    public void onShare() {

        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, (getString(R.string.share_title)))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content, (isAnecdote ? anecdote.permalink : news.permalink))), (getString(R.string.action_menu_share))));
    }

    public void onSourcesClick(View view, List<Source> sources) {
        PopupMenu popup = new PopupMenu(getActivity(), view);

        // Media sources with a thumbnail are already shown in the header
        Menu sourcesMenu = popup.getMenu();
        for (Source source : sources) {
            // Media sources that have a thumbnail are already shown in the header, so they are
            // left out of the menu.
            if (source.thumbnail == null || !(source.isImage || source.isVideo)) {
                MenuItem item = sourcesMenu.add(formatSource(source));
                // Sources without a URI are still listed but do nothing when tapped.
                if (!TextUtils.isEmpty(source.uri)) {
                    item.setOnMenuItemClickListener((MenuItem menuItem) -> openSourceFromMenu(source, menuItem));
                }
            }
        }

        // Finally show the menu
        popup.show();
    }

    /**
     * Toggles the anecdote's favorite state under the same premium and login checks as onComment.
     */
    @OnClick(R.id.fab_star)
    public void onStar() {
        SubscriptionManager.isSubscribed(new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void isNotSubscribed() {
                if (isAnecdote && anecdote.isPremium) {
                    SubscriptionManager.openSubscriptionView(getContext());
                } else {
                    enableStar();
                }
            }

            @Override
            public void isSubscribed() {
                enableStar();
            }

            void enableStar() {
                if (getProxy().getLoguedUser() == null) {
                    NeedLoginDialog.showForReason(getActivity(), NeedLoginDialog.ADD_FAVORITES);
                    return;
                }

                events.add(getProxy().addRemoveAnecdoteFav(anecdote)).addCallback(new DeferredBoth() {
                    @Override
                    public Object onBoth(Object obj) {
                        if (obj instanceof WSResponse) {
                            // 201 Created means the anecdote is now a favorite; any other code
                            // means it was removed. A result that is not a WSResponse also clears
                            // the flag. The menu and list are then redrawn from it.
                            anecdote.isFavorite = (((WSResponse) obj).code == HttpURLConnection.HTTP_CREATED);
                            Snackbar.make(coordinatorLayout, anecdote.isFavorite ? R.string.toast_stared : R.string.toast_unstared, Snackbar.LENGTH_SHORT).show();
                        } else {
                            anecdote.isFavorite = false;
                        }
                        getActivity().invalidateOptionsMenu();
                        listManager.notifyDataSetChanged();
                        return obj;
                    }
                });
            }
        });

    }

    /**
     * Toggles the follow state of the anecdote's comments. Guests get the login dialog.
     */
    public void onSubscribe() {

        if (getProxy().getLoguedUser() == null) {
            NeedLoginDialog.showForReason(getActivity(), NeedLoginDialog.SUSCRIBE);
            return;
        }

        events.add(getProxy().toggleSubscribe(anecdote).addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object obj) {
                if (obj instanceof WSResponse) {
                    // Same rule as onStar: 201 Created means followed; any other code or a failed
                    // request means not followed.
                    anecdote.isFollowed = (((WSResponse) obj).code == HttpURLConnection.HTTP_CREATED);
                    Snackbar.make(coordinatorLayout, anecdote.isFollowed ? R.string.toast_comment_followed : R.string.toast_comment_unfollowed, Snackbar.LENGTH_SHORT).show();
                } else {
                    anecdote.isFollowed = false;
                }
                getActivity().invalidateOptionsMenu();
                listManager.notifyDataSetChanged();

                return obj;

            }
        }));

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bound views exist only from here on, so header setup and list padding happen in this
        // method.
        ButterKnife.bind(this, view);
        // The comment button starts hidden at the same elevation dezoomFab leaves behind; onScroll
        // zooms it in.
        ViewCompat.setElevation(fabComment, UI.px(getActivity(), -1f));
        ViewCompat.setElevation(viewFakeToolbar, UI.px(getActivity(), 4f));

        if (!isAnecdote) {
            ViewCompat.setElevation(fabStar, UI.px(getActivity(), -1f));
            fabStar.setVisibility(View.GONE);
            this.tvTitle.setText(news.title);
            this.tvSubTitle.setText(Convertor.ConvertAnecdoteDate(news.publishedOn) + " - " + "Camille");
            // News items have no star button, so only the detail reveal is scheduled, 320 ms after
            // the view is created.
            displayDetailAfterDelay(320);
        } else {
            ViewCompat.setElevation(fabStar, UI.px(getActivity(), 8f));
            fabStar.setImageResource(anecdote.isFavorite ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp);
            fabStar.setVisibility(View.VISIBLE);
            displayDetailAfterDelay(320);
            // The star button pops in 500 ms after the view is created.
            handler.postDelayed(fabStarRunnable, 500);

            this.tvTitle.setText(anecdote.title);
            String author = anecdote.author();
            // An author reported as "guest" in any letter case is shown with the localised guest
            // label.
            if (author.equalsIgnoreCase("guest")) {
                author = getString(R.string.guest);
            }
            this.tvSubTitle.setText(Convertor.ConvertAnecdoteDate(anecdote.publishedOn) + " - " + author);
            setMedia();
        }

        float toolbarHeight = getMaxToolbarHeight();
        // The refresh spinner stops 64 dp below the header. For example, at density 3 with a 504
        // px header it ends at 696 px.
        srlRefresh.setProgressViewEndTarget(false, (int) ((64 * getResources().getDisplayMetrics().density) + toolbarHeight));

        ListView listView = getListView();
        // The top padding equals the full header height, so the first row starts below the
        // expanded header.
        listView.setPadding(listView.getPaddingLeft(), (int) toolbarHeight, listView.getPaddingRight(), listView.getPaddingBottom());
        listView.setOnScrollListener(this);

        srlRefresh.setOnRefreshListener(() -> refreshAll());
    }

    @Override
    public void openProfile(View avatar, View nickname, int id, String username) {
        // Create new Activity transition to animate from current activity to profile
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setExitTransition(new AutoTransition());
        }

        Intent intent = ProfileActivity.createIntent(getActivity(), id, username);

        // Animation for profile picture
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation
                        (getActivity(),
                                Pair.create(avatar, "user_avatar"),
                                Pair.create(nickname, "nickname"));

        ContextCompat.startActivity(getActivity(), intent, options.toBundle());
    }

    @Override
    public void report(int id, AnecdoteComment comment) {
        // Starts the report screen only while the fragment is attached to an activity.
        if (getActivity() != null) {
            ContextCompat.startActivity(getActivity(), ReportActivity.createReportCommentIntent(getContext(), comment), null);
        }
    }

    /**
     * Resets every paging field and the vote map, so the next load starts again from the best
     * comments and re-adds the detail row.
     */
    private void refreshAll() {
        this.bestCount = 0;
        this.realCommentPage = 0;
        this.isBestLoaded = false;
        this.isCommentLoaded = false;
        this.isFactAdded = false;
        this.voteSparseArray = null;

        srlRefresh.setRefreshing(true);

        // The list reloads only once SCMBApp.getHighlighted() settles, whether it succeeds or
        // fails; listManager.refresh then calls getMore again.
        events.add(SCMBApp.getHighlighted().addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object result) {
                listManager.refresh();
                return result;
            }
        }));
    }

    /**
     * Builds a comment row whose render step sets the background colour and applies the user's
     * vote when one is known.
     */
    public void addComment(AnecdoteComment comment, boolean showVoteButton, boolean isNewComment, int position) {

        CommentListItem item = new CommentListItem(AnecdoteFragment.this, isAnecdote ? anecdote.id : news.id, comment, isAnecdote) {
            @Override
            public View render(View v, final Context context) {
                View view = super.render(v, context);

                TypedValue pairColor = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.pairCommentBackgroundColor, pairColor, true);

                TypedValue impairColor = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.impairCommentBackgroundColor, impairColor, true);

                // Even positions get impairCommentBackgroundColor and odd ones
                // pairCommentBackgroundColor, both read from the current theme.
                view.setBackgroundColor((position % 2 == 0) ? impairColor.data : pairColor.data);
                ((CommentView) view).setActionButtonContainerVisibility(true);

                // VOTE

                if (!isAnecdote || voteSparseArray == null) {
                    return view;
                }

                Vote vote = voteSparseArray.get(comment.getId());
                if (vote != null) {
                    setVote(vote);
                }

                return view;
            }
        };
        // A posted comment goes to index 2, below the detail row and the new-comment header. A
        // second posted comment replaces the first there rather than adding a row.
        if (isNewComment) {
            if (newComment == null) {
                listManager.data.add(item, 2);
            } else {
                listManager.data.replace(item, 2);
            }
            newComment = comment;
        } else {
            listManager.data.add(item);
        }
    }

    /**
     * Builds the query "ids[]=5&ids[]=9" for comments 5 and 9, joining entries with "&". An empty
     * list builds nothing, so no request is sent. The response is merged into voteSparseArray.
     */
    private void getVotes(List<AnecdoteComment> comments) {

        StringBuilder commentIds = new StringBuilder();
        for (int i = 0, l = comments.size(); i < l; i++) {
            if (commentIds.length() > 0)
                commentIds.append("&");
            commentIds.append("ids[]=").append(comments.get(i).getId());
        }

        if (commentIds.length() > 0)
            events.add(getProxy().getCommentVotes(isAnecdote, commentIds.toString()).addCallback(mGetCommentVoteCallback));
    }
}
