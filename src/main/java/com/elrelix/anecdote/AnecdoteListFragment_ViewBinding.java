package com.elrelix.anecdote;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.etsy.android.grid.StaggeredGridView;
import com.elrelix.R;
import com.elrelix.views.CustomSwipeRefreshLayout;

public class AnecdoteListFragment_ViewBinding implements Unbinder {
  private AnecdoteListFragment target;

  @UiThread
  public AnecdoteListFragment_ViewBinding(AnecdoteListFragment target, View source) {
    this.target = target;

    target.lvAnecdotes = Utils.findRequiredViewAsType(source, R.id.list, "field 'lvAnecdotes'", StaggeredGridView.class);
    target.viewEmpty = Utils.findRequiredView(source, android.R.id.empty, "field 'viewEmpty'");
    target.viewEmptyText = Utils.findRequiredView(source, R.id.fa_tv_empty_text, "field 'viewEmptyText'");
    target.tvTitle = Utils.findOptionalViewAsType(source, R.id.fa_tv_title, "field 'tvTitle'", TextView.class);
    target.swlRefresh = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'swlRefresh'", CustomSwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AnecdoteListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvAnecdotes = null;
    target.viewEmpty = null;
    target.viewEmptyText = null;
    target.tvTitle = null;
    target.swlRefresh = null;
  }
}
