package com.evritia.schedios.path;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Drawing commands shared by the Android Path, SVG string and recording builders. Angles are in
 * degrees. An implementation may ignore commands: PathRecorder ignores close, addCircle and arcTo.
 */
public interface PathBuilder {

    /**
     * Close the path.
     */
    void close();

    /**
     * Set current point of the path.
     *
     * @param x x coord of the point
     * @param y y coord of the point
     */
    void moveTo(float x, float y);

    /**
     * cubic bezier curve.
     *
     * @param cx1 first control point x
     * @param cy1 first control point y
     * @param cx2 second control point x
     * @param cy2 second control point y
     * @param ex end point x
     * @param ey end point y
     */
    void cubicTo(float cx1, float cy1, float cx2, float cy2, float ex, float ey);

    /**
     * Add or start a circular loop.
     *
     * @param cx   center x
     * @param cy   center y
     * @param r    radius
     * @param dir  direction
     */
    void addCircle(float cx, float cy, float r, Path.Direction dir);

    /**
     * arc to ex,ey, drawn by the box, from sAngle to endAngle.
     *  @param ex    end point x
     * @param ey    end point y
     * @param box    enclosing rectangle of the arc
     * @param sAngle starting angle in degrees
     * @param endAngle ending angle in degrees
     */
    void arcToAngle(float ex, float ey, RectF box, float sAngle, float endAngle);


    /**
     * Draw an arc via two points enclosed in a rectangle
     *
     * @param box           rectangle that encloses
     * @param startAngle    start angle
     * @param sweepAngle    sweep angle.
     */
    void arcTo(RectF box, float startAngle, float sweepAngle);

    /**
     * line segment to
     * @param x end point x
     * @param y end point y
     */
    void lineTo(float x, float y);
}
