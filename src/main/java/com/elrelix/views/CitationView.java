/*
 * Shows a quoted parent comment as the author's name in bold, a localized "wrote" label, then the
 * body in grey, collapsed to its first 60 characters plus "(...)". setCitationComment binds a
 * comment, or hides the view for null, and for bodies over the limit puts a click listener on the
 * container that calls onCitationClick, which switches between the full and the collapsed body.
 * The truncated flag is the state these two share and records whether the collapsed text is on
 * screen; init must run first so the text view and colour exist.
 */
package com.elrelix.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrelix.R;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.fragments.SettingsFragment;
import com.elrelix.utils.StyledStringBuilder;

public class CitationView extends LinearLayout {

	/**
	 * True while the collapsed text is on screen; each click on a long quote inverts it.
	 */
	private boolean truncated = true;
	private int textColor;
	private static final int TWO_LINES_CHAR = 60;
	private TextView mCitation;

	/**
	 * Rebuilds the whole text instead of editing it: when collapsed it shows the full body,
	 * otherwise it collapses again, so a 100-character body becomes characters 0 to 59 plus
	 * "(...)".
	 */
	private void onCitationClick(AnecdoteComment e, View view) {
		StyledStringBuilder text = new StyledStringBuilder()
				.appendBold(e.getAuthor().getUsername())
				.appendBold(" ").appendBold(
						getContext().getString(R.string.comment_quote_wrote)).appendBold(
						"\n");
		if (truncated) {
			text.appendColor(e.getBody(), textColor);
			truncated = false;
		} else {
			if (e.getBody().length() > TWO_LINES_CHAR) {
				String textTwoLines = e.getBody().substring(0, TWO_LINES_CHAR)
						+ "(...)";
				text.appendColor(textTwoLines, textColor);
			}else{
				text.appendColor(e.getBody(), textColor);
			}
			truncated = true;
		}
		mCitation.setText(text);
		mCitation.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
                SettingsFragment.getTextSize(mCitation.getContext())
        );
		mCitation.invalidate();
	}
	
	private void init(Context context){
		inflate(context, R.layout.citation_view, this);
		this.setEnabled(true);
		this.setClickable(true);
		mCitation = (TextView) this.findViewById(R.id.quote_text);
		textColor = Color.parseColor("#747474");
		truncated = true;
	}

	public void setCitationComment(final AnecdoteComment e) {
		if (e == null) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		StyledStringBuilder text = new StyledStringBuilder()
				.appendBold(e.getAuthor().getUsername())
				.appendBold(" ").appendBold(
						getContext().getString(R.string.comment_quote_wrote)).appendBold(
						"\n");
		if (e.getBody().length() > TWO_LINES_CHAR) {
			String textTwoLines = e.getBody().substring(0, TWO_LINES_CHAR) + "(...)";
			text.appendColor(textTwoLines, textColor);

		} else {
			text.appendColor(e.getBody(), textColor);
		}
		mCitation.setEllipsize(TextUtils.TruncateAt.END);
		mCitation.setText(text);
		truncated = true;
		mCitation.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsFragment
				.getTextSize(mCitation.getContext()));
		mCitation.invalidate();
        // Bodies of 60 characters or fewer are never cut, so clicks are disabled and any listener
        // left from an earlier binding is removed.
        if (e.getBody().length() <= TWO_LINES_CHAR) {
            setClickable(false);
            findViewById(R.id.vc_fl_container).setOnClickListener(null);
        }else{
            setClickable(true);
            findViewById(R.id.vc_fl_container).setOnClickListener(v -> CitationView.this.onCitationClick(e, v));
        }
	}
	
	public CitationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CitationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

}
