package com.elrelix.utils;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Draws a drawable in place of the text it spans. The caller sets the drawable's bounds.
 */
public class DrawableSpan extends DynamicDrawableSpan {

    private final Drawable mDrawable;

    public DrawableSpan(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }
}
