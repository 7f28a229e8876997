package com.evritia.schedios.path;

import android.graphics.Path;
import android.graphics.RectF;

import com.evritia.skedio.util.GeometryUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Records a path so it can be replayed backwards. Each recorded segment stores where it started
 * rather than where it ends, and currentX/currentY finish at the last point of the path, which is
 * where replay begins.
 */
public class PathRecorder implements PathBuilder {
    private final int OP_LINE = 0;
    private final int OP_CUBIC = 1;
    private final int OP_ARC = 2;

    private float currentX;
    private float currentY;

    /**
     * push adds at the head and iteration runs head to tail, so replay sees the newest command
     * first.
     */
    Deque<Command> commands;

    public PathRecorder() {
        commands = new ArrayDeque<>();
    }

    /**
     * Close the path.
     */
    @Override
    public void close() {
        // ignore
    }

    /**
     * Set current point of the path.
     *
     * @param x x coord of the point
     * @param y y coord of the point
     */
    @Override
    public void moveTo(float x, float y) {
        // Records no command; it only sets where the next segment starts.
        currentX = x;
        currentY = y;
    }

    /**
     * cubic bezier curve.
     *
     * @param cx1 first control point x
     * @param cy1 first control point y
     * @param cx2 second control point x
     * @param cy2 second control point y
     * @param ex  end point x
     * @param ey  end point y
     */
    @Override
    public void cubicTo(float cx1, float cy1, float cx2, float cy2, float ex, float ey) {
        Command command = new Command(OP_CUBIC);
        // Control points are swapped and the end becomes the previous current point. From (0,0),
        // cubicTo(1,1, 2,2, 3,3) stores (2,2), (1,1), (0,0); replayed from (3,3) it yields
        // cubicTo(2,2, 1,1, 0,0).
        command.x0 = cx2;
        command.y0 = cy2;
        command.x1 = cx1;
        command.y1 = cy1;
        command.x2 = currentX;
        command.y2 = currentY;
        commands.push(command);
        currentX = ex;
        currentY = ey;
    }

    /**
     * Add or start a circular loop.
     *
     * @param cx  center x
     * @param cy  center y
     * @param r   radius
     * @param dir direction
     */
    @Override
    public void addCircle(float cx, float cy, float r, Path.Direction dir) {
        // ignore
    }

    /**
     * arc to ex,ey, drawn by the box, from sAngle to endAngle.
     *
     * @param ex         end point x
     * @param ey         end point y
     * @param box        enclosing rectangle of the arc
     * @param sAngle     starting angle in degrees
     * @param endAngle   ending angle in degrees
     */
    @Override
    public void arcToAngle(float ex, float ey, RectF box, float sAngle, float endAngle) {
        Command command = new Command(OP_ARC);
        // The box is copied as four floats, so later changes to the caller's RectF do not affect
        // the recording.
        command.x0 = box.left;
        command.y0 = box.top;
        command.x1 = box.right;
        command.y1 = box.bottom;

        float newSweep = GeometryUtils.wrapAngleDelta(sAngle, endAngle);

        // replay passes x2 as the start angle and y2 as the sweep; the negated sweep runs the arc
        // the other way.
        command.x2 = endAngle;
        command.y2 = -newSweep;
        commands.push(command);
        currentX = ex;
        currentY = ey;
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
        // ignore
    }

    /**
     * Replay the recording of commands into the builder. The commands are replayed
     * in reverse order, from the current point back towards the start.
     * @param builder       builder to receive
     * @param needStartPoint    set if the builder needs a starting point.
     */
    public void replay(PathBuilder builder, boolean needStartPoint) {
        // A null builder does nothing. Commands are kept, so a recording can be replayed more than
        // once.
        if (builder != null) {
            if (needStartPoint) builder.moveTo(currentX, currentY);
            for (Command command : commands) {
                switch (command.kind) {
                    case OP_LINE:
                        builder.lineTo(command.x0, command.y0);
                        break;
                    case OP_CUBIC:
                        builder.cubicTo(command.x0, command.y0, command.x1, command.y1, command.x2, command.y2);
                        break;
                    case OP_ARC:
                        RectF box = new RectF(command.x0, command.y0, command.x1, command.y1);
                        builder.arcTo(box, command.x2, command.y2);
                }
            }
        }
    }

    /**
     * line segment to
     *
     * @param x end point x
     * @param y end point y
     */
    @Override
    public void lineTo(float x, float y) {
        Command command = new Command(OP_LINE);
        // A line stores its start point, and replay draws lineTo back to it.
        command.x0 = currentX;
        command.y0 = currentY;
        commands.push(command);
        currentX = x;
        currentY = y;
    }

    /**
     * Field use by kind: lines use x0,y0; cubics use all six as replay arguments; arcs keep the
     * box in x0..y1 and the angles in x2,y2.
     */
    private class Command {
        public int kind;
        public float x0;
        public float y0;
        public float x1;
        public float y1;
        public float x2;
        public float y2;

        Command(int kind)
        {
            this.kind = kind;
        }
    }
}
