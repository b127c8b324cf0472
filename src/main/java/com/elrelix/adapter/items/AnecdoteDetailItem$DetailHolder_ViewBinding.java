/*
 * Fills DetailHolder's own view fields from the source layout by id, after the parent binding has
 * filled the inherited AnecdoteHolder fields. Required views must exist, while ll_sources may be
 * absent and then left null. unbind clears these fields before running the parent unbind, and a
 * second call throws because target is already null.
 */
package com.elrelix.adapter.items;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.elrelix.R;

public class AnecdoteDetailItem$DetailHolder_ViewBinding extends AnecdoteListItem$AnecdoteHolder_ViewBinding {
  private AnecdoteDetailItem.DetailHolder target;

  @UiThread
  public AnecdoteDetailItem$DetailHolder_ViewBinding(AnecdoteDetailItem.DetailHolder target,
      View source) {
    super(target, source);

    this.target = target;

    target.tvFull = Utils.findRequiredViewAsType(source, R.id.full_anecdote, "field 'tvFull'", TextView.class);
    target.tvSource = Utils.findRequiredViewAsType(source, R.id.sources, "field 'tvSource'", TextView.class);
    target.llSources = Utils.findOptionalViewAsType(source, R.id.ll_sources, "field 'llSources'", LinearLayout.class);
    target.viewMore = Utils.findRequiredView(source, R.id.more_facts, "field 'viewMore'");
  }

  @Override
  public void unbind() {
    AnecdoteDetailItem.DetailHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFull = null;
    target.tvSource = null;
    target.llSources = null;
    target.viewMore = null;

    super.unbind();
  }
}
