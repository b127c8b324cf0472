/*
 * Binds ChooseLoginActivity's five view fields and its two click handlers from a root view, and
 * undoes both in unbind. The one-argument constructor uses the window's decor view as the root, so
 * it needs the content view already set. Clicks go through DebouncingOnClickListener before
 * calling login() or signin(). The two clickable views are also kept here so that unbind can
 * detach their listeners.
 */
package com.elrelix.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrelix.R;

public class ChooseLoginActivity_ViewBinding implements Unbinder
{
  private ChooseLoginActivity target;

  private View loginView;

  private View signinView;

  @UiThread
  public ChooseLoginActivity_ViewBinding(ChooseLoginActivity target)
  {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseLoginActivity_ViewBinding(final ChooseLoginActivity target, View source)
  {
    this.target = target;

    View view;
    // Fails with this description if the layout has no such view. The description names both the
    // field and the method that depend on it.
    view = Utils.findRequiredView(source, R.id.login, "field 'mLoginButton' and method 'login'");
    target.mLoginButton = view;
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clicked)
      {
        target.login();
      }
    });
    view = Utils.findRequiredView(source, R.id.signin, "field 'mSigninButton' and method 'signin'");
    target.mSigninButton = view;
    signinView = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clicked)
      {
        target.signin();
      }
    });
    // The typed lookup also checks that the found view is of the given class before it is
    // assigned.
    target.mBlured = Utils.findRequiredViewAsType(source, R.id.blured, "field 'mBlured'", ImageView.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.vc_avatar, "field 'mAvatar'", ImageView.class);
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeader'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind()
  {
    ChooseLoginActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginButton = null;
    target.mSigninButton = null;
    target.mBlured = null;
    target.mAvatar = null;
    target.mHeader = null;

    // Removing the listeners drops the anonymous classes that hold the activity, so the views no
    // longer keep it reachable.
    loginView.setOnClickListener(null);
    loginView = null;
    signinView.setOnClickListener(null);
    signinView = null;
  }
}
