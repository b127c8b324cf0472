/*
 * Binds a ModerateFragment to its inflated layout. The constructor finds each required view in the
 * source view and stores it in the fragment's fields. It also gives the good and bad views
 * debounced click listeners that both call onVote with the clicked view. unbind undoes this by
 * clearing the fragment's fields and detaching both listeners. It may run only once, because it
 * clears target and a second call then throws.
 */
package com.elrelix.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrelix.R;

public class ModerateFragment_ViewBinding implements Unbinder {
  private ModerateFragment target;

  /**
   * Holds the good view so unbind can remove its click listener after the fragment field has been
   * cleared.
   */
  private View view2131296465;

  private View view2131296344;

  @UiThread
  public ModerateFragment_ViewBinding(final ModerateFragment target, View source) {
    this.target = target;

    View view;
    target.mSummary = Utils.findRequiredViewAsType(source, R.id.anecdote, "field 'mSummary'", TextView.class);
    target.mPreviousVoteText = Utils.findRequiredViewAsType(source, R.id.previousVoteText, "field 'mPreviousVoteText'", TextView.class);
    target.mPreviousVoteResult = Utils.findRequiredViewAsType(source, R.id.previousVoteResult, "field 'mPreviousVoteResult'", TextView.class);
    target.mEmpty = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'mEmpty'", TextView.class);
    target.mContent = Utils.findRequiredView(source, R.id.vc_ll_content, "field 'mContent'");
    // Both vote views share the onVote handler, so onVote has to tell good from bad by the view it
    // receives.
    view = Utils.findRequiredView(source, R.id.good, "field 'mGood' and method 'onVote'");
    target.mGood = view;
    view2131296465 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVote(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bad, "field 'mBad' and method 'onVote'");
    target.mBad = view;
    view2131296344 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVote(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ModerateFragment target = this.target;
    // A cleared target means unbind already ran, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSummary = null;
    target.mPreviousVoteText = null;
    target.mPreviousVoteResult = null;
    target.mEmpty = null;
    target.mContent = null;
    target.mGood = null;
    target.mBad = null;

    view2131296465.setOnClickListener(null);
    view2131296465 = null;
    view2131296344.setOnClickListener(null);
    view2131296344 = null;
  }
}
