/*
 * Adds selection highlighting and two-color line drawing to the base renderer. For a selected
 * element, each override draws a translucent red highlight first and then calls the base method,
 * so the normal content paints over it. Images get their path filled, text gets an outlined copy,
 * and other shapes get their path and markers highlighted. setColors builds the stroke paints that
 * drawLine picks between.
 */
package com.evritia.schedios;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.evritia.skedio.sketch.ImageElement;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.TextElement;

/**
 * Draw the shapes with a simple outline
 *
 */
public class HighlightRenderer extends BaseRenderer {
    protected Paint highlightPaint;
    protected Paint outlinePaint;
    private Paint minorPaint;
    private Paint majorPaint;

    /**
     * Constructor.
     * @param canvas Android canvas
     */
    public HighlightRenderer(Canvas canvas) {
        super(canvas);
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.RED);
        highlightPaint.setAlpha(128);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        // Fill plus a 2-unit stroke makes the highlight reach about one unit past the path edge on
        // each side, so it shows as a halo around the content drawn over it.
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setStrokeWidth(2f);

        // Copying keeps the red color, half alpha (128 of 255), round joins and fill-and-stroke
        // style; drawText then overwrites the text settings and stroke width.
        outlinePaint = new Paint(highlightPaint);
    }

    @Override
    public void drawLine(float sx, float sy, float ex, float ey, boolean major) {
        // Both paints are created in setColors, so it must run before the first drawLine.
        // Major lines get the major color, others the minor one.
        Paint p = major? majorPaint : minorPaint;
        canvas.drawLine(sx, sy, ex, ey, p);
    }

    @Override
    public void setColors(int major, int minor) {
        majorPaint = new Paint();
        majorPaint.setStyle(Paint.Style.STROKE);
        majorPaint.setStrokeWidth(0);
        majorPaint.setAntiAlias(false);
        // The copy is made before the colors are set, so the two paints differ only in color; a
        // width of 0 is Android's hairline, one pixel wide at any scale.
        minorPaint = new Paint(majorPaint);

        majorPaint.setColor(major);
        minorPaint.setColor(minor);
    }

    @Override
    protected void drawText(TextElement te) {
        if (te.isSelected()) {
            Paint p = te.getPaint();

            outlinePaint.setTextSize(p.getTextSize());
            outlinePaint.setTypeface(p.getTypeface());
            outlinePaint.setTextSkewX(p.getTextSkewX());
            outlinePaint.setTextAlign(p.getTextAlign());
            outlinePaint.setFlags(p.getFlags());
            float scale = te.getScale();
            // With a scale of 4 the stroke is 0.5, which comes out near 2 pixels if the canvas is
            // scaled by that same factor.
            outlinePaint.setStrokeWidth(2 / scale);

            canvas.drawText(te.getText(), 0f, 0f, outlinePaint);
        }
        // The base method draws the real text over the outline, so only the outline's edge shows
        // around the glyphs.
        super.drawText(te);
    }

    @Override
    public void draw(Shape shape) {
        if (shape instanceof ImageElement) {
            ImageElement ie = (ImageElement) shape;
            if (ie.isSelected()) {
                Path path = ie.getPath();
                canvas.drawPath(path, highlightPaint);
            }
        }
        super.draw(shape);
    }

    @Override
    protected void drawShape(Shape shape) {
        if (shape.isSelected()) {
            Path path = shape.getPath();
            Path lead = shape.getStartMarkerPath();
            Path tail = shape.getEndMarkerPath();
            canvas.drawPath(path, highlightPaint);
            if (lead != null) canvas.drawPath(lead, highlightPaint);
            if (tail != null) canvas.drawPath(tail, highlightPaint);
        }
        super.drawShape(shape);
    }
}
