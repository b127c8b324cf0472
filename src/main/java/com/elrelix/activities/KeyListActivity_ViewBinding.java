/*
 * Binds KeyListActivity's list, image and title views, all required, so a missing one throws
 * during binding. The views are looked up either under an explicit root or, through the
 * one-argument constructor, under the window's decor view. unbind nulls them and throws
 * IllegalStateException on a second call.
 */
package com.elrelix.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class KeyListActivity_ViewBinding implements Unbinder {
  private KeyListActivity target;

  @UiThread
  public KeyListActivity_ViewBinding(KeyListActivity target) {
    // The decor view is the root of the whole window, so views set through setMainContentView are
    // found under it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public KeyListActivity_ViewBinding(KeyListActivity target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", ListView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.akl_tv_title, "field 'mTvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    KeyListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mImage = null;
    target.mTvTitle = null;
  }
}
