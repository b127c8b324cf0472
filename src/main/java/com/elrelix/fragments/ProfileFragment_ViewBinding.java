/*
 * Binds a ProfileFragment to its layout. The constructor looks up each required view, stores eight
 * of them in the fragment's fields, and attaches debounced click listeners to three views. The
 * avatar opens showBigAvatar, the anecdote count opens showUserFacts, and the report label calls
 * reportUser. unbind clears the fields and the listeners and throws if it is called a second time.
 */
package com.elrelix.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrelix.R;

public class ProfileFragment_ViewBinding implements Unbinder {
  private ProfileFragment target;

  private View view2131296338;

  private View view2131296747;

  private View view2131296735;

  @UiThread
  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    this.target = target;

    View view;
    target.ivBlurred = Utils.findRequiredViewAsType(source, R.id.bluredAvatar, "field 'ivBlurred'", ImageView.class);
    // The avatar view is looked up once and then serves twice: it is cast into the field and it
    // also gets the click listener.
    view = Utils.findRequiredView(source, R.id.vc_avatar, "field 'ivAvatar' and method 'showBigAvatar'");
    target.ivAvatar = Utils.castView(view, R.id.vc_avatar, "field 'ivAvatar'", ImageView.class);
    view2131296747 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showBigAvatar();
      }
    });
    target.tvPseudo = Utils.findRequiredViewAsType(source, R.id.pseudo, "field 'tvPseudo'", TextView.class);
    target.tvCity = Utils.findRequiredViewAsType(source, R.id.city, "field 'tvCity'", TextView.class);
    target.tvJob = Utils.findRequiredViewAsType(source, R.id.job, "field 'tvJob'", TextView.class);
    target.tvRegistered = Utils.findRequiredViewAsType(source, R.id.registered_date, "field 'tvRegistered'", TextView.class);
    target.tvCommentCount = Utils.findRequiredViewAsType(source, R.id.comment_count, "field 'tvCommentCount'", TextView.class);
    // The anecdote count is both a text field and the trigger for showUserFacts, so one lookup
    // serves both uses.
    view = Utils.findRequiredView(source, R.id.anecdote_count, "field 'tvAnecdoteCount' and method 'showUserFacts'");
    target.tvAnecdoteCount = Utils.castView(view, R.id.anecdote_count, "field 'tvAnecdoteCount'", TextView.class);
    view2131296338 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showUserFacts();
      }
    });
    // The report view has no fragment field; it is kept here only so unbind can detach its
    // listener.
    view = Utils.findRequiredView(source, R.id.tv_report_user, "method 'reportUser'");
    view2131296735 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reportUser();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileFragment target = this.target;
    // A null target means the bindings were already cleared, so calling unbind again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBlurred = null;
    target.ivAvatar = null;
    target.tvPseudo = null;
    target.tvCity = null;
    target.tvJob = null;
    target.tvRegistered = null;
    target.tvCommentCount = null;
    target.tvAnecdoteCount = null;

    // The listeners are removed after the fields are cleared, using the views held in this
    // binding.
    view2131296747.setOnClickListener(null);
    view2131296747 = null;
    view2131296338.setOnClickListener(null);
    view2131296338 = null;
    view2131296735.setOnClickListener(null);
    view2131296735 = null;
  }
}
