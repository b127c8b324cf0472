/*
 * Renders one anecdote as a list row or a detail view and handles its voting, sharing, author
 * click and premium gating. render either binds a new AnecdoteHolder to a freshly inflated view or
 * reuses the one stored in a recycled view's tag. It then fills the summary and vote buttons and,
 * for list rows only, the author, avatar, date, counters and share button. A vote toggle updates
 * myVote locally, redraws both buttons and posts a FactVoteEvent on the app bus. It then sends the
 * vote to the server, after which the anecdote is marked read. Subclasses decide how a profile is
 * opened.
 */
package com.elrelix.adapter.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.User;
import com.elrelix.api.model.Vote;
import com.elrelix.api.ws.Proxy;
import com.elrelix.events.FactVoteEvent;
import com.elrelix.fragments.SettingsFragment;
import com.elrelix.subscription.SubscriptionActivity;
import com.elrelix.subscription.SubscriptionManager;
import com.elrelix.utils.CircleTransform;
import com.elrelix.utils.Convertor;
import com.elrelix.utils.StyledStringBuilder;
import com.elrelix.utils.UI;
import com.squareup.picasso.Picasso;

public abstract class AnecdoteListItem extends ListItem
{
	/**
	 * Shared with whoever built the item; vote, setVote and markAsReaded change its myVote and
	 * markAsReaded fields in place.
	 */
	public final Anecdote anecdote;
	public Activity activity;
	/**
	 * Set only by render through createHolder or getHolder; setVote, vote, setVoteValue and
	 * handlePremium read it without null checks, so render must run first.
	 */
	protected AnecdoteHolder holder = null;
	protected StyledStringBuilder styled = new StyledStringBuilder();
	public int position;

