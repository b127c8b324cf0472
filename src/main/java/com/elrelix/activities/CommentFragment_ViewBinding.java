/*
 * Binds CommentFragment's view fields and clears them again. The edit box, source comment and
 * rules view are required and throw if absent. The quoted-comment block, title and send button are
 * looked up optionally and stay null in layouts that lack them. unbind nulls every field and
 * refuses a second call.
 */
package com.elrelix.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;
import com.elrelix.views.CommentView;

public class CommentFragment_ViewBinding implements Unbinder {
  private CommentFragment target;

  @UiThread
  public CommentFragment_ViewBinding(CommentFragment target, View source) {
    this.target = target;

    target.mCommentText = Utils.findRequiredViewAsType(source, android.R.id.edit, "field 'mCommentText'", EditText.class);
    target.fromCommentLayout = source.findViewById(R.id.from_comment);
    target.mCommentView = Utils.findRequiredViewAsType(source, R.id.source_comment, "field 'mCommentView'", CommentView.class);
    target.mTitleView = Utils.findOptionalViewAsType(source, R.id.fa_tv_title, "field 'mTitleView'", TextView.class);
    target.mSendComment = source.findViewById(R.id.sendComment);
    target.mRules = Utils.findRequiredViewAsType(source, R.id.rules, "field 'mRules'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommentFragment target = this.target;
    // Clearing target first makes any later unbind throw instead of silently running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCommentText = null;
    target.fromCommentLayout = null;
    target.mCommentView = null;
    target.mTitleView = null;
    target.mSendComment = null;
    target.mRules = null;
  }
}
