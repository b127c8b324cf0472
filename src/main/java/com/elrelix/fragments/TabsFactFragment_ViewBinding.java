/*
 * Binds the pager and sliding tab layout of a TabsFactFragment to their ids in the given root
 * view, and nulls them on unbind. Both lookups are required, and a second unbind throws because
 * the target has already been cleared.
 */
package com.elrelix.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;
import com.elrelix.views.SlidingTabLayout;

public class TabsFactFragment_ViewBinding implements Unbinder {
  private TabsFactFragment target;

  @UiThread
  public TabsFactFragment_ViewBinding(TabsFactFragment target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.sliding_tabs, "field 'mTabLayout'", SlidingTabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TabsFactFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mTabLayout = null;
  }
}
