package com.elrelix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The circle of CircleTransform with a white ring around it, a twentieth of the size wide.
 */
public class CircleBorderTransform extends CircleTransform {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = super.transform(source);
        float size = result.getWidth();
        float border = size / 20f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(border);
        new Canvas(result).drawCircle(size / 2f, size / 2f, (size - border) / 2f, paint);
        return result;
    }

    @Override
    public String key() {
        return "circle_border";
    }
}
