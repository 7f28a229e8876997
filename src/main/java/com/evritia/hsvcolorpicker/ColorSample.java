package com.evritia.hsvcolorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Square swatch with a back color in the lower-left square and a front color in an overlapping
 * upper-right square. A null color draws in the default gray, and a null front color also shows a
 * "?".
 */
public class ColorSample extends View {
    /** Outer color rect */
    RectF outerRect;
    /** Inner color rect */
    RectF sampleRect;

    /** Back color rect (in outer rect), integer (to distinguish between no color and transparent) */
    Integer backColor;
    /**  Actual paint to draw the background */
    Paint backPaint;

    /** Front color rect (in inner rect), integer (to distinguish between no color and transparent) */
    Integer frontColor;
    /** Actual paint to draw the foreground */
    Paint frontPaint;

    /** Default color. */
    int defaultColor;

    /** Inner field border */
    Paint borderPaint;

    /** Question mark paint */
    Paint textPaint;
    float textX, textY;

    /** Border line width */
    float strokeWidth;

    /** Inner rect offset, percent */
    int offsetPercent;

    private final int normalBorderColor, pressedBorderColor;

    public ColorSample(Context context) {
        this(context, null);
    }

    public ColorSample(Context context, AttributeSet attrs) {
        this(context, attrs, ResourceIds.Attr.colorSampleStyle);
    }

    public ColorSample(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must be assigned before initPaints(), which reads it for the border and text paints.
        normalBorderColor = 0xFF989898;
        pressedBorderColor = getResources().getColor(android.R.color.holo_blue_light);
        initPaints();
    }

    private void initPaints() {
        sampleRect = new RectF();
        outerRect = new RectF();
        offsetPercent = 30;
        Resources res = getResources();
        // A 1.5dp border, converted to pixels; it is 3px at density 2.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                res.getDisplayMetrics());

        defaultColor = Color.DKGRAY;

        // Colors
        frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setColor(defaultColor);

        // Copied from frontPaint, so the back fill also gets anti-aliasing, FILL style and the
        // default color.
        backPaint = new Paint(frontPaint);

        // Border
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        // Pressed or not...
        borderPaint.setColor(normalBorderColor);

        // Question mark
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(normalBorderColor);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,
                        8.0f, res.getDisplayMetrics()));
    }

    public Integer getBackColor() {
        return backColor;
    }

    public Integer getFrontColor() {
        return frontColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // First draw background, it corresponds to the outer rect
        //  (so, foreground is somehow offset from background)
        canvas.drawRect(outerRect, backPaint);
        // Each fill is drawn before its border, and the back square before the front one, so the
        // front square covers the back where they overlap.
        canvas.drawRect(outerRect, borderPaint);

        // Now draw foreground
        canvas.drawRect(sampleRect, frontPaint);
        canvas.drawRect(sampleRect, borderPaint);

        // Draw question mark if needed
        if (frontColor == null) {
            canvas.drawText("?", textX, textY, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always keep it quadratic
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The smaller spec size wins, so a 200x120 spec measures as 120x120. An unspecified side
        // (e.g. the height in a vertical scroll view) gives no size, so the other side is taken.
        int minDimension = heightMode == MeasureSpec.UNSPECIFIED ? desiredWidth
                : widthMode == MeasureSpec.UNSPECIFIED ? desiredHeight
                : Math.min(desiredWidth, desiredHeight);
        setMeasuredDimension(minDimension, minDimension);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int minDimension = Math.min(w, h);

        // Example: side 100, 30 percent and a 3px stroke give offset 30 and sampleSide 67.
        float offset = minDimension*offsetPercent/100f;
        float sampleSide = minDimension - offset - strokeWidth;

        sampleRect.set(0, 0, sampleSide, sampleSide);
        outerRect.set(sampleRect);

        // padding + stroke offset
        sampleRect.offset(offset - strokeWidth/2f, strokeWidth/2f);
        // The back rect becomes (1.5, 28.5)-(68.5, 95.5), so the two squares overlap diagonally
        // and the outer stroke starts exactly at 0.
        outerRect.offset(strokeWidth/2f, offset - strokeWidth/2f);

        // Text position, centered by X and Y
        textX = sampleRect.centerX();
        textY = sampleRect.centerY();

        Rect textBounds = new Rect();
        textPaint.getTextBounds("?", 0, 1, textBounds);
        // Text bounds are relative to the baseline origin, and top is negative. Subtracting the
        // bounds' center places the glyph's center on the rect center rather than its baseline.
        textX -= textBounds.left + textBounds.width()/2f;
        textY -= textBounds.top + textBounds.height()/2f;
    }

    public void setBackColor(Integer color) {
        this.backColor = color;
        // The field keeps null to mean no color, while the paint needs a real value, so it falls
        // back to the default gray.
        Integer colorToSet = (color == null) ? defaultColor : color;
        backPaint.setColor(colorToSet);
        invalidate();
    }

    public void setFrontColor(Integer color) {
        this.frontColor = color;
        Integer colorToSet = (color == null) ? defaultColor : color;
        frontPaint.setColor(colorToSet);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean old = isPressed();
        super.setPressed(pressed);
        // The border color is set on every call, but a redraw is requested only when the pressed
        // state actually flips.
        borderPaint.setColor( pressed ? pressedBorderColor : normalBorderColor);
        if (old != pressed) {
            // Color is actually changed
            invalidate();
        }
    }
}
