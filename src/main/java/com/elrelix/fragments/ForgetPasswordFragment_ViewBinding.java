/*
 * Fills ForgetPasswordFragment's login field from the view with id login when ButterKnife.bind
 * runs in onViewCreated, and nulls it on unbind.
 */
package com.elrelix.fragments;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class ForgetPasswordFragment_ViewBinding implements Unbinder {
	private ForgetPasswordFragment target;

	@UiThread
	public ForgetPasswordFragment_ViewBinding(ForgetPasswordFragment target, View source) {
		this.target = target;

		// Throws if the layout lacks the id or the view is not an EditText.
		target.mLogin = Utils.findRequiredViewAsType(source, R.id.login, "field 'mLogin'", EditText.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		ForgetPasswordFragment target = this.target;
		// Unbinding twice throws, because target is already null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mLogin = null;
	}
}
