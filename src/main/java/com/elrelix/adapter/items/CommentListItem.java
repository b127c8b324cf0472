/*
 * Shows one comment in a CommentView and turns its buttons into callbacks or vote requests. render
 * reuses or creates the CommentView and tags it with this item. It then installs handlers that
 * forward edit, reply, report and profile clicks to the item's Callback, and vote clicks compute
 * the next vote value and call vote. vote sends that value through the Proxy and, once the request
 * succeeds, applies the result through setVote. setVote redraws the view only if it still shows
 * this item.
 */
package com.elrelix.adapter.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.api.model.Vote;
import com.elrelix.api.ws.Proxy;
import com.elrelix.generic.NeedLoginDialog;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.views.CommentView;

public class CommentListItem extends ListItem
{
	public final AnecdoteComment mComment;
	private CommentView mCommentView;
	private int mAnecdoteId;
	private Callback mCallback;
	/**
	 * Passed unchanged to setCommentVote with every vote request.
	 */
	private boolean mIsFromFact;

	/**
	 * Each action method receives the anecdote id given to the constructor together with the
	 * comment.
	 */
	public interface Callback
	{
		void answer(int id, AnecdoteComment comment);
		void report(int id, AnecdoteComment comment);
		void edit(int id, AnecdoteComment comment);
		void openProfile(View view,View viewName,int userId, String username);
	}

    public CommentListItem(Callback onClick, int anecdoteId, AnecdoteComment comment, boolean isFromFact)
    {
        mComment = comment;
        mAnecdoteId = anecdoteId;
        mCallback = onClick;
        mIsFromFact = isFromFact;
    }

    @Override
    public boolean isEnabled()
    {
        // The row as a whole is not selectable; only the buttons inside the CommentView react.
        return false;
    }

    @Override
    public View render(View view, Context context)
    {
        if (view == null)
        {
            view = new CommentView(context);
        }

        // This is reassigned on every render, so setVote and vote() act on whichever view last
        // showed this item; the tag tells whether that view still shows it.
        mCommentView = (CommentView)view;
        mCommentView.setTag(this);
        mCommentView.setComment(mComment);
        mCommentView.setActionButtonContainerVisibility(true);
        mCommentView.setCallback(new CommentView.Callback()
        {
            @Override
            public void onModifyButtonClick() {
                if (mCallback != null) {
                    mCallback.edit(mAnecdoteId, mComment);
                }
            }

            @Override
            public void onReplyButtonClick()
            {
                if (mCallback != null)
                {
                    mCallback.answer(mAnecdoteId, mComment);
                }
            }

            @Override
            public void onReportButtonClick()
            {
                if (mCallback != null)
                {
                    mCallback.report(mAnecdoteId, mComment);
                }
            }

            @Override
            public void onVoteUpButtonClick()
            {
                // Up toggles: from -1 or 0 it sends 1, and from 1 it withdraws to 0; any other
                // stored value sends nothing. Logged-out users get the login dialog, which casts
                // context to SCMBActivity.
                if (SCMBApp.getProxy(context).getLoguedUser() != null)
                {
                    switch (mComment.getMyVote())
                    {
                        case -1:
                            vote(1);
                            break;

                        case 0:
                            vote(1);
                            break;

                        case 1:
                            vote(0);
                            break;
                    }
                } else
                {
                    NeedLoginDialog.showForReason((SCMBActivity)context, NeedLoginDialog.VOTE);
                }
            }

            @Override
            public void onVoteDownButtonClick()
            {
                // This check runs before the login check. Down is refused when the shown value is
                // at most 0 and the user has not down-voted, or when it is 1 and that 1 is the
                // user's own up-vote. E.g. value 0 with myVote 0 shows the hint. Value -1 with
                // myVote -1 passes and withdraws to 0. Value 3 with myVote 1 passes and sends -1.
                boolean isDisliked = ((mCommentView.getVoteValue(mComment) <= 0) && mComment.getMyVote() != -1) ||
                        (mCommentView.getVoteValue(mComment) == 1 && mComment.getMyVote() == 1);

                if (isDisliked)
                {
                    Toast.makeText(context, R.string.dislike_impossible_hint, Toast.LENGTH_LONG).show();
                } else
                {
                    if (SCMBApp.getProxy(context).getLoguedUser() != null)
                    {
                        switch (mComment.getMyVote())
                        {
                            case -1:
                                vote(0);
                                break;

                            case 0:
                                vote(-1);
                                break;

                            case 1:
                                vote(-1);
                                break;
                        }
                    } else
                    {
                        NeedLoginDialog.showForReason((SCMBActivity)context, NeedLoginDialog.VOTE);
                    }
                }
            }

            @Override
            public void onTextLinkClick(String url)
            {
                Uri uriUrl = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);

                // Open the link with whatever app handles it
                if (isIntentAvailable(mCommentView.getContext(), intent))
                {
                    context.startActivity(intent);
                }
            }

			@Override
			public void openProfile(View profileClicked, View profileTextVieweClicked, int authorId, String author){
				if (mCallback != null)
				{
					mCallback.openProfile(profileClicked, profileTextVieweClicked, authorId, author);
				}
			}
        });
        return view;
    }

    public boolean isIntentAvailable(Context context, Intent intent)
    {
        // Returns true for every intent, so onTextLinkClick starts an activity for any link.
        return true;
    }

    public boolean setVote(Vote vote)
    {
        // Votes for other comment ids are ignored and reported back as false.
        if (mComment.getId() != vote.id)
        {
            return false;
        }
        mComment.setMyVote(vote.value);
        // The redraw is skipped when the list has recycled the view for another item, but the
        // stored vote is still updated.
        if (mCommentView.getTag() == this) {
            mCommentView.setVoteValueAndStyle(mComment);
        }
        return true;
    }

	private void vote(int voteToAddOnServerSide)
	{
        // Uses the context of the last view this item rendered into, so render must have run
        // before any vote.
        Proxy proxy = SCMBApp.getProxy(mCommentView.getContext());
        // Nothing changes locally before success, so a failed request leaves myVote and the view
        // as they were.
        proxy.setCommentVote(mIsFromFact, mComment.getId() ,voteToAddOnServerSide).addCallback(new DeferredCallback()
		{
			@Override
			public Object onSuccess(Object result) throws Exception
			{
				// Any result that is not a Vote is treated as no vote and resets this comment's
				// vote to 0.
				if ( result instanceof Vote )
				{
					Vote v = (Vote)result;

					// Keep the vote that was sent, not the value returned by the server
					v.setValue(voteToAddOnServerSide);
					CommentListItem.this.setVote(v);
				}
				else
				{
					Vote vote = new Vote();
					vote.id = mComment.getId();
					vote.value = 0;

					CommentListItem.this.setVote(vote);
				}
				return super.onSuccess(result);
			}

			@Override
			public Object onFailure(Exception e) throws Exception
			{
				return super.onFailure(e);
			}
		});
	}
}
