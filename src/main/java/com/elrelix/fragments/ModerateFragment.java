/*
 * Shows one preselected anecdote at a time for a good or bad vote. pickFact requests the next
 * anecdote behind a modal progress dialog. Each vote sends voteValue for mCurrent, resets the
 * counters and picks again. When the next anecdote arrives, the previous anecdote's accepted or
 * refused figure, matching the user's vote, is shown with a percent sign. A result that is not an
 * anecdote ends the session by disabling both buttons, and the "empty" argument decides whether
 * anything is fetched at all.
 */
package com.elrelix.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrelix.R;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.PreselectedAnecdote;
import com.elrelix.generic.GenericFragment;
import com.elrelix.utils.UI;

public class ModerateFragment extends GenericFragment {

	/**
	 * The flag is kept in the arguments so it survives recreation; true shows the empty message
	 * and skips fetching.
	 */
	public static ModerateFragment newInstance(boolean isEmpty) {
		ModerateFragment moderateFragment = new ModerateFragment();
		Bundle args = new Bundle();
		args.putBoolean("empty", isEmpty); // no moderate
		moderateFragment.setArguments(args);
		return moderateFragment;
	}

	private PreselectedAnecdote mCurrent;
	@BindView(R.id.bad) View mBad;
	@BindView(R.id.good) View mGood;
	@BindView(R.id.vc_ll_content) View mContent;
	@BindView(R.id.previousVoteResult) TextView mPreviousVoteResult;
	@BindView(R.id.previousVoteText) TextView mPreviousVoteText;
	@BindView(R.id.anecdote) TextView mSummary;
	@BindView(android.R.id.empty) TextView mEmpty;

	private void pickFact() {
		// Indeterminate and not cancelable, so it stays until the success or failure callback
		// dismisses it.
		final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true,
				false);
		events.add(getProxy().pickPreselectedFact()
				.addCallback(new DeferredCallback() {

					@Override
					public Object onFailure(Exception exception) throws Exception {
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						return super.onFailure(exception);
					}

					@Override
					public Object onSuccess(Object result) throws Exception {
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						if (result instanceof PreselectedAnecdote) {
							// Example: a good vote on an anecdote with accepted 70 shows "70%".
							// mCurrent is still the anecdote just voted on here, and it is
							// replaced on the next line.
							if (ModerateFragment.this.mCurrent != null) {
								ModerateFragment.this.mPreviousVoteResult.setText(String.valueOf(
										ModerateFragment.this.voteValue == 1 ? ModerateFragment.this.mCurrent.accepted
												: ModerateFragment.this.mCurrent.refused) + "%");
								ModerateFragment.this.mPreviousVoteText.setVisibility(View.VISIBLE);
								ModerateFragment.this.mPreviousVoteResult.setVisibility(View.VISIBLE);
							}
							ModerateFragment.this.mCurrent = (PreselectedAnecdote) result;
							populatePreselected();
						} else {
							ModerateFragment.this.mSummary.setText(R.string.moderate_end);
							ModerateFragment.this.mGood.setEnabled(false);
							ModerateFragment.this.mBad.setEnabled(false);
						}
						return super.onSuccess(result);
					}
				}));
	}

	private void populatePreselected() {
		mSummary.setText(mCurrent.anecdote.summary);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.menu_moderate);
		// Defaults to true when the key is absent, which shows the empty message.
		boolean isEmpty = getArguments().getBoolean("empty", true);
		mEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		mContent.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		if (!isEmpty) {
			pickFact();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_moderate, container, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ButterKnife.bind(this, view);
		// Hidden until a second anecdote arrives, since there is no previous vote yet.
		mPreviousVoteResult.setVisibility(View.GONE);
		mPreviousVoteText.setVisibility(View.GONE);
		ViewCompat.setElevation(mGood, UI.px(getActivity(), 1));
		ViewCompat.setElevation(mBad, UI.px(getActivity(), 1));
	}

	/**
	 * +1 for good and -1 for bad; kept after the request so the next pickFact can choose the
	 * matching percentage.
	 */
	private int voteValue;

	@OnClick( { R.id.good, R.id.bad })
	public void onVote(View vote) {
		voteValue = vote.getId() == R.id.good ? 1 : -1;
		// mCurrent must already be loaded. The next pick starts only from the callback, after the
		// vote request completes, so the new anecdote appears together with the percentage for the
		// one just voted on.
		events.add(getProxy().votePreselected(mCurrent.id, voteValue)
				.addCallback(new DeferredBoth() {

					@Override
					public Object onBoth(Object result) {
						getProxy().resetCounter();
						pickFact();
						return result;
					}
				}));
	}
}
