/*
 * Stacks a centred label and a hidden small spinner in one frame. initWithPackage shows the
 * package's identifier, and setLoading swaps the label for the spinner, or back again.
 */
package com.elrelix.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.revenuecat.purchases.Package;
import com.elrelix.utils.UI;

/**
 * One package of the paywall: its name, replaced by a small spinner while its purchase runs.
 */
public class SubscriptionButton extends FrameLayout {

    private final TextView mText;
    private final ProgressBar mProgress;

    public SubscriptionButton(Context context) {
        super(context);
        int padding = UI.px(context, 16);
        setPadding(padding, padding, padding, padding);

        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Uses the platform's small spinner style, so it fits within the button's padding.
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(View.GONE);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void initWithPackage(Package pack) {
        mText.setText(pack.getIdentifier());
    }

    public void setLoading(boolean loading) {
        // The label is made INVISIBLE rather than GONE, so it keeps its size and the button does
        // not shrink while the spinner shows.
        mText.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
