/*
 * Binds the views of an anecdote row to the fields of an AnecdoteListItem.AnecdoteHolder and
 * clears them again, as a ButterKnife Unbinder. The constructor looks up each view by id inside
 * the given source view and stores it in the holder. Most lookups are optional, so a layout
 * without that id leaves the field null. summary, voteUp and voteDown are required, so the lookup
 * fails if the layout lacks them. unbind releases every reference and can succeed only once per
 * binding.
 */
package com.elrelix.adapter.items;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class AnecdoteListItem$AnecdoteHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; unbind sets this to null so a second unbind call can be detected.
   */
  private AnecdoteListItem.AnecdoteHolder target;

  @UiThread
  public AnecdoteListItem$AnecdoteHolder_ViewBinding(AnecdoteListItem.AnecdoteHolder target,
      View source) {
    this.target = target;

    // An optional lookup leaves the field null when the layout has no view with that id, so
    // callers must null-check these fields or only use them on layouts that contain them.
    target.flPremiumClick = Utils.findOptionalViewAsType(source, R.id.fl_premium_click, "field 'flPremiumClick'", FrameLayout.class);
    target.ivAvatar = Utils.findOptionalViewAsType(source, R.id.lia_iv_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvAuthor = Utils.findOptionalViewAsType(source, R.id.lia_tv_anecdote_author, "field 'tvAuthor'", TextView.class);
    target.tvPublicationDate = Utils.findOptionalViewAsType(source, R.id.lia_tv_anecdote_publication_date, "field 'tvPublicationDate'", TextView.class);
    target.hasImage = Utils.findOptionalViewAsType(source, R.id.hasImage, "field 'hasImage'", ImageView.class);
    target.hasBody = Utils.findOptionalViewAsType(source, R.id.hasBody, "field 'hasBody'", ImageView.class);
    target.hasVideo = Utils.findOptionalViewAsType(source, R.id.hasVideo, "field 'hasVideo'", ImageView.class);
    target.flPremium = Utils.findOptionalViewAsType(source, R.id.fl_premium, "field 'flPremium'", FrameLayout.class);
    // These three are required because AnecdoteListItem.render and setVoteValue use summary and
    // both vote checkboxes on every item without null checks.
    target.summary = Utils.findRequiredViewAsType(source, R.id.summary, "field 'summary'", TextView.class);
    target.commentCount = Utils.findOptionalViewAsType(source, R.id.comment_count, "field 'commentCount'", TextView.class);
    target.voteUp = Utils.findRequiredViewAsType(source, R.id.anecdote_vote_up, "field 'voteUp'", CheckBox.class);
    target.voteDown = Utils.findRequiredViewAsType(source, R.id.anecdote_vote_down, "field 'voteDown'", CheckBox.class);
    target.btnShare = Utils.findOptionalViewAsType(source, R.id.lia_btn_share, "field 'btnShare'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AnecdoteListItem.AnecdoteHolder target = this.target;
    // A second call finds target already cleared by the first and throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flPremiumClick = null;
    target.ivAvatar = null;
    target.tvAuthor = null;
    target.tvPublicationDate = null;
    target.hasImage = null;
    target.hasBody = null;
    target.hasVideo = null;
    target.flPremium = null;
    target.summary = null;
    target.commentCount = null;
    target.voteUp = null;
    target.voteDown = null;
    target.btnShare = null;
  }
}
