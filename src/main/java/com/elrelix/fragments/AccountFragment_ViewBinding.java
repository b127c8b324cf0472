/*
 * Connects AccountFragment's views and click handlers. The constructor looks up each required view
 * in source by id, stores it in the fragment's fields, and attaches debounced click listeners that
 * call pickPhoto and logout. unbind reverses every step.
 */
package com.elrelix.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrelix.R;

public class AccountFragment_ViewBinding implements Unbinder {
  /**
   * A null target means the bindings are already cleared.
   */
  private AccountFragment target;

  private View choosePictureView;

  private View logoutView;

  @UiThread
  public AccountFragment_ViewBinding(final AccountFragment target, View source) {
    this.target = target;

    // ButterKnife's required lookups throw IllegalStateException, naming the field, when the id is
    // missing or has the wrong type.
    target.mLocation = Utils.findRequiredViewAsType(source, R.id.location, "field 'mLocation'", EditText.class);
    target.mOccupation = Utils.findRequiredViewAsType(source, R.id.occupation, "field 'mOccupation'", EditText.class);
    target.mNewPass = Utils.findRequiredViewAsType(source, R.id.newPass, "field 'mNewPass'", EditText.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.vc_avatar, "field 'mAvatar'", ImageView.class);
    target.mBlured = Utils.findRequiredViewAsType(source, R.id.bluredAvatar, "field 'mBlured'", ImageView.class);
    target.mPseudo = Utils.findRequiredViewAsType(source, R.id.pseudo, "field 'mPseudo'", TextView.class);
    View view;
    // One lookup serves both the choosePicture field and its click handler.
    view = Utils.findRequiredView(source, R.id.choosePicture, "field 'choosePicture' and method 'pickPhoto'");
    target.choosePicture = Utils.castView(view, R.id.choosePicture, "field 'choosePicture'", ImageButton.class);
    choosePictureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pickPhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.logout, "method 'logout'");
    logoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.logout();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountFragment target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLocation = null;
    target.mOccupation = null;
    target.mNewPass = null;
    target.mAvatar = null;
    target.mBlured = null;
    target.mPseudo = null;
    target.choosePicture = null;

    // The listeners are removed so the views no longer reference the fragment.
    choosePictureView.setOnClickListener(null);
    choosePictureView = null;
    logoutView.setOnClickListener(null);
    logoutView = null;
  }
}
