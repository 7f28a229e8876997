/*
 * Draws a bitmap turned by a settable angle in degrees, rotating the canvas around a fixed pivot
 * before the usual bitmap draw.
 */
package com.evritia.skedio.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * Extension of <code>BitmapDrawable</code> that specifies an arbitrary rotation angle (in degrees).
 */
public class RotatableBitmapDrawable extends BitmapDrawable {
    private float rotation;
    private float pivotX;
    private float pivotY;

    public RotatableBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        // Pivot is set once from the bitmap size: a 100x60 bitmap gives (50, 30).
        pivotX = bitmap.getWidth() * 0.5f;
        pivotY = bitmap.getHeight() * 0.5f;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring keeps the rotation from affecting later drawing on this canvas.
        canvas.save();
        canvas.rotate(rotation, pivotX, pivotY);
        super.draw(canvas);
        canvas.restore();
    }
}
