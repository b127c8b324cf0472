/*
 * Fills ContactFragment's email, body and contact-information fields from the inflated view by id
 * when ButterKnife.bind runs in onViewCreated, and clears them on unbind.
 */
package com.elrelix.fragments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class ContactFragment_ViewBinding implements Unbinder {
	private ContactFragment target;

	@UiThread
	public ContactFragment_ViewBinding(ContactFragment target, View source) {
		this.target = target;

		// Each lookup throws, naming the field, if the view is missing or has another type, so the
		// layout must hold all three ids.
		target.mEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'mEmail'", AutoCompleteTextView.class);
		target.mBody = Utils.findRequiredViewAsType(source, R.id.body, "field 'mBody'", EditText.class);
		target.mContactInfo = Utils.findRequiredViewAsType(source,
		                                                   R.id.contact_information,
		                                                   "field 'mContactInfo'",
		                                                   TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		ContactFragment target = this.target;
		// A second unbind throws; target is cleared before the fields, so a repeat call finds
		// null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mEmail = null;
		target.mBody = null;
		target.mContactInfo = null;
	}
}
