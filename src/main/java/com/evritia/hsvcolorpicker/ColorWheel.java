package com.evritia.hsvcolorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The color wheel that allows a user to choose the hue, saturation
 * and value components of a color.
 */
public class ColorWheel extends View {

    /**
     * Hue order runs backwards (red, magenta, blue…) because SweepGradient turns clockwise on
     * screen while hue angles are taken counter-clockwise. Red at both ends closes the seam at 0°.
     */
    private static final int[] hueRingColors = {0xFFFF0000, 0xFFFF00FF,
            0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000}; // Hue color components

    private Paint hueRingPaint; // Paints the hue ring
    private Paint ringFillPaint;
    private float ringRadius; // The radius of the hue ring
    private RectF ringBounds = new RectF(); // The bounds of the hue ring
    private boolean draggingRing = false; // Whether the user's touch started on the hue ring
    private boolean draggingTriangle = false; // Whether the user's touch started on the triangle
    private RectF innerBounds = new RectF();
    private RectF outerBounds = new RectF();
    private int ringThickness; // Width of the ring of hue parameters
    private float arcAngle;
    private int cursorHaloWidth;
    private int cursorThickness;

    private int hueColor; // The color corresponding to the hue

    private Path ringPath = new Path();
    private Path rotatedRingPath = new Path();
    private Matrix rotationMatrix;
    private Path trianglePath;
    private Paint trianglePaint;
    private Paint pointerBorderPaint;
    private Paint pointerHaloPaint; // Paints the pointer halo
    private int pointerHaloRadius; // The radius of the pointer halo
    private Paint cursorHaloPaint; // Paints the cursor halo
    private float pointerBorderWidth; // The width of the pointer's border
    private int pointerRadius; // The radius of the pointer
    private float pointerX; // The x-coordinate of the pointer
    private float pointerY; // The y-coordinate of the pointer
    private int ringRadiusPixels;

    private float triangleX0;
    private float triangleY0;
    private float triangleX1;
    private float triangleY1;
    private float triangleX2;
    private float triangleY2;

    private Paint colorPaint;

    private float centerOffset; // The offset of the center for the translated canvas

    private int color; // The currenly selected color (ring and triangle picker)
    private float[] hsv = new float[3]; // The current hue, saturation, and value

    private OnColorChangedListener listener; // The listener to be notified when the color changes

    /**
     * The class constructor.
     */
    public ColorWheel(Context context) {
        super(context);
        // No attributes, so every value falls back to the Dimen defaults.
        initAttributes(null, 0);
    }