	/**
	 * One listener serves both checkboxes; vote tells them apart by comparing the clicked button
	 * with holder.voteUp and holder.voteDown.
	 */
	protected CompoundButton.OnCheckedChangeListener onVoteBtnClicked = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			 vote(compoundButton);
		}
	};

	public AnecdoteListItem(Activity activity, Anecdote anecdote, int pos)
	{
		this.activity = activity;
		this.anecdote = anecdote;
        this.position = pos;
	}

	public void createHolder(View view)
	{
		holder = new AnecdoteHolder(view);
	}

	public void getHolder(View view)
	{
		// Relies on the AnecdoteHolder constructor having stored itself as the view's tag when the
		// view was first inflated.
		holder = (AnecdoteHolder) view.getTag();
	}

	@Override
	public View render(View view, Context context)
	{
		if (view == null)
		{
			view = UI.inflate(context, getLayoutListItem());
			createHolder(view);
		}
		else
		{
			getHolder(view);
		}

		// The text size from settings is applied in raw pixels on every render, so a recycled view
		// picks up a changed setting.
		holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsFragment.getTextSize(context));

		// Detail items share this render but stop before the author, avatar, date and share views,
		// which are optional in the holder.
		boolean isListItem = !(this instanceof AnecdoteDetailItem);
		setAnecdoteCommonInfo(isListItem);
		setVoteValue(context);
		holder.voteUp.setOnCheckedChangeListener(onVoteBtnClicked);
		holder.voteDown.setOnCheckedChangeListener(onVoteBtnClicked);

		if (!isListItem)
		{
			handlePremium(context);
			return view;
		}

		String author = anecdote.author();
		// An author named "guest" in any letter case is shown with the localized guest string.
		if (author.equalsIgnoreCase("guest"))
		{
			author = context.getString(R.string.guest);
		}

		// Users get their medium avatar cropped to a circle; anecdotes without a user get the
		// anonymous drawable, which also replaces a recycled row's previous avatar.
		if(anecdote.user != null)
			Picasso.with(context).load(SCMBApp.getProxy(context).getAvatarUrl(anecdote.user.getId(),"medium")).transform(new CircleTransform()).into(holder.ivAvatar);
		else
			holder.ivAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_anonymous_circle));
		holder.tvAuthor.setText(author);
		holder.tvAuthor.setOnClickListener((view1) -> { onAuthorClick(view1); });
		holder.tvPublicationDate.setText(Convertor.ConvertAnecdoteDate(anecdote.publishedOn));
		holder.btnShare.setOnClickListener((view1) -> { onShareClick(view1); });
		handlePremium(context);
		return view;
	}

	/**
	 * For a non-subscriber, a premium anecdote gets a clickable overlay that opens the
	 * subscription screen, and its summary is cut to five lines with an ellipsis. Every other case
	 * removes the overlay and restores unlimited lines, which undoes truncation left on a recycled
	 * view.
	 */
	protected void handlePremium(Context context){
		SubscriptionManager.isSubscribed(new SubscriptionManager.SubscriptionCallback() {
			@Override
			public void isNotSubscribed() {
				if(anecdote.isPremium) {
					holder.flPremiumClick.setVisibility(View.VISIBLE);
					holder.flPremiumClick.setOnClickListener(view -> context.startActivity(SubscriptionActivity.createIntent(context)));
					holder.flPremium.setVisibility(View.VISIBLE);
					holder.summary.setMaxLines(5);
					holder.summary.setEllipsize(TextUtils.TruncateAt.END);
				} else {
					showFullAnecdote();
				}
			}

			@Override
			public void isSubscribed() {
				showFullAnecdote();
			}

			private void showFullAnecdote() {
				holder.flPremiumClick.setVisibility(View.GONE);
				holder.flPremiumClick.setOnClickListener(null);
				holder.flPremium.setVisibility(View.GONE);
				holder.summary.setMaxLines(Integer.MAX_VALUE);
				holder.summary.setEllipsize(null);
			}
		});
	}


	abstract protected void openProfile(int userId);

	/**
	 * An anecdote without a user has no profile to open, so a long toast is shown instead.
	 */
	private void onAuthorClick(View view)
	{
		User user = anecdote.user;
		if(user != null)
			openProfile(user.getId());
		else
			Toast.makeText(view.getContext(), R.string.toast_error_no_profil, Toast.LENGTH_LONG).show();
	}

	private void onShareClick(View view)
	{
		// Shares plain text built from the anecdote's permalink through a system chooser started
		// from the item's activity.
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.share_title))
				.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_content, anecdote.permalink)),
				activity.getString(R.string.action_menu_share)));
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	/**
	 * Subclasses can override this to inflate a different layout; render uses it only when no view
	 * is recycled.
	 */
	public int getLayoutListItem()
	{
		return R.layout.list_item_anecdote;
	}

	protected void setAnecdoteCommonInfo(boolean isFromList)
	{
		styled.clear();

		holder.summary.setText(anecdote.summary);

		if (!isFromList)
		{
			return;
		}

		// Only list rows reach here. The comment count fills a format string, and the body icon
		// appears when details is non-empty.
		holder.commentCount.setText(String.format(activity.getString(R.string.number_comments), String.valueOf(anecdote.commentCount)));
		holder.hasImage.setVisibility(anecdote.hasImage() ? View.VISIBLE : View.GONE);
		holder.hasVideo.setVisibility(anecdote.hasVideo() ? View.VISIBLE : View.GONE);
		holder.hasBody.setVisibility(android.text.TextUtils.isEmpty(anecdote.details) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Sends the read mark at most once per anecdote. The flag is set only in onSuccess, so after a
	 * failed call a later vote tries again.
	 */
	private void markAsReaded(Proxy proxy, Anecdote anecdote){
		if(!anecdote.markAsReaded)
			proxy.markAsRead(true, anecdote.id).addCallback( new DeferredCallback(){
			@Override
			public Object onSuccess(Object result) throws Exception {
				anecdote.markAsReaded = true;
				return super.onSuccess(result);
			}
		});
	}

	private void vote(View view)
	{
		// myVote 0: up gives 1, down gives -1. myVote positive: up again withdraws to 0, down
		// gives -1. myVote negative: down again withdraws to 0, up gives 1. E.g. myVote 1 with
		// voteDown clicked gives -1.
		int newValue = 0;
		if(anecdote.myVote == 0){
			if(holder.voteUp == view)
				newValue = 1;
			else
				newValue = -1;

		} else if(anecdote.myVote > 0){
			if(holder.voteUp == view)
				newValue = 0;
			else
				newValue = -1;
		} else {
			if(holder.voteDown == view)
				newValue = 0;
			else
				newValue = 1;

		}
		// Local state changes before the request so the buttons redraw at once, and the bus event
		// lets other items showing this anecdote follow.
		anecdote.myVote = newValue;
		setVoteValue(view.getContext());
		FactVoteEvent ev = new FactVoteEvent(anecdote,newValue);
		SCMBApp.getBus().post(ev);
		Proxy proxy = SCMBApp.getProxy(view.getContext());
		// The read mark is chained to the completion of the vote request through onBoth rather
		// than sent alongside it.
		proxy.setAnecdoteVote(anecdote.id,newValue).addCallback(new DeferredBoth(){
			@Override
			public Object onBoth(Object result) {
				markAsReaded(proxy,anecdote);
				return result;
			}
		});
	}

	/**
	 * Applies a vote coming from elsewhere and returns false for other anecdote ids; it takes its
	 * context from the holder, so it needs a prior render.
	 */
	public boolean setVote(Vote vote)
	{
		if (anecdote.id != vote.id)
		{
			return false;
		}
		anecdote.myVote = vote.value;
		setVoteValue(this.holder.summary.getContext());
		return true;
	}

	protected void setVoteValue(Context context)
	{
		// The holder's class, not the item's, decides between the short and normal labels.
		boolean isDetail = holder instanceof AnecdoteDetailItem.DetailHolder;

		SpannableStringBuilder buf = new SpannableStringBuilder();

		buf.append(context.getString((isDetail) ? R.string.anecdote_vote_up_small : R.string.anecdote_vote_up));
		buf.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.textBtnVote), false),
				0, buf.length(), 0);
		// Phones put the count on a second line under the label, and tablets put it on the same
		// line after a space.
		buf.append((UI.isTablet(context)) ? " " : "\n");

		// The user's own vote is added on top of the stored count: voteUpCount 12 with myVote 1
		// shows 13, and with myVote 0 or -1 it shows 12.
		String s = String.valueOf(anecdote.voteUpCount + ((anecdote.myVote > 0)?1:0));
		buf.append(s);
		// The counter style spans only the digits just appended, from buf.length() minus
		// s.length() to the end.
		buf.setSpan(new TextAppearanceSpan(context, R.style.Fact_Counter), buf.length() - s.length(), buf.length(), 0);
		holder.voteUp.setText(buf);
		// The builder is emptied and reused for the down button; its text was already handed to
		// voteUp.
		buf.clear();

		buf.append(context.getString((isDetail) ? R.string.anecdote_vote_down_small : R.string.anecdote_vote_down));
		buf.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.textBtnVote), false),
				0, buf.length(), 0);
		buf.append((!UI.isTablet(context)) ? "\n" : " ");

		s = String.valueOf(anecdote.voteDownCount + ((anecdote.myVote < 0)?1:0));
		buf.append(s);
		buf.setSpan(new TextAppearanceSpan(context, R.style.Fact_Counter), buf.length() - s.length(), buf.length(), 0);
		holder.voteDown.setText(buf);

		// Ensure checked status is correct
		holder.voteDown.setOnCheckedChangeListener(null);
		holder.voteUp.setOnCheckedChangeListener(null);

		// Listeners stay detached here because setChecked would otherwise fire onVoteBtnClicked,
		// re-enter vote and send another request.
		holder.voteUp.setChecked(false);
		holder.voteDown.setChecked(false);

		if(anecdote.myVote > 0)
			holder.voteUp.setChecked(true);
		else if(anecdote.myVote < 0)
			holder.voteDown.setChecked(true);

		holder.voteDown.setOnCheckedChangeListener(onVoteBtnClicked);
		holder.voteUp.setOnCheckedChangeListener(onVoteBtnClicked);
	}

	public static class AnecdoteHolder
	{
		@Nullable
        @BindView(R.id.fl_premium_click)
        FrameLayout flPremiumClick;
		@Nullable
		@BindView(R.id.lia_iv_avatar)
		ImageView ivAvatar;
		@Nullable
		@BindView(R.id.lia_tv_anecdote_author)
		TextView tvAuthor;
		@Nullable
		@BindView(R.id.lia_tv_anecdote_publication_date)
		TextView tvPublicationDate;
		@Nullable
		@BindView(R.id.hasImage)
		ImageView hasImage;
		@Nullable
		@BindView(R.id.hasBody)
		ImageView hasBody;
		@Nullable
		@BindView(R.id.hasVideo)
		ImageView hasVideo;
		@Nullable
		@BindView(R.id.fl_premium)
		FrameLayout flPremium;
		@BindView(R.id.summary)
		TextView summary;
		@Nullable
		@BindView(R.id.comment_count)
		TextView commentCount;
		@BindView(R.id.anecdote_vote_up)
		CheckBox voteUp;
		@BindView(R.id.anecdote_vote_down)
		CheckBox voteDown;
		@Nullable
		@BindView(R.id.lia_btn_share)
		Button btnShare;

		public AnecdoteHolder(View view)
		{
			ButterKnife.bind(this, view);
			// Stored as the tag so getHolder can recover it when the list recycles this view.
			view.setTag(this);
		}
	}
}
