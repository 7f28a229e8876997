/*
 * A SeekBar whose track is drawn as a horizontal gradient showing how one color channel (red,
 * green, blue, hue, saturation or value) varies. The channel is read once from a styled attribute
 * at construction, and it fixes both the number of gradient stops and the bar's maximum. setColor
 * serves the RGB channels and setHSV the HSV ones: each fills the stops, moves the progress, then
 * rebuilds the shader through the shader factory. Until one of them has run, the factory returns
 * no shader.
 */
package com.evritia.hsvcolorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ColorSeekBar extends SeekBar {
    private ShapeDrawable shapeDrawable;
    private ShapeDrawable.ShaderFactory shaderFactory;
    /**
     * Gradient stops, sized in readAttributes: seven for hue, two for every other channel.
     */
    private int[] colors;
    /**
     * Last width passed to the shader factory, kept so the setters can rebuild the gradient to
     * span the current bar.
     */
    private int width;
    /**
     * False until a setter has filled the stops, so the factory never builds a gradient from
     * unfilled entries.
     */
    private boolean colorSet;
    private Parameter parameter;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, ResourceIds.Attr.colorSeekBarStyle);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ColorSeekBar);
        Parameter[] parameters = Parameter.values();
        // The attribute value indexes Parameter.values(), so its numbering must follow the enum's
        // declaration order; the default 0 selects HUE.
        int parameterIndex = typedArray.getInteger(ResourceIds.Styleable.ColorSeekBar_colorParameter, 0);
        parameter = parameters[parameterIndex];
        typedArray.recycle();

        switch (parameter) {
            case RED: case GREEN: case BLUE:
                colors = new int[2];
                // Matches the 8-bit range of a channel, so progress equals the channel value.
                setMax(255);
                break;

            case HUE:
                colors = new int[7];
                // Progress is in degrees.
                setMax(360);
                break;

            case SATURATION: case VALUE:
                colors = new int[2];
                // Progress is a percentage.
                setMax(100);
                break;
        }


        shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                ColorSeekBar.this.width = width;
                // The gradient runs from x=0 to width along y=0, so it is horizontal; null
                // positions space the stops evenly.
                return (colorSet) ? new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP) : null;
            }
        };
        shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.setShaderFactory(shaderFactory);
        setProgressDrawable(shapeDrawable);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setColor(int color) {
        // RGB
        int colorWithMaxAlpha = color | 0xFF000000;
        switch (parameter) {
            case RED:
                // The channel is cleared in the first stop and maxed in the second, with the other
                // channels kept, so 0xFF336699 gives 0xFF006699 to 0xFFFF6699.
                colors[0] = colorWithMaxAlpha & (~0x00FF0000);
                colors[1] = colorWithMaxAlpha | 0x00FF0000;
                int red = Color.red(colorWithMaxAlpha);
                // Scales to the bar maximum and rounds; with max 255, red 0x33 (51) gives progress
                // 51.
                setProgress( (int) (red*(getMax()/255f) + .5f));
                break;
            case GREEN:
                colors[0] = colorWithMaxAlpha & (~0x0000FF00);
                colors[1] = colorWithMaxAlpha | 0x0000FF00;
                int green = Color.green(colorWithMaxAlpha);
                setProgress( (int) (green*(getMax()/255f) + .5f));
                break;
            case BLUE:
                colors[0] = colorWithMaxAlpha & (~0x000000FF);
                colors[1] = colorWithMaxAlpha | 0x000000FF;
                int blue = Color.blue(colorWithMaxAlpha);
                setProgress( (int) (blue*(getMax()/255f) + .5f));
                break;
        }

        colorSet = true;
        // Applies the new stops right away at the last known width; the factory ignores the
        // height.
        shapeDrawable.getPaint().setShader(shaderFactory.resize(width, 0));
        invalidateDrawable(shapeDrawable);
    }

    public void setHSV(float[] hsv) {
        // Hue - full spectrum
        // Sat - white to color
        // Val - black to color
        float[] hsvColor = hsv.clone();

        switch (parameter) {
            case HUE:
                // Six hues 60 degrees apart, then 0 again, so the bar wraps from red back to red
                // at the current saturation and value.
                float[] hue = {
                        0f,
                        60f,
                        120f,
                        180f,
                        240f,
                        300f,
                        0f
                };
                for (int i = 0; i < hue.length; i++) {
                    hsvColor[0] = hue[i];
                    colors[i] = Color.HSVToColor(hsvColor);
                }
                // With max 360 the hue maps straight to progress, rounded: 359.6 becomes 360.
                setProgress( (int) (hsv[0] + .5f));
                break;

            case SATURATION:
                hsvColor[1] = 0f;
                colors[0] = Color.HSVToColor(hsvColor);
                hsvColor[1] = 1f;
                colors[1] = Color.HSVToColor(hsvColor);
                // Saturation 0..1 scaled to 0..100, so 0.456 gives 46.
                setProgress( (int) (hsv[1]*getMax() + .5f));
                break;

            case VALUE:
                hsvColor[2] = 0f;
                colors[0] = Color.HSVToColor(hsvColor);
                hsvColor[2] = 1f;
                colors[1] = Color.HSVToColor(hsvColor);
                setProgress( (int) (hsv[2]*getMax() + .5f));
                break;
        }

        colorSet = true;
        shapeDrawable.getPaint().setShader(shaderFactory.resize(width, 0));
        invalidateDrawable(shapeDrawable);
    }

    /**
     * Declaration order defines the attribute indexes read in readAttributes.
     */
    private enum Parameter {
        HUE, SATURATION, VALUE,
        RED, GREEN, BLUE
    }
}