    /**
     * The class constructor.
     *
     * @param attrs The set of attributes from the layout file
     */
    public ColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    /**
     * The class constructor.
     *
     * @param attrs The set of attributes from the layout file
     */
    public ColorWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }

    /**
     * Limits to 0–1. NaN fails both tests and is returned unchanged.
     */
    private float clamp(float x) {
        if (x < 0) return 0;
        return x > 1 ? 1 : x;
    }

    /**
     * Reads the triangle vertices, so it must run after onMeasure has set them, and again whenever
     * the hue changes.
     */
    private void updateShader() {
        hueColor = Color.HSVToColor(new float[]{hsv[0], 1.0f, 1.0f});

        ringFillPaint.setColor(hueColor);

        // Swept around vertex 0. It is white from 0 to 0.75 of the turn (270°, the direction along
        // the edge to vertex 1) and the pure hue from 0.916667 (330°, the direction along the edge
        // to vertex 2), so the hue fades into white across the triangle.
        SweepGradient hueShader = new SweepGradient(
                triangleX0, triangleY0,
                new int[]{0xffffffff, 0xffffffff, hueColor, hueColor},
                new float[]{0f, 0.75f, 0.916667f, 1.0f});

        // Runs from black at vertex 0 to white at the midpoint of edge 1–2. Multiplied with the
        // sweep, vertex 0 becomes black, vertex 1 white and vertex 2 the pure hue, the same
        // corners onDraw uses for value and saturation.
        LinearGradient valueGradient = new LinearGradient(
                triangleX0, triangleY0,
                (triangleX1 + triangleX2) * 0.5f, (triangleY1 + triangleY2) * 0.5f,
                0xFF000000, 0xFFFFFFFF, Shader.TileMode.CLAMP);

        ComposeShader composedShader = new ComposeShader(hueShader, valueGradient,
                PorterDuff.Mode.MULTIPLY);

        trianglePaint.setShader(composedShader);
    }

    /**
     * Initialize the attributes for the color wheel based on the XML attribute set and defaults.
     * Used in class constructors only.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                ResourceIds.Styleable.ColorWheel, defStyle, 0);

        final Resources resources = getContext().getResources();

        ringThickness = a.getDimensionPixelSize(ResourceIds.Styleable.ColorWheel_color_wheel_thickness, resources.getDimensionPixelSize(ResourceIds.Dimen.color_wheel_thickness));
        cursorThickness = a.getDimensionPixelSize(ResourceIds.Styleable.ColorWheel_color_wheel_cursor_thickness, resources.getDimensionPixelSize(ResourceIds.Dimen.color_wheel_cursor_thickness));
        cursorHaloWidth = a.getDimensionPixelSize(ResourceIds.Styleable.ColorWheel_color_wheel_cursor_halo_width, resources.getDimensionPixelSize(ResourceIds.Dimen.color_wheel_cursor_halo_width));
        ringRadius = a.getDimensionPixelSize(ResourceIds.Styleable.ColorWheel_color_wheel_radius, resources.getDimensionPixelSize(ResourceIds.Dimen.color_wheel_radius));
        ringRadiusPixels = (int)(ringRadius + 0.5f);
        pointerRadius = a.getDimensionPixelSize(ResourceIds.Styleable.ColorWheel_color_pointer_radius, resources.getDimensionPixelSize(ResourceIds.Dimen.color_pointer_radius));
        pointerHaloRadius = a.getDimensionPixelSize(ResourceIds.Styleable.ColorWheel_color_pointer_halo_radius, resources.getDimensionPixelSize(ResourceIds.Dimen.color_pointer_halo_radius));
        pointerBorderWidth = a.getDimensionPixelSize(ResourceIds.Styleable.ColorWheel_color_pointer_border_width, resources.getDimensionPixelSize(ResourceIds.Dimen.color_pointer_border_width));

        a.recycle();

        // Initialize the paint, set values
        SweepGradient s = new SweepGradient(0, 0, hueRingColors, null);

        // Centered at 0,0 because onDraw translates the canvas to the view's center first.
        hueRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hueRingPaint.setShader(s);
        hueRingPaint.setStyle(Paint.Style.STROKE);
        hueRingPaint.setStrokeWidth(ringThickness);

        cursorHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorHaloPaint.setStyle(Paint.Style.STROKE);
        cursorHaloPaint.setStrokeWidth(cursorHaloWidth);
        cursorHaloPaint.setColor(0xFF0099CC);
        // Must follow setColor, which also replaces alpha; 0xC8 is 200 of 255.
        cursorHaloPaint.setAlpha(0xC8);

        ringFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rotationMatrix = new Matrix();

        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setStyle(Paint.Style.FILL);

        pointerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerBorderPaint.setStyle(Paint.Style.STROKE);
        pointerBorderPaint.setStrokeWidth(0.75f * pointerBorderWidth);
        pointerBorderPaint.setColor(0xFFFFFFFF);

        pointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerHaloPaint.setStyle(Paint.Style.STROKE);
        pointerHaloPaint.setStrokeWidth(pointerBorderWidth * 0.5f);
        pointerHaloPaint.setColor(0xFF000000);

        //Try for a SoftwareLayer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Set the initial color to gray, 50% value
        color = 0xff808080;
        // Gray has saturation 0 and hue 0, so hsv starts as {0, 0, about 0.5}.
        Color.colorToHSV(color, hsv);
    }

    private void updateColor() {
        color = Color.HSVToColor(hsv);
        colorPaint.setColor(color);
    }

    /**
     * Notify the color listener of a color change.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onColorChanged(this, color);
        }
    }

    /* Barycentric test of whether the point lies in the triangle */
    private boolean isInsideTriangle(float x, float y) {
        // Vertex 0 is the origin of the edge vectors: u weighs the edge to vertex 2, v the edge to
        // vertex 1. Points on the edges count as inside.
        Vector2 v0 = new Vector2(triangleX2, triangleY2);
        Vector2 v1 = new Vector2(triangleX0, triangleY0);
        Vector2 v2 = new Vector2(triangleX1, triangleY1);

        v0 = Vector2.subtract(v0, v1);
        v2 = Vector2.subtract(v2, v1);

        //Compute dot products
        float dot00 = Vector2.dot(v0, v0);
        float dot01 = Vector2.dot(v0, v2);
        float dot11 = Vector2.dot(v2, v2);

        // Zero only for a degenerate triangle, as before the first onMeasure. u and v then become
        // NaN and every comparison below is false.
        float invDenom = 1.0f / (dot00 * dot11 - dot01 * dot01);

        Vector2 v3 = Vector2.subtract(new Vector2(x, y), v1);

        float dot02 = Vector2.dot(v0, v3);
        float dot12 = Vector2.dot(v2, v3);

        // Compute barycentric coordinates
        float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
        float v = (dot12 * dot00 - dot02 * dot01) * invDenom;

        // Check if point is in triangle
        return (u >= 0) && (v >= 0) && (v + u <= 1);
    }

    /**
     * Hue changes rebuild the triangle shader before the color. No listener call here; touch
     * handling does that.
     */
    private void setHue(float angle) {
        hsv[0] = angle;

        updateShader();
        updateColor();
        invalidate();
    }

    void setHueFromPoint(float ex, float ey) {

        // Compute the angle from the center to this new point [0 - 360]
        float angle = -(float) Math.toDegrees(Math.atan2(ey, ex));
        // Lifts negative angles by a full turn so the hue lies between 0 and 360.
        if (angle < 0) angle += 360f;

        setHue(angle); // Set the pointer angle (in degrees)
    }

    void setSaturationValueFromPoint(float ex, float ey) {
        var v2 = new Vector2(triangleX2, -triangleY2);
        var v0 = new Vector2(triangleX0, -triangleY0);
        var v1 = new Vector2(triangleX1, -triangleY1);

        //Make y up positive to keep math ok -------------------------------------
        var e = new Vector2(ex, -ey);

        //Get vectors from vertex to E
        var ev0 = Vector2.subtract(e, v0);
        var ev2 = Vector2.subtract(e, v2);
        var ev1 = Vector2.subtract(e, v1);

        //Get edges
        var e02 = Vector2.subtract(v2, v0);
        var e01 = Vector2.subtract(v1, v0);
        var e21 = Vector2.subtract(v2, v1);

        //Check distance to edge of triangle

        // Inside movement range - calculate Value and Saturation
        var saturation = 0.0f;
        // Each vertex, seen from the center, points away from its opposite edge. So vertex 1 · (e
        // − v0) < 0 means past edge 0–2, vertex 2 · (e − v0) < 0 past edge 0–1, and vertex 0 · (e
        // − v2) < 0 past edge 1–2. Such touches snap onto that edge by a clamped projection, and
        // the first matching test wins near corners. These defaults fill in what an edge leaves
        // fixed: saturation 0 on edge 0–1, value 1 on edge 1–2.
        var value = 1.0f;

        //On v0 side

        if (Vector2.dot(v1, ev0) < 0)
        {
            // Edge 0–2 runs from black to the pure hue, so saturation is 1 and the projection
            // along it gives the value.
            saturation = 1.0f;
            value = clamp(Vector2.dot(ev0, e02) / Vector2.dot(e02, e02));
        }
        //On v2 side
        else if (Vector2.dot(v2, ev0) < 0) {
            //Project onto e01 to get value
            //v0-----v1
            value = clamp(Vector2.dot(ev0, e01) / Vector2.dot(e01, e01));
        }
        //On v1 side
        else if (Vector2.dot(v0, ev2) < 0) {
            //Do projection onto e21 to get saturation
            //v0-----v1
            //   .  v2
            saturation = clamp(Vector2.dot(ev1, e21) / Vector2.dot(e21, e21));
        } else {
            //Falling inside triangle
            var t = Vector2.cross(ev0, e21) / Vector2.cross(e01, e21);

            // t solves (e − v0) = t·e01 + b·e21, since crossing with e21 removes the b term.
            // onDraw places the pointer at v0 + value·e01 + value·saturation·e21, so t is the
            // value and b / value the saturation.
            if (t > 0)
            {
                value = (t > 1) ? 1.0f : t;


                // Divides by the larger component of e21 to keep the quotient stable. For this
                // triangle e21 = (1.5, −0.866)·triangleRadius, so the x branch is the one taken.
                if (Math.abs(v2.y - v1.y) < Math.abs(v2.x - v1.x))
                {
                    saturation = clamp((e.x - v0.x - (v1.x - v0.x) * value) / ((v2.x - v1.x) * value));
                }
                else
                {
                    saturation = clamp((e.y - v0.y - (v1.y - v0.y) * value) / ((v2.y - v1.y) * value));
                }
            }
            else
            {
                // At or behind the black vertex; saturation stays at 0.
                value = 0.0f;
            }
        }

        hsv[1] = saturation; // Set the selected saturation
        hsv[2] = value;
        updateColor();
        invalidate();
    }

    /**
     * Get the currently selected color.
     *
     * @return The ARGB value for the currently selected color
     */
    public int getColor() {
        return color;
    }

    /**
     * Gets the color as hue, saturation and value.
     *
     * @return A clone of the current HSV components.
     */
    public float[] getHSV() {
        return hsv.clone();
    }

    /**
     * Draw the ColorWheel on the provided Canvas.
     *
     * @param canvas The Canvas used to draw the ColorWheel
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Translate the origin to the center of the view
        canvas.translate(centerOffset, centerOffset);

        // Draw the outer ring: (main | halo) - main
        canvas.drawOval(ringBounds, hueRingPaint); // The main ring

        // Paint the ring at hueAngle onto rotatedRingPath
        rotatedRingPath.set(ringPath);

        // Reset first: preRotate composes with whatever the matrix already holds.
        rotationMatrix.reset();
        // Canvas rotation is clockwise-positive with y down, so −hue turns the cursor wedge, built
        // around angle 0, counter-clockwise to the angle the hue was picked at.
        rotationMatrix.preRotate(-hsv[0], 0, 0);

        rotatedRingPath.transform(rotationMatrix);

        // Saved so the rotation does not reach the triangle drawn after restore.
        canvas.save();
        canvas.concat(rotationMatrix);
        // Halo stroke first, then the hue fill over it. The stroke straddles the outline, so only
        // its outer half shows.
        canvas.drawPath(ringPath, cursorHaloPaint);
        canvas.drawPath(ringPath, ringFillPaint);

        canvas.restore();

        canvas.drawPath(trianglePath, trianglePaint);

        var p0 = new Vector2(triangleX0, triangleY0);
        var p10 = new Vector2(triangleX1 - triangleX0, triangleY1 - triangleY0);
        var p12 = new Vector2(triangleX2 - triangleX1, triangleY2 - triangleY1);

        // Pointer = v0 + value·(v1 − v0) + value·saturation·(v2 − v1); scale and add change the
        // vectors in place. E.g. value 1, saturation 0.5 lands midway along edge 1–2.
        p0.add(p10.scale(hsv[2]));
        p0.add(p12.scale(hsv[2]).scale(hsv[1]));

        // Stored for the pointer hit test in onTouchEvent, which therefore uses the last drawn
        // position.
        pointerX = p0.x;
        pointerY = p0.y;

        // Draw the pointer with its border and halo
        canvas.drawCircle(pointerX, pointerY, pointerRadius, colorPaint);
        // The border, a 0.75·bw stroke centered at r − 0.125·bw, spans r − 0.5·bw to r + 0.25·bw.
        // The halo (0.5·bw at r + 0.25·bw) spans r to r + 0.5·bw, the outer edge onTouchEvent uses
        // to hit the pointer.
        canvas.drawCircle(pointerX, pointerY, pointerRadius - 0.125f * pointerBorderWidth, pointerBorderPaint);
        canvas.drawCircle(pointerX, pointerY, pointerRadius + 0.250f * pointerBorderWidth, pointerHaloPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ringRadiusPixels only sets the preferred size; ringRadius is recomputed from the
        // measured size below.
        int desiredWidth = 2 * ringRadiusPixels + cursorHaloWidth;

        // Initiate variables for onMeasure
        int widthSize;
        int heightSize;

        // Retrieve the width measurement mode and size
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Retrieve the height measurement mode and size
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The variable for the view's size
        int chosenWidth = desiredWidth;

        // Determine appropriate width
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            chosenWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than specified...
            // ...but can be smaller
            chosenWidth = Math.min(desiredWidth, widthSize);
        } else {
            // Be whatever is preferred
            chosenWidth = desiredWidth;
        }

        // The preferred height equals the preferred width
        int desiredHeight = desiredWidth;
        int chosenHeight = desiredHeight;

        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            chosenHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger...
            // ...but can be smaller
            chosenHeight = Math.min(desiredHeight, heightSize);

        } else {
            // Be whatever is preferred
            chosenHeight = desiredHeight;
        }

        // Forced square: the smaller side wins, so the view may measure smaller than an EXACTLY
        // spec asks for.
        var smallerSize = Math.min(chosenWidth, chosenHeight);

        setMeasuredDimension(smallerSize, smallerSize);

        centerOffset = smallerSize * 0.5f;

        // The ring stroke is centered on ringRadius, so its outer edge sits at half the size minus
        // cursorHaloWidth. E.g. size 600, thickness 40, halo 8 gives ringRadius 272, a stroke to
        // 292, the cursor wedge to 296 and its halo stroke to 300, exactly the edge.
        ringRadius = 0.5f * (smallerSize - ringThickness) - cursorHaloWidth;

        ringBounds.set(-ringRadius, -ringRadius, ringRadius, ringRadius);

        float totalThickness = ringThickness + this.cursorHaloWidth;

        innerBounds.set(ringBounds);
        outerBounds.set(ringBounds);

        innerBounds.inset(0.5f * totalThickness, 0.5f * totalThickness);
        outerBounds.inset(-0.5f * totalThickness, -0.5f * totalThickness);

        // Radians whose arc length on the ring's center line equals cursorThickness +
        // cursorHaloWidth; e.g. 14 / 272 ≈ 0.0515 rad ≈ 2.95°.
        arcAngle = (this.cursorThickness + this.cursorHaloWidth) / ringRadius;

        float arcDegree = (float) Math.toDegrees(arcAngle);
        /* Initialize ring path */
        ringPath.reset();
        // The cursor wedge is centered on angle 0 and spans the ring thickness plus halo radially;
        // onDraw rotates it into place. The start point equals the outer arc's start, so arcTo
        // adds no stray segment.
        ringPath.moveTo((ringRadius + 0.5f * totalThickness) * (float) Math.cos(arcAngle * -0.5f), (ringRadius + 0.5f * totalThickness) * (float) Math.sin(arcAngle * -0.5f));

        //Move along the outer arc to the other side
        ringPath.arcTo(outerBounds, -0.5f * arcDegree, arcDegree);

        //Move along a line from the outer to the inner end
        ringPath.lineTo((ringRadius - 0.5f * totalThickness) * (float) Math.cos(arcAngle * 0.5f), (ringRadius - totalThickness * 0.5f) * (float) Math.sin(arcAngle * 0.5f));

        //Arc back to beginning in the opposite direction
        ringPath.arcTo(innerBounds, 0.5f * arcDegree, -arcDegree);

        //Close the shape
        ringPath.close();

        // Vertices lie 120° apart on a circle of this radius, the ring's inner stroke edge;
        // 0.86603 is sin 60°. On screen, vertex 2 points at angle 0, vertex 0 down-left and vertex
        // 1 up-left.
        var triangleRadius = ringRadius - ringThickness * 0.5f;

        triangleX0 = -0.5f * triangleRadius;
        triangleY0 = 0.86603f * triangleRadius;

        triangleX1 = -0.5f * triangleRadius;
        triangleY1 = -0.86603f * triangleRadius;

        triangleX2 = triangleRadius;
        triangleY2 = 0.0f;

        trianglePath = new Path();
        trianglePath.moveTo(triangleX0, triangleY0);
        trianglePath.lineTo(triangleX1, triangleY1);
        trianglePath.lineTo(triangleX2, triangleY2);
        trianglePath.close();

        // Must follow the vertex update: the shader and the hit tests read these coordinates.
        updateShader();
        updateColor();

        invalidate();
    }

    /**
     * Respond to the user touching the screen.
     *
     * @param event The motion event
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (isEnabled()) {
            // Keep the parent from intercepting the touch
            this.getParent().requestDisallowInterceptTouchEvent(true);

            // All geometry is relative to the wheel's center.
            float x = event.getX() - centerOffset;
            float y = event.getY() - centerOffset;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // Is executed once when the initial touch occurs
                    float centerDistance = (float) Math.hypot(x, y); // Distance to the center of the widget
                    float touchAngle = (float) Math.atan2(y, x); // Polar angle in the widget

                    // Touched inside the ring, including halo
                    float extendedRingWidth = ringThickness + 2 * cursorHaloWidth;

                    float pointerDistance = (float) Math.hypot(x - pointerX, y - pointerY);

                    // The triangle is tested first, so where the ring's widened band reaches over
                    // the triangle corners the triangle wins. A touch on the pointer just outside
                    // the triangle also starts a triangle drag.
                    if (isInsideTriangle(x, y) || pointerDistance <= pointerRadius + pointerBorderWidth * 0.5f) {
                        draggingTriangle = true;

                        setSaturationValueFromPoint(x, y);
                        notifyListener();
                    } else if (centerDistance >= ringRadius - 0.5f * extendedRingWidth && centerDistance <= ringRadius + 0.5f * extendedRingWidth) {
                        draggingRing = true; // The user is changing HUE

                        setHueFromPoint(x, y);
                        notifyListener();
                    } else {
                        // Nothing hit: let the parent intercept again and return false, so this
                        // view gets no further events of the gesture.
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return handled;
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE: // Is executed every time there is an event and the previous event was ACTION_DOWN
                    if (draggingRing) {
                        setHueFromPoint(x, y);
                        notifyListener();
                    } else if (draggingTriangle) {
                        setSaturationValueFromPoint(x, y);
                        notifyListener();
                    } else {
                        // No drag in progress: hand the gesture back to the parent.
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return handled;
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_CANCEL: // A cancelled touch ends the drag as a release does
                case MotionEvent.ACTION_UP: // Is executed once when the user stops touching the screen
                    draggingRing = false; // Set dragging to false
                    handled = true;
                    break;
                default:
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    /**
     * Set the color currently selected by the user.
     *
     * @param argb The color to set; its alpha is ignored and the color is made opaque
     */
    public void setColor(int argb) {
        int opaqueColor = 0xff000000 | argb;
        float previousHue = hsv[0];

        Color.colorToHSV(opaqueColor, hsv);

        // A gray has no hue of its own, so keep the previous one
        if (hsv[1] == 0.0f) {
            // colorToHSV gives hue 0 for grays, which would jump the cursor and triangle to red.
            hsv[0] = previousHue;
        }

        // The shader depends only on hue, so it is rebuilt only when hue changed.
        if (hsv[0] != previousHue) {
            updateShader();
        }

        // The given color is kept rather than rebuilt from hsv, so getColor returns exactly what
        // was set. Like setHSV, this never calls the listener; only touches do.
        color = opaqueColor;
        colorPaint.setColor(color);
        invalidate();
    }

    /**
     * Reads indices 0–2 of the argument and copies them. Hue is clamped to 0–360, saturation and
     * value to 0–1.
     */
    public void setHSV(float[] hsv) {
        if (hsv[0] != this.hsv[0]) {
            this.hsv[0] = hsv[0] < 0 ? 0 : (hsv[0] > 360 ? 360 : hsv[0]);

            updateShader();
        }

        this.hsv[1] = clamp(hsv[1]);
        this.hsv[2] = clamp(hsv[2]);

        updateColor();
        invalidate();
    }

    /**
     * Set the listener that will be notified of changes in the currently selected color.
     *
     * @param listener The listener to set
     */
    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The listener to notify when the currently selected color changes.
     */
    public interface OnColorChangedListener {
        /**
         * Notify the listener that the color has changed.
         *
         * @param picker The color wheel that changed
         * @param color  The color that was set
         */
        public void onColorChanged(ColorWheel picker, int color);
    }

    /**
     * Mutable: scale and add change this instance and return it for chaining, while subtract
     * returns a new vector.
     */
    private static class Vector2 {
        public float x;
        public float y;

        public Vector2(float newX, float newY) {
            this.x = newX;
            this.y = newY;
        }

        public static Vector2 subtract(Vector2 lhs, Vector2 rhs) {
            return new Vector2(lhs.x - rhs.x, lhs.y - rhs.y);
        }

        public static float dot(Vector2 lhs, Vector2 rhs) {
            return lhs.x * rhs.x + lhs.y * rhs.y;
        }

        /**
         * The z component of the 3-D cross product; positive when rhs turns counter-clockwise from
         * lhs in y-up coordinates.
         */
        public static float cross(Vector2 lhs, Vector2 rhs) {
            return lhs.x * rhs.y - lhs.y * rhs.x;
        }

        public Vector2 scale(float scale) {
            x *= scale;
            y *= scale;

            return this;
        }

        public Vector2 add(Vector2 other) {
            x += other.x;
            y += other.y;

            return this;
        }
    }
}
