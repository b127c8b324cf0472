package com.elrelix.adapter.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrelix.R;
import com.elrelix.utils.UI;

public class FooterView extends FrameLayout {

	@BindView(R.id.loadingView) ViewGroup mLoadingView;
	@BindView(R.id.paggingView) ViewGroup mPaggingView;

	@BindView(R.id.choosePage) Button mCurrentPageView;
	@BindView(R.id.nextPage) Button mNextPageView;
	@BindView(R.id.previousPage) Button mPreviousPageView;

	private Callback mCallback;

	public FooterView(Context context) {
		this(context, null);
	}

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FooterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

    private void init() {
		inflate(getContext(), R.layout.list_item_view_more, this);
		ButterKnife.bind(this);

		int px = UI.px(getContext(), 1);
		ViewCompat.setElevation(mNextPageView, px);
		ViewCompat.setElevation(mCurrentPageView, px);
		ViewCompat.setElevation(mPreviousPageView, px);
	}

    @OnClick(R.id.choosePage)
	public void onChoosePageClick() {
		if (mCallback != null) {
			mCallback.openPageChooser();
		}
	}

	@OnClick(R.id.nextPage)
	public void onNextPage() {
		if (mCallback != null) {
			mCallback.nextPage();
		}
	}

	@OnClick(R.id.previousPage)
	public void onPreviousPage() {
		if (mCallback != null) {
			mCallback.previousPage();
		}
	}

	public void refresh(boolean loading,  boolean finished, int currentPage, boolean paging) {
		mLoadingView.setVisibility(loading ? VISIBLE : GONE);
		mPaggingView.setVisibility(!loading && !finished ? VISIBLE : GONE);

		boolean displayPreviousPage = currentPage > 0;
		if (displayPreviousPage) {
			mPreviousPageView.setText(mCurrentPageView.getContext().getString(R.string.page_previous, currentPage));
			mPreviousPageView.setVisibility(VISIBLE);
		} else {
			mPreviousPageView.setVisibility(INVISIBLE);
		}

		if (paging) {
			mNextPageView.setText(mCurrentPageView.getContext().getString(R.string.page_next, currentPage + 2));
			mNextPageView.setVisibility(VISIBLE);
		} else {
			mNextPageView.setVisibility(INVISIBLE);
		}

		mPreviousPageView.setEnabled(displayPreviousPage);
		mNextPageView.setEnabled(paging);

		mCurrentPageView.setVisibility(paging || displayPreviousPage ? VISIBLE : GONE);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public interface Callback {
		void openPageChooser();
		void nextPage();
		void previousPage();
	}
}
