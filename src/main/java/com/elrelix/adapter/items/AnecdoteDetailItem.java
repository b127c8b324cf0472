/*
 * An abstract list item that shows one anecdote in full. render reuses the parent rendering, then
 * shows the sources row with a count, and then asks SubscriptionManager whether the user is
 * subscribed to decide whether the details text appears. A click on the sources row goes to the
 * Callback set through setCallback. DetailHolder is bound by ButterKnife and stored as the view's
 * tag, so getHolder can reuse it for a recycled view.
 */
package com.elrelix.adapter.items;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.Source;
import com.elrelix.fragments.SettingsFragment;
import com.elrelix.subscription.SubscriptionManager;

import java.util.List;

public abstract class AnecdoteDetailItem extends AnecdoteListItem {

	private Callback mCallback;

	public AnecdoteDetailItem(Anecdote anecdote) {
		super(null, anecdote, 0);
	}

	@Override
	public void createHolder(View view) {
		holder = new DetailHolder(view);
	}

	@Override
	public int getLayoutListItem() {
		return R.layout.list_item_anecdote_detail;
	}

	@Override
	public void getHolder(View view) {
		holder = (DetailHolder) view.getTag();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public View render(View view, final Context context) {
		view = super.render(view, context);

		final DetailHolder holder = (DetailHolder) this.holder;

		// anecdote.sources must be non-null here.
		boolean hasSources = !anecdote.sources.isEmpty();

		holder.viewMore.setVisibility(hasSources? View.VISIBLE : View.GONE);
		holder.llSources.setVisibility(hasSources ? View.VISIBLE : View.GONE);
		Resources res = context.getResources();

		if (hasSources) {
			holder.tvSource.setText(res.getString(R.string.sources, getSourceCount()));
			holder.llSources.setOnClickListener(v -> notifySourcesClick(v));
		}

		handlePremium(context, holder);

		return view;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Subscribers always see the details. Non-subscribers see them only for non-premium anecdotes.
	 * In every case, empty details hide the text view.
	 */
	protected void handlePremium(final Context context, final DetailHolder holder) {
		SubscriptionManager.isSubscribed(new SubscriptionManager.SubscriptionCallback() {

			private void showFullAnecdote() {
				holder.tvFull.setVisibility(TextUtils.isEmpty(anecdote.details) ? View.GONE : View.VISIBLE);
				holder.tvFull.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsFragment.getTextSize(context));
				holder.tvFull.setText(anecdote.details);
			}

			@Override
			public void isNotSubscribed() {
				if (anecdote.isPremium) {
					holder.tvFull.setVisibility(View.GONE);
				} else {
					showFullAnecdote();
				}
			}

			@Override
			public void isSubscribed() {
				showFullAnecdote();
			}
		});
	}

	// Counts sources that are not shown as an image or video thumbnail
	private int getSourceCount() {
		int count = 0;
		for (Source source : anecdote.sources) {
			if (source.thumbnail == null || (!source.isImage && !source.isVideo)) {
				count++;
			}
		}
		return count;
	}

	private void notifySourcesClick(View v) {
		// Without a callback the click is ignored.
		if (mCallback != null) mCallback.onSourcesClick(v, anecdote.sources);
	}

	public static class DetailHolder extends AnecdoteHolder {
		@BindView(R.id.more_facts)
		View viewMore;

		@BindView(R.id.full_anecdote)
		TextView tvFull;

		@BindView(R.id.ll_sources)
		@Nullable
		LinearLayout llSources;

		@BindView(R.id.sources)
		TextView tvSource;

		public DetailHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
			// Storing the holder as the tag is what lets getHolder fetch it from a recycled view.
			view.setTag(this);
		}
	}

	public interface Callback {
		void onSourcesClick(View v, List<Source> mSources);
	}
}
