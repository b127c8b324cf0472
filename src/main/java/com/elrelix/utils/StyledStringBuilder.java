/*
 * Extends SpannableStringBuilder with chainable appends that attach one span to exactly the
 * appended text: bold, a foreground color, a text-appearance style, or an image placed on a single
 * space. Every variant goes through appendStyled, which records the start offset before appending
 * and returns the builder.
 */
package com.elrelix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;

/**
 * String builder pour ajouter des messages avec un style donné
 * 
 */
public class StyledStringBuilder extends SpannableStringBuilder {

    /**
     * Empty text adds nothing and no span. EXCLUSIVE_EXCLUSIVE keeps the span from growing over
     * text appended later.
     */
    public StyledStringBuilder appendStyled(CharSequence text, Object style) {
        if (Util.isEmpty(text))
            return this;
        // If the builder holds "ab" and "cd" is appended, the span covers offsets 2 to 4.
        int start = this.length();
        super.append(text);
        this.setSpan(style, start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public StyledStringBuilder appendBold(CharSequence text){
        return appendStyled(text, new StyleSpan(Typeface.BOLD));
    }

    public StyledStringBuilder appendColor(CharSequence text, int color) {
        return appendStyled(text, new ForegroundColorSpan(color));
    }

    public StyledStringBuilder appendStyle(CharSequence text,  Context ctx, int styleId) {
        return appendStyled(text, new TextAppearanceSpan(ctx, styleId));
    }

    public StyledStringBuilder appendImage(Context ctx, int imgId) {
        // The drawable is sized to its intrinsic dimensions and drawn over a single space
        // character that serves as its placeholder.
        Drawable dr = ctx.getResources().getDrawable(imgId);
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        return appendStyled(" ", new DrawableSpan(dr));
    }

    public StyledStringBuilder appendImage(Context ctx, int imgId, int decalage, int alignement) {
        Drawable dr = ctx.getResources().getDrawable(imgId);
        // decalage becomes the top bound while the bottom stays at intrinsic height, so the drawn
        // height is the intrinsic height minus decalage; alignement goes straight to ImageSpan.
        dr.setBounds(0, decalage, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        return appendStyled(" ", new ImageSpan(dr, alignement));
    }
}
