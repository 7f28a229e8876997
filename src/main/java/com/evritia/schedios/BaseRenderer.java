/*
 * Draws sketch shapes onto an Android Canvas, choosing how to draw each one by its type: images as
 * bitmaps, text as strings, and anything else as a filled outline plus optional start and end
 * markers. For a Slab, the canvas is saved, the slab's transform is concatenated onto it for the
 * draw, and the canvas is then restored. Subclasses override the protected drawText, drawImage and
 * drawShape hooks. drawLine and setColors do nothing here.
 */
package com.evritia.schedios;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.evritia.skedio.sketch.ImageElement;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.Slab;
import com.evritia.skedio.sketch.TextElement;

/**
 * A skeletal base renderer implementation. Others can be derived from it.
 *
 *
 */
public class BaseRenderer implements Renderer {
    protected Canvas canvas;
    /**
     * Every drawShape call shares this paint and overwrites its color each time; only its fill
     * style, zero stroke width and antialiasing carry over between shapes.
     */
    protected Paint fillPaint;

    /**
     * Construct a base renderer for the provided canvas. The canvas can be replaced
     * later with setCanvas.
     * @param canvas Android Canvas object
     */
    public BaseRenderer(Canvas canvas) {
        this.canvas = canvas;
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0f);
        fillPaint.setAntiAlias(true);
    }

    @Override
    public void drawLine(float sx, float sy, float ex, float ey, boolean major) {
        // no-op
    }

    public void setColors(int major, int minor) {
        // no-op
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    protected void drawText(TextElement te) {
        Paint p = te.getPaint();
        // The text is drawn at the canvas origin, so its placement comes entirely from the current
        // canvas transform.
        canvas.drawText(te.getText(), 0f, 0f, p);
    }

    protected void drawImage(ImageElement ie) {
        ScBitmap b = ie.getImage();
        if (b != null) {
            canvas.drawBitmap(b.getBitmap(), 0, 0, ie.getPaint());
        } // else ignore
    }

    @Override
    public void draw(Shape shape) {
        if (shape instanceof Slab) {
            // Saving first lets the restore below undo the slab's transform, so the transform does
            // not carry into the next shape.
            canvas.save();
            Slab slab = (Slab) shape;
            canvas.concat(slab.getTransform());
        }

        if (shape instanceof ImageElement) {
            drawImage((ImageElement) shape);
        } else if (shape instanceof TextElement) {
            drawText((TextElement) shape);
        } else {
            drawShape(shape);
        }

        if (shape instanceof Slab) {
            canvas.restore();
        }
    }

    protected void drawShape(Shape shape) {
        Paint p = shape.getPaint();
        // Only the color comes from the shape's paint; its style and stroke settings are ignored,
        // so every path is filled.
        fillPaint.setColor(p.getColor());
        Path path = shape.getPath();
        Path lead = shape.getStartMarkerPath();
        Path tail = shape.getEndMarkerPath();
        canvas.drawPath(path, fillPaint);
        if (lead != null) {
            canvas.drawPath(lead, fillPaint);
        }
        if (tail != null) {
            canvas.drawPath(tail, fillPaint);
        }

    }
}
