/*
 * Binds each SubmitFactFragment view field to the view with the matching id in the given root, and
 * clears those fields again on unbind. Each lookup is required, so a layout missing one of these
 * ids fails the binding instead of leaving a field null.
 */
package com.elrelix.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class SubmitFactFragment_ViewBinding implements Unbinder {
  private SubmitFactFragment target;

  @UiThread
  public SubmitFactFragment_ViewBinding(SubmitFactFragment target, View source) {
    this.target = target;

    // The description string names the field in the error raised when the id is missing or has the
    // wrong type.
    target.mSummary = Utils.findRequiredViewAsType(source, R.id.summary, "field 'mSummary'", EditText.class);
    target.mDetail = Utils.findRequiredViewAsType(source, R.id.detail, "field 'mDetail'", EditText.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'mEmail'", EditText.class);
    target.emailContainer = Utils.findRequiredView(source, R.id.email_container, "field 'emailContainer'");
    target.mSources = Utils.findRequiredViewAsType(source, R.id.sources, "field 'mSources'", LinearLayout.class);
    target.mFactTextCount = Utils.findRequiredViewAsType(source, R.id.fact_count, "field 'mFactTextCount'", TextView.class);
    target.mRules = Utils.findRequiredViewAsType(source, R.id.rules, "field 'mRules'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubmitFactFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSummary = null;
    target.mDetail = null;
    target.mEmail = null;
    target.emailContainer = null;
    target.mSources = null;
    target.mFactTextCount = null;
    target.mRules = null;
  }
}
