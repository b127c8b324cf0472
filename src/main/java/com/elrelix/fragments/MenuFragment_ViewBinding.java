/*
 * Binds MenuFragment's views by id and wires its clicks. The constructor stores the three
 * counters, the user name, the avatar and the header in the fragment's fields, then attaches a
 * debounced click listener that calls setHasSelected to the header and fourteen menu entries,
 * keeping each clickable view in its own field. unbind reverses this once: it nulls the fragment's
 * fields and removes each listener, and a second call is refused.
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

public class MenuFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment; unbind sets it to null, and that is how a repeated unbind is detected.
   */
  private MenuFragment target;

  /**
   * Each field of this kind holds one clickable view found in the constructor, so unbind can
   * remove its listener without searching again.
   */
  private View view2131296522;

  private View view2131296523;

  private View view2131296524;

  private View view2131296525;

  private View view2131296526;

  private View view2131296527;

  private View view2131296517;

  private View view2131296518;

  private View view2131296528;

  private View view2131296529;

  private View view2131296530;

  private View view2131296531;

  private View view2131296532;

  private View view2131296519;

  private View view2131296745;

  /**
   * Must run on the UI thread. Each lookup throws if the id is missing from source or the view has
   * the wrong type, and the quoted text names the field or method in that error.
   */
  @UiThread
  public MenuFragment_ViewBinding(final MenuFragment target, View source) {
    this.target = target;

    View view;
    target.mModerateCounter = Utils.findRequiredViewAsType(source, R.id.moderate_counter, "field 'mModerateCounter'", TextView.class);
    target.mCommentsCounter = Utils.findRequiredViewAsType(source, R.id.comments_counter, "field 'mCommentsCounter'", TextView.class);
    target.mUnreadCounter = Utils.findRequiredViewAsType(source, R.id.unread_counter, "field 'mUnreadCounter'", TextView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.username, "field 'mUserName'", TextView.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.vc_avatar, "field 'mAvatar'", ImageView.class);
    // R.id.user is both bound to drawerHeader and clickable, so it gets a fragment field and a
    // listener, and its view is kept in view2131296745.
    view = Utils.findRequiredView(source, R.id.user, "field 'drawerHeader' and method 'setHasSelected'");
    target.drawerHeader = view;
    view2131296745 = view;
    // DebouncingOnClickListener drops further clicks until a posted reset runs on the main thread,
    // so rapid taps reach setHasSelected once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    // Each menu entry below follows the same pattern: a required lookup, the view kept in its
    // field, and clicks forwarded to setHasSelected with the clicked view.
    view = Utils.findRequiredView(source, R.id.menu_news, "method 'setHasSelected'");
    view2131296527 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_top, "method 'setHasSelected'");
    view2131296531 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_comments, "method 'setHasSelected'");
    view2131296518 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_random, "method 'setHasSelected'");
    view2131296528 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_stared, "method 'setHasSelected'");
    view2131296530 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_unread, "method 'setHasSelected'");
    view2131296532 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_blog, "method 'setHasSelected'");
    view2131296517 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_new_anecdote, "method 'setHasSelected'");
    view2131296526 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_contact, "method 'setHasSelected'");
    view2131296519 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_settings, "method 'setHasSelected'");
    view2131296529 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_legal, "method 'setHasSelected'");
    view2131296524 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_keywords, "method 'setHasSelected'");
    view2131296525 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_geoloc, "method 'setHasSelected'");
    view2131296523 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
    // Only the header and the menu entries get listeners; the counter, name and avatar views are
    // bound without one.
    view = Utils.findRequiredView(source, R.id.menu_moderate, "method 'setHasSelected'");
    view2131296522 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHasSelected(p0);
      }
    });
  }

  /**
   * Clears the bindings once; a second call throws IllegalStateException because target is already
   * null.
   */
  @Override
  @CallSuper
  public void unbind() {
    MenuFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the check above catches any repeated call.
    this.target = null;

    // After this, the fragment no longer points at the views of this binding.
    target.mModerateCounter = null;
    target.mCommentsCounter = null;
    target.mUnreadCounter = null;
    target.mUserName = null;
    target.mAvatar = null;
    target.drawerHeader = null;

    // Removing each listener drops the view's reference, through the anonymous listener, back to
    // the fragment.
    view2131296745.setOnClickListener(null);
    view2131296745 = null;
    view2131296527.setOnClickListener(null);
    view2131296527 = null;
    view2131296531.setOnClickListener(null);
    view2131296531 = null;
    view2131296518.setOnClickListener(null);
    view2131296518 = null;
    view2131296528.setOnClickListener(null);
    view2131296528 = null;
    view2131296530.setOnClickListener(null);
    view2131296530 = null;
    view2131296532.setOnClickListener(null);
    view2131296532 = null;
    view2131296517.setOnClickListener(null);
    view2131296517 = null;
    view2131296526.setOnClickListener(null);
    view2131296526 = null;
    view2131296519.setOnClickListener(null);
    view2131296519 = null;
    view2131296529.setOnClickListener(null);
    view2131296529 = null;
    view2131296524.setOnClickListener(null);
    view2131296524 = null;
    view2131296525.setOnClickListener(null);
    view2131296525 = null;
    view2131296523.setOnClickListener(null);
    view2131296523 = null;
    view2131296522.setOnClickListener(null);
    view2131296522 = null;
  }
}
