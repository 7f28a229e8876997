package com.evritia.schedios.path;

import android.graphics.Path;
import android.graphics.RectF;

import com.evritia.skedio.util.GeometryUtils;

import java.util.Formatter;
import java.util.Locale;

/**
 * A path string builder.
 */
public class PathStringBuilder implements PathBuilder {

    private Formatter formatter;
    private StringBuilder buffer;
    private float originX;
    private float originY;
    private char lastCommand;

    public PathStringBuilder(float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
        buffer = new StringBuilder(1 << 10);
        // Locale.US keeps '.' as the decimal separator; output goes straight into buffer.
        formatter = new Formatter(buffer, Locale.US);
        // 'X' is never emitted, so the first command always writes its letter.
        lastCommand = 'X';
    }

    private void appendCommand(char command) {
        // A repeated command omits its letter, as SVG path syntax allows: two lineTo calls give
        // "L1.000,2.000 3.000,4.000". A move keeps it, since SVG reads pairs after a move as lines.
        if (command != lastCommand || command == 'M') {
            buffer.append(command);
            lastCommand = command;
        } else {
            buffer.append(' ');
        }
    }

    private void appendPoint(float x, float y) {
        // The origin shifts every point, including arc end points, but not radii.
        formatter.format("%.3f,%.3f",
                originX + x, originY + y);
    }

    @Override
    public void close() {
        appendCommand('Z');
    }

    @Override
    public void moveTo(float x, float y) {
        appendCommand('M');
        appendPoint(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        appendCommand('L');
        appendPoint(x, y);
    }

    @Override
    public void cubicTo(float ctrlFromX, float ctrlFromY, float ctrlToX, float ctrlToY, float toX, float toY) {
        appendCommand('C');
        appendPoint(ctrlFromX, ctrlFromY);
        buffer.append(' ');
        appendPoint(ctrlToX, ctrlToY);
        buffer.append(' ');
        appendPoint(toX, toY);
    }

    /**
     * Add or start a circular loop.
     *
     * @param cx    center x
     * @param cy    center y
     * @param r     radius
     * @param direction direction
     */
    @Override
    public void addCircle(float cx, float cy, float r, Path.Direction direction) {
        // Two half arcs, since SVG draws nothing for an arc that ends where it starts.
        moveTo(cx + r, cy);
        appendArc(r, r, 0f, false, direction == Path.Direction.CW, cx - r, cy);
        appendArc(r, r, 0f, false, direction == Path.Direction.CW, cx + r, cy);
        close();
    }

    /**
     * Append a SVG normalized eliptic arc command (A)
     *
     * @param radX       eliptic arc x axis
     * @param radY       eliptic arc y axis
     * @param xAxisAngle rotation angle of the ellipse's x axis
     * @param longArc    long arc flag
     * @param clockWise  clockwise flag
     * @param xEnd       x index of the end point
     * @param yEnd       y index of the end point
     */
    public void appendArc(float radX, float radY, float xAxisAngle, boolean longArc, boolean clockWise,
                          float xEnd, float yEnd) {
        appendCommand('A');
        // SVG arc flags must be 0 or 1; the x axis rotation is always 0 here.
        formatter.format("%.3f %.3f %.3f %d %d ", radX, radY, xAxisAngle, (longArc ? 1 : 0), (clockWise ? 1 : 0));
        appendPoint(xEnd, yEnd);
    }

    /**
     * arc to ex,ey, drawn by the box, from startAngle to endAngle.
     *
     * @param ex         end point x
     * @param ey         end point y
     * @param box        enclosing rectangle of the arc
     * @param startAngle starting angle in degrees
     * @param endAngle   ending angle in degrees
     */
    @Override
    public void arcToAngle(float ex, float ey, RectF box, float startAngle, float endAngle) {
        // The radius comes from the box width and is used for both radii, so the box height is
        // ignored and the long arc flag is always off.
        float radius = box.width() * 0.5f;
        appendArc(radius, radius, 0f, false, GeometryUtils.wrapAngleDelta(startAngle, endAngle) > 0f, ex, ey);
    }

    /**
     * Draw an arc via two points enclosed in a rectangle
     *
     * @param box        rectangle that encloses
     * @param startAngle start angle
     * @param sweepAngle sweep angle.
     */
    @Override
    public void arcTo(RectF box, float startAngle, float sweepAngle) {
        // A zero sweep writes nothing.
        if (sweepAngle != 0f) {
            // SVG draws nothing for an arc whose end equals its start, so a sweep within 1 degree
            // of +360 is written as two halves, e.g. 360 becomes two 180 arcs. Negative full
            // sweeps are not split.
            if (Math.abs(sweepAngle - 360f) < 1f) {
                float halfSweep = sweepAngle * 0.5f;
                arcTo(box, startAngle, halfSweep);
                arcTo(box, startAngle + halfSweep, halfSweep);
            } else {
                float rx = box.width() * 0.5f;
                float ry = box.height() * 0.5f;

                float eAngle = (float) Math.toRadians(startAngle + sweepAngle);
                // End point on the box's ellipse: box (0,0,100,100), start 0 and sweep 90 give
                // (50,100).
                float endx = box.centerX() + rx * (float) Math.cos(eAngle);
                float endy = box.centerY() + ry * (float) Math.sin(eAngle);
                // The long arc flag is set from 180 degrees of sweep, and a positive sweep sets
                // the clockwise flag.
                appendArc(rx, ry, 0f, (Math.abs(sweepAngle) >= 180f), (sweepAngle > 0f), endx, endy);
            }
        }
    }

    public String build() {
        // After close, later point or arc appends through formatter throw
        // FormatterClosedException, so build comes once, after the last command.
        formatter.close();
        return buffer.toString();
    }

}
