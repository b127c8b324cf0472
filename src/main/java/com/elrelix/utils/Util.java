package com.elrelix.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class Util {

    public static <T> boolean contains(T[] array, T value) {
        for (T item : array) {
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for null or empty text.
     */
    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static String join(Iterable<?> values, String separator) {
        return TextUtils.join(separator, values);
    }

    /**
     * Paints the drawable's shape in the given colour. The drawable is mutated, so its bounds stay
     * and other users of the same resource keep their colour.
     */
    public static Drawable replaceColor(Context context, Drawable drawable, int color) {
        Drawable replaced = drawable.mutate();
        replaced.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return replaced;
    }
}
