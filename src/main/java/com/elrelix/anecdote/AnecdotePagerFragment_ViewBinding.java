/*
 * Binds the pager fragment's pager and empty-state text view from an inflated view using Butter
 * Knife, and clears them again on unbind. The constructor fills the target's fields, and unbind
 * nulls them.
 */
package com.elrelix.anecdote;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class AnecdotePagerFragment_ViewBinding implements Unbinder {
  private AnecdotePagerFragment target;

  @UiThread
  public AnecdotePagerFragment_ViewBinding(AnecdotePagerFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // field name appears in that error.
    target.mPager = Utils.findRequiredViewAsType(source, R.id.ffp_pager, "field 'mPager'", ViewPager.class);
    target.mTvEmpty = Utils.findRequiredViewAsType(source, R.id.ffp_tv_empty, "field 'mTvEmpty'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AnecdotePagerFragment target = this.target;
    // Because target is cleared first, a second unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mTvEmpty = null;
  }
}
