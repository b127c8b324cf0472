/*
 * Binds the login field and avatar checkbox of SignupFacebookActivity by id into its fields,
 * searching under the window's decor view when no root is given. unbind clears both fields and the
 * stored target, so a second call throws IllegalStateException.
 */
package com.elrelix.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class SignupFacebookActivity_ViewBinding implements Unbinder {
  private SignupFacebookActivity target;

  @UiThread
  public SignupFacebookActivity_ViewBinding(SignupFacebookActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignupFacebookActivity_ViewBinding(SignupFacebookActivity target, View source) {
    this.target = target;

    target.mLogin = Utils.findRequiredViewAsType(source, R.id.login, "field 'mLogin'", EditText.class);
    target.mUseAvatar = Utils.findRequiredViewAsType(source, R.id.useAvatar, "field 'mUseAvatar'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignupFacebookActivity target = this.target;
    // Target is nulled right after this check, which is what turns a repeated unbind into an
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLogin = null;
    target.mUseAvatar = null;
  }
}
