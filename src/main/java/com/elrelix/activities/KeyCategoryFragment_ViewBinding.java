/*
 * Binds KeyCategoryFragment's grid RecyclerView, which is required, so binding throws if the
 * layout lacks R.id.grid. unbind clears it and throws if the bindings were already cleared.
 */
package com.elrelix.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class KeyCategoryFragment_ViewBinding implements Unbinder {
  private KeyCategoryFragment target;

  @UiThread
  public KeyCategoryFragment_ViewBinding(KeyCategoryFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.grid, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    KeyCategoryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
