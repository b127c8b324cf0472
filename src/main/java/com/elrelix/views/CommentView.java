/*
 * Renders one comment as a list row: avatar, username with an admin tag, date, a body with
 * tappable links, an optional quoted parent, and vote controls. setComment is the entry point and
 * runs each setter against the same AnecdoteComment; the username and background setters share one
 * StyledStringBuilder that each clears first. Which action row shows and which colours apply
 * depend on whether the author is the signed-in user from SCMBApp's proxy or holds the admin role.
 * Button, link and avatar taps go to an optional Callback, and nothing is sent when none is set.
 */
package com.elrelix.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.api.model.User;
import com.elrelix.fragments.SettingsFragment;
import com.elrelix.utils.CircleTransform;
import com.elrelix.utils.Convertor;
import com.elrelix.utils.StyledStringBuilder;
import com.elrelix.utils.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CommentView extends FrameLayout {
    @BindView(R.id.vc_avatar) ImageView avatar;
    @BindView(R.id.username) TextView username;
    @BindView(R.id.date) TextView date;
    @BindView(R.id.comment) LinkEnabledTextView comment;
    @BindView(R.id.quote) @Nullable CitationView quote;
    @BindView(R.id.actions_anchor) LinearLayout actionAnchor;
    @BindView(R.id.vc_ll_content) View content;

    @BindView(R.id.vc_ll_vote_and_reply) LinearLayout llVoteAndReply;
    @BindView(R.id.vc_ib_vote_up) ImageButton ivVoteUp;
    @BindView(R.id.voteCount) TextView tvVoteCount;
    @BindView(R.id.vc_ib_vote_down) ImageButton ivVoteDown;

    @BindView(R.id.vc_ll_vote_and_modify) LinearLayout llVoteAndModify;
    @BindView(R.id.vote_count_own_comment) TextView tvOwnCommentVoteCount;

    /**
     * Shared by setCommentBackground and setCommentUsername; both clear it before appending, so
     * text from an earlier comment is not carried over.
     */
    private final StyledStringBuilder stringBuilder = new StyledStringBuilder();
    private Callback callback;
    /**
     * Set when a link in the body is tapped and cleared by a later tap on the action anchor.
     */
    private boolean linkSelected = false;

    private Context context;

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated before ButterKnife.bind, because the generated binding looks up
     * each annotated id under this view and throws when a required one is absent. Text sizes come
     * from the settings as a pixel value, hence COMPLEX_UNIT_PX.
     */
    public CommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_comment, this);
        ButterKnife.bind(this);
        this.context = context;

        float pixelSize = SettingsFragment.getTextSize(getContext());
        username.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
        tvVoteCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
        tvOwnCommentVoteCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);

        username.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
        comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);

        comment.setOnTextLinkClickListener((view, link) -> CommentView.this.onLinkClick(view, link));

        final MovementMethod movementMethod = comment.getMovementMethod();
        // Link spans only react to taps under a LinkMovementMethod, so one is installed unless the
        // text view already has one or has link clicks turned off.
        if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod)) && comment.getLinksClickable()) {
            comment.setMovementMethod(LinkMovementMethod.getInstance());
        }


    }

    private void onLinkClick(View view, String link) {
        linkSelected = true;
        if (callback != null) {
            callback.onTextLinkClick(link);
        }
    }

    /**
     * Test if the comment's author is an admin
     * @param anecdeoteComment the comment
     * @return true if the author is an admin
     */
    private boolean authorIsAdmin(AnecdoteComment anecdeoteComment) {
        // False for a missing author or role list; otherwise true only when Util.contains finds
        // the ROLE_ADMIN name among the roles.
        return !(anecdeoteComment.getAuthor() == null
                || anecdeoteComment.getAuthor().getRoles() == null
                || !Util.contains(anecdeoteComment.getAuthor().getRoles(),
                User.Roles.ROLE_ADMIN.name()));
    }

    /**
     * Hands the callback both the avatar and username views along with the author's id and name.
     */
    private void onAvatarClick(AnecdoteComment anecdeoteComment, View view) {
        if (callback != null) {
            callback.openProfile(avatar, username,
                    anecdeoteComment.getAuthor().getId(), anecdeoteComment.getAuthor().getUsername());
        }
    }

    private void onActionAnchorClick(View view) {
        if (linkSelected) {
            linkSelected = false;
        }
    }

    /**
     * The signed-in user's own comments get the vote-and-modify row, everyone else's the
     * vote-and-reply row, so exactly one of the two is visible.
     */
    private void setActionButtonContainer(AnecdoteComment comment) {
        if (authorIsMe(comment.getAuthor())) {
            llVoteAndReply.setVisibility(View.GONE);
            llVoteAndModify.setVisibility(View.VISIBLE);
        } else {
            llVoteAndReply.setVisibility(View.VISIBLE);
            llVoteAndModify.setVisibility(View.GONE);
        }

        setVoteValueAndStyle(comment);
    }

    private void setAvatar(AnecdoteComment comment){
        // Loads the author's "medium" avatar through Picasso, cropped to a circle.
        RequestCreator requestCreator = Picasso
                .with(context)
                .load(SCMBApp.getProxy(context).getAvatarUrl(comment.getAuthor().getId(),
                        "medium"))
                .transform(new CircleTransform());

        // For the signed-in user's own avatar Picasso's memory cache is bypassed, so that bitmap
        // is neither read from nor stored in it.
        if (authorIsMe(comment.getAuthor())) {
            requestCreator.skipMemoryCache();
        }

        if (authorIsMe(comment.getAuthor())) {
            requestCreator.skipMemoryCache();
        }

        requestCreator.into(avatar);
        avatar.setOnClickListener(view -> onAvatarClick(comment, view));
    }

    private void setCommentBackground(AnecdoteComment comment){
        stringBuilder.clear();

        // Rows may arrive without layout params; then AbsListView params are created, otherwise
        // the existing ones are set to full width and wrapped height.
        ViewGroup.LayoutParams params = getLayoutParams();
        if(params==null){
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }else{
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.WRAP_CONTENT;
        }

        int minHeight = getResources().getDimensionPixelSize(R.dimen.minHeightComment);
        setMinimumHeight(minHeight);

        Resources.Theme theme = context.getTheme();

        // Colours come from theme attributes so they follow the active theme; resolveAttribute
        // with resolveRefs true leaves the colour in data. The admin check runs first, so an
        // admin's own comment gets the admin colour.
        if(authorIsAdmin(comment)){
            // Admin
            android.util.TypedValue backgroundColor = new android.util.TypedValue();
            theme.resolveAttribute(R.attr.adminCommentBackgroundColor, backgroundColor, true);
            content.setBackgroundColor(backgroundColor.data);

            Context c = getContext();
            stringBuilder.append(" ");
            stringBuilder.appendStyle(c.getString(R.string.comment_role_admin), c, R.style.Comment_Role);

        }else if(authorIsMe(comment.getAuthor())){
            // IS ME
            android.util.TypedValue backgroundColor = new android.util.TypedValue();
            theme.resolveAttribute(R.attr.myCommentBackgroundColor, backgroundColor, true);
            content.setBackgroundColor(backgroundColor.data);
        }else{
            //NORMAL USER
            content.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setCommentDate(AnecdoteComment comment) {
        date.setText(Convertor.ConvertCommentDate(comment.getPostedOn()));
    }

    private void setCommentUsername(AnecdoteComment comment) {
        stringBuilder.clear();
        stringBuilder
                .append(comment.getAuthor().getUsername());

        // The span starts at the username's length, so only the appended tag is coloured: for
        // "bob" the builder holds "bob  ADMIN" and the span covers 3 to 10. The whole view's
        // background changes too, and resource 0 removes it for other authors.
        if(authorIsAdmin(comment)){
            setBackgroundResource(R.color.comment_bg_admin);
            stringBuilder.append("  ADMIN");
            stringBuilder
                    .setSpan(new ForegroundColorSpan(
                                    ContextCompat.getColor(
                                            context,
                                            R.color.comment_username_admin)),
                            comment.getAuthor().getUsername().length(),
                            stringBuilder.length(), 0);
        } else {
            setBackgroundResource(0);
        }

        username.setText(stringBuilder);
    }

    /**
     * False when no user is signed in or the author is null; otherwise the two ids are compared.
     */
    public boolean authorIsMe(User author){
        User loguedUser = SCMBApp.getProxy(getContext()).getLoguedUser();
        return ! (loguedUser == null || author == null || loguedUser.getId() != author.getId());
    }

    /**
     * Adds the user's own vote to the difference of the counts: 5 up, 2 down and a vote of 1 give
     * 4.
     */
    public int getVoteValue(AnecdoteComment comment){
        return (comment.getVoteUpCount() - comment.getVoteDownCount()) + comment.getMyVote();
    }

    @OnClick(R.id.vc_btn_modify)
    public void modify() {
        if(callback!=null){
            callback.onModifyButtonClick();
        }
    }

    @OnClick(R.id.vc_ib_reply)
    public void reply() {
        if(callback!=null){
            callback.onReplyButtonClick();
        }
    }

    @OnClick(R.id.vc_ib_report)
    public void report() {
        if(callback!=null){
            callback.onReportButtonClick();
        }
    }

    public void setActionButtonContainerVisibility(boolean visible){
        actionAnchor.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The action row is made visible on every binding, since setActionButtonContainerVisibility
     * may have hidden it for an earlier comment. A null parent makes the quote view hide itself.
     */
    public void setComment(AnecdoteComment comment) {
        setCommentBackground(comment);
        setAvatar(comment);
        setCommentUsername(comment);
        setCommentDate(comment);
        setActionButtonContainer(comment);
        setActionButtonContainerVisibility(true);
        quote.setCitationComment(comment.getParent());

        // The body goes to the link-enabled text view, whose link taps come back through
        // onLinkClick as wired in the constructor.
        this.comment.gatherLinksForText(comment.getBody());
        actionAnchor.setOnClickListener(this::onActionAnchorClick);
    }

    /**
     * Own comments show the total in the separate count view in the neutral colour. For others the
     * user's vote picks the colour: 1 tints the up button and colours the count as good, -1 does
     * the same with the down button and bad, any other value clears both; the button not chosen is
     * always cleared so a tint from an earlier binding does not remain.
     */
    public void setVoteValueAndStyle(AnecdoteComment comment) {
        String voteCount = String.valueOf(getVoteValue(comment));

        int commentVoteColor = R.color.comment_vote_neutral;
        if (authorIsMe(comment.getAuthor())) {
            tvOwnCommentVoteCount.setText(voteCount);
            tvOwnCommentVoteCount.setTextColor(ContextCompat.getColor(context, R.color.comment_vote_neutral));
        } else {
            tvVoteCount.setText(voteCount);
            switch (comment.getMyVote()) {
                case 1:
                    commentVoteColor = R.color.comment_vote_good;
                    ivVoteDown.setColorFilter(null);
                    ivVoteUp.setColorFilter(
                            ContextCompat.getColor(context, R.color.comment_vote_good)
                            ,PorterDuff.Mode.SRC_ATOP);
                    break;
                case -1:
                    commentVoteColor = R.color.comment_vote_bad;
                    ivVoteDown.setColorFilter(
                            ContextCompat.getColor(context, R.color.comment_vote_bad)
                            ,PorterDuff.Mode.SRC_ATOP);
                    ivVoteUp.setColorFilter(null);
                    break;
                case 0:
                default:
                    ivVoteDown.setColorFilter(null);
                    ivVoteUp.setColorFilter(null);
                    break;
            }
            tvVoteCount.setTextColor(ContextCompat.getColor(context, commentVoteColor));
        }
    }

    @OnClick(R.id.vc_ib_vote_down)
    public void voteDown(){
        // The count bounces before the callback is told, whether or not a callback is set.
        YoYo.with(Techniques.RubberBand).playOn(tvVoteCount);
        if(callback!=null){
            callback.onVoteDownButtonClick();
        }
    }

    @OnClick(R.id.vc_ib_vote_up)
    public void voteUp(){
        YoYo.with(Techniques.RubberBand).playOn(tvVoteCount);
        if(callback!=null){
            callback.onVoteUpButtonClick();
        }
    }

    /**
     * Receives every user action from this view; the implementer carries out the vote, reply,
     * report, edit or profile opening.
     */
    public interface Callback {
        void onModifyButtonClick();

        void onReportButtonClick();

        void onReplyButtonClick();

        void onVoteUpButtonClick();

        void onVoteDownButtonClick();

        void onTextLinkClick(String link);

        void openProfile(View avatar, View nickname, int id, String username);
    }

}
