package com.evritia.schedios.path;

import android.graphics.Path;
import android.graphics.RectF;

import com.evritia.skedio.util.GeometryUtils;

/**
 * A PathBuilder to build a Path in Android.
 *
 * This is an adapter that translates command to Path.
 */
public class AndroidPathBuilder implements PathBuilder {
    /**
     * The caller's Path; commands append to it and nothing here resets it.
     */
    private Path path;

    public AndroidPathBuilder(Path p) {
        this.path = p;
    }
    /**
     * Close the path.
     */
    @Override
    public void close() {
        path.close();
    }

    /**
     * Set current point of the path.
     *
     * @param x x coord of the point
     * @param y y coord of the point
     */
    @Override
    public void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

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
    @Override
    public void cubicTo(float cx1, float cy1, float cx2, float cy2, float ex, float ey) {
        path.cubicTo(cx1, cy1, cx2, cy2, ex, ey);
    }

    /**
     * Add or start a circular loop.
     *
     * @param cx   center x
     * @param cy   center y
     * @param r    radius
     * @param dir  direction
     */
    @Override
    public void addCircle(float cx, float cy, float r, Path.Direction dir) {
        // Adds a separate closed contour that does not join the current point.
        path.addCircle(cx, cy, r, dir);
    }

    /**
     * arc to ex,ey, drawn by the box, from sAngle to endAngle.
     *
     * @param ex    end point x
     * @param ey    end point y
     * @param box    enclosing rectangle of the arc
     * @param sAngle starting angle in degrees
     * @param endAngle ending angle in degrees
     */
    @Override
    public void arcToAngle(float ex, float ey, RectF box, float sAngle, float endAngle) {
        // ex and ey are not used; the end point follows from box and angles. The sweep passes
        // through the same wrapAngleDelta call as in the other builders, so all three agree on it.
        path.arcTo(box, sAngle, GeometryUtils.wrapAngleDelta(sAngle, endAngle));
    }

    /**
     * Draw an arc via two points enclosed in a rectangle
     *
     * @param box           rectangle that encloses
     * @param startAngle    start angle
     * @param sweepAngle    sweep angle.
     */
    @Override
    public void arcTo(RectF box, float startAngle, float sweepAngle) {
        // The sweep is passed as given, without the wrapping that arcToAngle applies. Path.arcTo
        // adds a line to the arc start if the current point differs.
        path.arcTo(box, startAngle, sweepAngle);
    }

    /**
     * line segment to
     * @param x end point x
     * @param y end point y
     */
    @Override
    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }
}
