package com.elrelix.anecdote;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elrelix.R;

public class AnecdoteFragment_ViewBinding implements Unbinder {
  private AnecdoteFragment target;

  private View view2131296443;

  private View view2131296442;

  @UiThread
  public AnecdoteFragment_ViewBinding(final AnecdoteFragment target, View source) {
    this.target = target;

    View view;
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.fa_coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.srlRefresh = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'srlRefresh'", SwipeRefreshLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.fa_tv_title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.fa_tv_sub_title, "field 'tvSubTitle'", TextView.class);
    target.viewFakeToolbar = Utils.findRequiredView(source, R.id.fa_fl_fake_toolbar, "field 'viewFakeToolbar'");
    view = Utils.findRequiredView(source, R.id.fab_star, "field 'fabStar' and method 'onStar'");
    target.fabStar = Utils.castView(view, R.id.fab_star, "field 'fabStar'", ImageButton.class);
    view2131296443 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStar();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_comment, "field 'fabComment' and method 'onComment'");
    target.fabComment = Utils.castView(view, R.id.fab_comment, "field 'fabComment'", FloatingActionButton.class);
    view2131296442 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onComment();
      }
    });
    target.viewGroupTitles = Utils.findRequiredViewAsType(source, R.id.fa_ll_titles, "field 'viewGroupTitles'", ViewGroup.class);
    target.ivMedia = Utils.findRequiredViewAsType(source, R.id.fa_iv_media, "field 'ivMedia'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AnecdoteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coordinatorLayout = null;
    target.srlRefresh = null;
    target.tvTitle = null;
    target.tvSubTitle = null;
    target.viewFakeToolbar = null;
    target.fabStar = null;
    target.fabComment = null;
    target.viewGroupTitles = null;
    target.ivMedia = null;

    view2131296443.setOnClickListener(null);
    view2131296443 = null;
    view2131296442.setOnClickListener(null);
    view2131296442 = null;
  }
}
