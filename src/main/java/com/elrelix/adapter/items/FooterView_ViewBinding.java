package com.elrelix.adapter.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrelix.R;

public class FooterView_ViewBinding implements Unbinder {
	private FooterView target;

	private View view2131296376;
	private View view2131296579;
	private View view2131296605;

	@UiThread
	public FooterView_ViewBinding(FooterView target) {
		this(target, target);
	}

	@UiThread
	public FooterView_ViewBinding(final FooterView target, View source) {
		this.target = target;

		View view;
		target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'mLoadingView'", ViewGroup.class);
		target.mPaggingView = Utils.findRequiredViewAsType(source, R.id.paggingView, "field 'mPaggingView'", ViewGroup.class);
		view = Utils.findRequiredView(source, R.id.choosePage, "field 'mCurrentPageView' and method 'onChoosePageClick'");
		target.mCurrentPageView = Utils.castView(view, R.id.choosePage, "field 'mCurrentPageView'", Button.class);
		view2131296376 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onChoosePageClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.nextPage, "field 'mNextPageView' and method 'onNextPage'");
		target.mNextPageView = Utils.castView(view, R.id.nextPage, "field 'mNextPageView'", Button.class);
		view2131296579 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onNextPage();
			}
		});
		view = Utils.findRequiredView(source, R.id.previousPage, "field 'mPreviousPageView' and method 'onPreviousPage'");
		target.mPreviousPageView = Utils.castView(view, R.id.previousPage, "field 'mPreviousPageView'", Button.class);
		view2131296605 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onPreviousPage();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		FooterView target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mLoadingView = null;
		target.mPaggingView = null;
		target.mCurrentPageView = null;
		target.mNextPageView = null;
		target.mPreviousPageView = null;

		view2131296376.setOnClickListener(null);
		view2131296376 = null;
		view2131296579.setOnClickListener(null);
		view2131296579 = null;
		view2131296605.setOnClickListener(null);
		view2131296605 = null;
	}
}
