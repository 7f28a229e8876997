/*
 * Draws a stroked circle at the last reported pointer position, but only while hovered or pressed,
 * switching to a highlight colour while highlighted. The radius is baseRadius × scale, and both
 * setters recompute it, so they can be called in either order.
 */
package com.evritia.skedio.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.evritia.skedio.util.Point2D;

import java.util.concurrent.atomic.AtomicReference;

public class CursorDot {
    private Paint normalPaint = new Paint();
    private Paint highlightPaint;
    private Paint paint;

    /**
     * setPosition swaps in a whole new Point2D atomically, so draw always reads one matching x/y
     * pair, even from another thread.
     */
    private AtomicReference<Point2D> position;
    private float scale, baseRadius, radius;

    private boolean hovered;
    private boolean pressed;

    // Constructor
    public CursorDot(int mainColor, int highlightColor)
    {
        normalPaint.setColor(mainColor);
        normalPaint.setAntiAlias(true);
        normalPaint.setStrokeWidth(2f);
        normalPaint.setStyle(Paint.Style.STROKE);

        // Copies the normal paint's settings and differs only in colour.
        highlightPaint = new Paint(normalPaint);
        highlightPaint.setColor(highlightColor);

        paint = normalPaint;

        scale = 1f;

        position = new AtomicReference<Point2D>(new Point2D(0f, 0f));
    }

    public void setBaseRadius(float size)
    {
        baseRadius = size;
        radius = size*scale;
    }

    public void setPosition(float x, float y)
    {
        position.set(new Point2D(x, y));
    }

    public void draw(Canvas canvas)
    {
        // Pressed alone also draws, using whichever paint setHighlighted last chose.
        if(hovered || pressed)
        {
            Point2D point = position.get();
            canvas.drawCircle(point.x, point.y, radius, paint);
        }
    }


    // Setters
    public void setHighlighted(boolean highlighted)
    {
        hovered = highlighted;

        paint = highlighted ?
                highlightPaint : normalPaint;
    }

    public void setScale(float newScale)
    {
        scale = newScale;
        radius = baseRadius*scale;
    }

    public void setPressed(boolean val)
    {
        pressed = val;
    }
}
