/*
 * Connects a CommentView to the views inside it; ButterKnife.bind in CommentView reaches this
 * class. The constructor fills each annotated field by id, failing for a missing required view
 * while the quote may stay null, and attaches debounced click listeners to the vote, reply, report
 * and modify buttons that call the matching CommentView methods. The button views are kept so
 * unbind can detach their listeners after nulling every field, and unbind may run only once.
 */
package com.elrelix.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrelix.R;

public class CommentView_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind; its null value is how a second unbind is detected.
   */
  private CommentView target;

  /**
   * Held only so unbind can remove the listeners these views were given.
   */
  private View voteUpView;
  private View voteDownView;
  private View replyView;
  private View reportView;
  private View modifyView;

  @UiThread
  public CommentView_ViewBinding(CommentView target) {
    // CommentView inflates its layout into itself, so it serves as both target and lookup root.
    this(target, target);
  }

  @UiThread
  public CommentView_ViewBinding(final CommentView target, View source) {
    this.target = target;

    View view;
    target.avatar = Utils.findRequiredViewAsType(source, R.id.vc_avatar, "field 'avatar'", ImageView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.comment = Utils.findRequiredViewAsType(source, R.id.comment, "field 'comment'", LinkEnabledTextView.class);
    target.quote = Utils.findOptionalViewAsType(source, R.id.quote, "field 'quote'", CitationView.class);
    target.actionAnchor = Utils.findRequiredViewAsType(source, R.id.actions_anchor, "field 'actionAnchor'", LinearLayout.class);
    target.content = Utils.findRequiredView(source, R.id.vc_ll_content, "field 'content'");
    target.llVoteAndReply = Utils.findRequiredViewAsType(source, R.id.vc_ll_vote_and_reply, "field 'llVoteAndReply'", LinearLayout.class);
    // Each vote button is looked up once and used both for its field, through a type-checked cast,
    // and for its click listener.
    view = Utils.findRequiredView(source, R.id.vc_ib_vote_up, "field 'ivVoteUp' and method 'voteUp'");
    target.ivVoteUp = Utils.castView(view, R.id.vc_ib_vote_up, "field 'ivVoteUp'", ImageButton.class);
    voteUpView = view;
    // Taps go through ButterKnife's DebouncingOnClickListener, which drops rapid repeat clicks
    // before they reach voteUp.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.voteUp();
      }
    });
    target.tvVoteCount = Utils.findRequiredViewAsType(source, R.id.voteCount, "field 'tvVoteCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.vc_ib_vote_down, "field 'ivVoteDown' and method 'voteDown'");
    target.ivVoteDown = Utils.castView(view, R.id.vc_ib_vote_down, "field 'ivVoteDown'", ImageButton.class);
    voteDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.voteDown();
      }
    });
    target.llVoteAndModify = Utils.findRequiredViewAsType(source, R.id.vc_ll_vote_and_modify, "field 'llVoteAndModify'", LinearLayout.class);
    target.tvOwnCommentVoteCount = Utils.findRequiredViewAsType(source, R.id.vote_count_own_comment, "field 'tvOwnCommentVoteCount'", TextView.class);
    // Reply, report and modify have no field, only a handler, so only the view reference is kept.
    view = Utils.findRequiredView(source, R.id.vc_ib_reply, "method 'reply'");
    replyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reply();
      }
    });
    view = Utils.findRequiredView(source, R.id.vc_ib_report, "method 'report'");
    reportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.report();
      }
    });
    view = Utils.findRequiredView(source, R.id.vc_btn_modify, "method 'modify'");
    modifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.modify();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CommentView target = this.target;
    // The target is cleared before the fields, so a second call stops at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.username = null;
    target.date = null;
    target.comment = null;
    target.quote = null;
    target.actionAnchor = null;
    target.content = null;
    target.llVoteAndReply = null;
    target.ivVoteUp = null;
    target.tvVoteCount = null;
    target.ivVoteDown = null;
    target.llVoteAndModify = null;
    target.tvOwnCommentVoteCount = null;

    // Removing the listeners breaks the link from these buttons back to the CommentView.
    voteUpView.setOnClickListener(null);
    voteUpView = null;
    voteDownView.setOnClickListener(null);
    voteDownView = null;
    replyView.setOnClickListener(null);
    replyView = null;
    reportView.setOnClickListener(null);
    reportView = null;
    modifyView.setOnClickListener(null);
    modifyView = null;
  }
}
