/*
 * Turns a polyline or a chain of cubic curves with per-point weights into the closed outline of a
 * variable-width stroke, written either to an Android Path or to SVG path text through one sink
 * interface. One side of the stroke goes straight into sink, while the opposite side goes into
 * offsetSink, a recorder that closeCurve replays into sink after a round end cap; a round start
 * cap and close() then finish the outline. Between pieces, addStart either opens the outline or
 * fills the turn with addArc, and saveState hands the end point, width and normals to the next
 * piece. Every public method replaces the sink and these shared fields, so one instance runs one
 * build at a time.
 */
package com.evritia.skedio.util;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.List;

public class PathBuilder {
    // distance of the control points when approximating a quarter circle with a cubic bezier
    private final float KAPPA = 4.0f * ((float) Math.sqrt(2.0) - 1.0f) / 3.0f;

    private com.evritia.schedios.path.PathBuilder sink;
    /**
     * Holds the opposite side of the stroke while it is built; closeCurve replays it into sink.
     */
    private com.evritia.schedios.path.PathRecorder offsetSink;

    /**
     * Half-width at current, the distance from the centre line to each side; it starts as first
     * weight × weight and each piece replaces it with its end half-width.
     */
    private float offset;
    /**
     * Scale for every per-point weight: a point weight of 0.5 with the default 10 gives a
     * half-width of 5.
     */
    private float weight = 10.0f;
    private Point2D start;
    private Point2D current;
    /**
     * Normal at current scaled to the half-width, used by closeCurve for the end cap.
     */
    private Vect2D tangent;
    private Vect2D lastTangent;
    /**
     * Scaled start normal; closeCurve negates it in place for the start cap.
     */
    private Vect2D startTangent;
    private Point2D startControl;
    /**
     * Pieces added since beginSegment; 0 means the next piece opens the outline and closeCurve
     * emits nothing.
     */
    private int segmentCount;

    public PathBuilder() {
    }

    public PathBuilder(float weight) {
        this.weight = weight;
    }

    /**
     * Needs at least one piece, because tangent, startTangent and startControl are set only once
     * addStart and saveState have run; a single point, or points that all coincide, emit no
     * outline at all.
     */
    private void closeCurve() {
        if (segmentCount >= 1) {
            // cap the end, append the opposite side, then cap the start
            Point2D lastControl = new Point2D(current.x - tangent.x, current.y - tangent.y);
            emitBezierPair(sink, current, tangent, lastControl);
            offsetSink.replay(sink, false);

            // Flipping the start normal makes this cap run from start − startTangent, where
            // offsetSink's moveTo was, round to startControl, where sink began.
            startTangent.negate();
            emitBezierPair(sink, start, startTangent, startControl);
            sink.close();
        }
    }

    /**
     * With n = offset and r = (−ny, nx), the first curve runs from the pen, which must be at p1 +
     * n, to p1 + r, and the second from there to p4, which callers pass as p1 − n; controls sit
     * KAPPA·|n| along each tangent. Example: p1 = (0,0), n = (5,0) gives r = (0,5), so the cap
     * passes (5,0), (0,5) and ends at (−5,0).
     */
    private void emitBezierPair(
            com.evritia.schedios.path.PathBuilder sink,
            Point2D p1, Vect2D offset, Point2D p4
    ) {
        // round cap around p1 made of two quarter-circle cubic bezier curves ending at p4
        float x = p1.x, y = p1.y, nx = offset.x, ny = offset.y;

        float kx = nx * KAPPA;
        float ky = ny * KAPPA;
        sink.cubicTo(-ky + (x + nx), y + ny + kx, -ny + x + kx, y + nx + ky, x + -ny, y + nx);
        sink.cubicTo(-ny + x - kx, y + nx - ky, -ky + (x - nx), y - ny + kx, p4.x, p4.y);
    }

    /**
     * Starts a new outline at point; this half-width sizes the start cap and the first piece's
     * start offsets.
     */
    private void beginSegment(Point2D point, float curWeight) {
        segmentCount = 0;
        start = point;
        current = point;
        offset = curWeight * weight;
    }

    /**
     * Offsets are taken around current, the end of the previous piece, so point and curWeight are
     * not read; tangent must be the new piece's unit normal.
     */
    private void addStart(Point2D point, float curWeight, Vect2D tangentOffset, Vect2D tangent) {
        float curX = current.x;
        float curY = current.y;

        if (segmentCount == 0) {
            // first segment: offset the start point to both sides along the normal
            Vect2D offset = new Vect2D(tangent);
            offset.scale(this.offset);

            startTangent = offset;
            startControl = new Point2D(curX + offset.x, curY + offset.y);

            sink.moveTo(startControl.x, startControl.y);

            offsetSink.moveTo(curX - offset.x, curY - offset.y);
        } else {
            // Later pieces only need the turn between the old and new normals filled, at the
            // previous half-width.
            addArc(current, lastTangent, tangent, this.offset);
        }
    }

    /**
     * Fills a corner between the unit normals a and b at radius offset around center; normals that
     * point almost the same way need nothing, while opposite normals (dot < 0) are never treated
     * as parallel, so a full reversal also gets an arc.
     */
    private void addArc(Point2D center, Vect2D a, Vect2D b, float offset) {
        boolean parallel = isNearlyParallel(Vect2D.dot(a, b));
        if (!parallel) {
            // an arc on one side of the stroke, a path through the center on the other
            b = new Vect2D(b);
            a = new Vect2D(a);
            com.evritia.schedios.path.PathBuilder sink0;
            com.evritia.schedios.path.PathBuilder sink1;
            // A positive cross product a × b puts the arc on sink and the lines through the centre
            // on offsetSink; otherwise the roles swap and both normals are negated, because the
            // arc then lies on the −a/−b side.
            if (isCounterClockwise(a, b)) {
                sink0 = sink;
                sink1 = offsetSink;
            } else {
                sink0 = offsetSink;
                sink1 = sink;
                b.negate();
                a.negate();
            }
            // atan2 returns −180..180 degrees; after the shifts below, both angles lie in 0..360,
            // so −90 becomes 270.
            float startAngle = (float) Math.toDegrees(Math.atan2(a.y, a.x));
            if (startAngle < 0) {
                // use positive angles for the start
                startAngle += 360;
            }
            float endAngle = (float) Math.toDegrees(Math.atan2(b.y, b.x));
            if (endAngle < 0) {
                // use positive angles for the end
                endAngle += 360;
            }

            float cx = center.x, cy = center.y;

            // Bounding square of the circle of radius offset around center; ex, ey is where the
            // arc ends, center + b·offset.
            RectF oval = new RectF(cx - offset, cy - offset, cx + offset, cy + offset);
            b.scale(offset);
            float ex = cx + b.x, ey = cy + b.y;
            sink0.arcToAngle(ex, ey, oval, startAngle, endAngle);

            // draw a line to 'center' and from 'center' to the mirrored end point
            sink1.lineTo(cx, cy);
            // Ends this side at center − b·offset, the point from which the next piece continues
            // this side.
            sink1.lineTo(cx - b.x, cy - b.y);
        }
    }

    /**
     * Adds the cubic from current with controls p0 and p1 to p2, moving its control points along
     * averaged normals so that each side is again one cubic; the width goes from the stored offset
     * at the start to curWeight × weight at p2.
     */
    private void addCurveSegment(Point2D p0, Point2D p1, Point2D p2, float curWeight) {
        boolean shortP0P1 = isTooShort(current, p0);
        boolean shortP1P2 = isTooShort(p0, p1);
        boolean shortP2P3 = isTooShort(p1, p2);

        // When any two of the three control legs have zero length the curve is in effect straight,
        // so addLine takes over; it also drops the piece if p2 lies on current.
        if ((shortP0P1 && shortP1P2) || (shortP0P1 && shortP2P3) || (shortP1P2 && shortP2P3)) {
            // there is less than one line-segment in the curve
            addLine(p2, curWeight);
            return;
        }

        float curSegmentWeight = weight * curWeight;

        Vect2D tangent1 = new Vect2D();
        Vect2D tangentOffset1 = new Vect2D();
        Vect2D tangent2 = new Vect2D();
        Vect2D tangentOffset2 = new Vect2D();
        Vect2D tangent3 = new Vect2D();
        Vect2D tangentOffset3 = new Vect2D();

        // A start leg of zero length has no direction, so the start normal is taken from current
        // to p1; in the same way, the end normal uses p0 → p2 when p1 lies on p2.
        Point2D curPoint = (shortP0P1) ? p1 : p0;
        // computeTangents fills its fourth argument scaled and its fifth as a unit vector, so
        // tangentN here holds the scaled normal and tangentOffsetN the unit one.
        computeTangents(current, curPoint, offset, tangent1, tangentOffset1);
        addStart(curPoint, offset, tangent1, tangentOffset1);

        computeTangents(p0, p1, offset, tangent2, tangentOffset2);

        Point2D nextLastPoint = (shortP2P3) ? p0 : p1;
        computeTangents(nextLastPoint, p2, curSegmentWeight, tangent3, tangentOffset3);

        // compute average normals and scale to appropriate radius for required
        // offsets
        Vect2D offset0 = new Vect2D(tangentOffset1);
        Vect2D offset1 = new Vect2D(tangentOffset3);
        offset0.add(tangentOffset2);
        offset1.add(tangentOffset2);

        float normalLength = Vect2D.dot(tangentOffset1, tangentOffset2);
        if (normalLength < 0.0f) {
            normalLength = 0.0f;
        }
        // The dot of two unit normals is cos θ, and sqrt((1 + cos θ)/2) is cos(θ/2), so the summed
        // normal gets length offset / cos(θ/2) and the control point stays offset away from both
        // legs; θ = 90° gives offset × 1.414, and clamping negative dots caps the factor at √2.
        normalLength = offset / (float) Math.sqrt((normalLength + 1.0f) / 2.0f);
        offset0.setLength(normalLength);

        normalLength = Vect2D.dot(tangentOffset3, tangentOffset2);
        if (normalLength < 0.0f) {
            normalLength = 0.0f;
        }
        normalLength = curSegmentWeight / (float) Math.sqrt((normalLength + 1.0f) / 2.0f);
        offset1.setLength(normalLength);

        float xA = p0.x + offset0.x;
        float yA = p0.y + offset0.y;
        float xB = p1.x + offset1.x;
        float yB = p1.y + offset1.y;
        // The end point uses the plain end normal, which is the same offset that saveState hands
        // to the next join and to closeCurve.
        float xC = p2.x + tangent3.x;
        float yC = p2.y + tangent3.y;

        // draw the offset curves
        sink.cubicTo(xA, yA, xB, yB, xC, yC);
        xA = p0.x - offset0.x;
        yA = p0.y - offset0.y;
        xB = p1.x - offset1.x;
        yB = p1.y - offset1.y;
        xC = p2.x - tangent3.x;
        yC = p2.y - tangent3.y;
        offsetSink.cubicTo(xA, yA, xB, yB, xC, yC);

        saveState(p2, curSegmentWeight, tangent3, tangentOffset3);
    }

    /**
     * Straight piece from current to point; a point on top of current is dropped without touching
     * any state.
     */
    private void addLine(Point2D point, float curWeight) {
        if (isTooShort(current, point)) {
            // there is less than one line-segment in the curve
            return;
        }

        // compute the endpoint offsets
        float thisSegmentWeight = weight * curWeight;
        Vect2D tangent = new Vect2D();
        Vect2D tangentOffset = new Vect2D();
        // tangentOffset receives the scaled normal and tangent the unit one, following
        // computeTangents' argument order.
        computeTangents(current, point, thisSegmentWeight, tangentOffset, tangent);
        addStart(point, thisSegmentWeight, tangentOffset, tangent);

        // add the endpoint
        sink.lineTo(point.x + tangentOffset.x, point.y + tangentOffset.y);
        offsetSink.lineTo(point.x - tangentOffset.x, point.y - tangentOffset.y);

        saveState(point, thisSegmentWeight, tangentOffset, tangent);
    }

    /**
     * Runs after each emitted piece: newLast becomes the join point, and the count tells
     * closeCurve that the outline is open.
     */
    private void saveState(Point2D newLast, float newOffset, Vect2D newTangent, Vect2D newLastTangent) {
        current = newLast;
        lastTangent = newLastTangent;
        tangent = newTangent;
        offset = newOffset;
        ++segmentCount;
    }

    // computes the normalized direction from 'start' to 'end' rotated by 90° into 'tangent'
    // and the same vector scaled by 'scale' into 'offsetTangent'
    private static void computeTangents(Point2D start, Point2D end, float scale, Vect2D offsetTangent, Vect2D tangent) {
        // start and end are expected to differ, which addLine ensures with isTooShort; a zero
        // vector has no direction to normalize.
        Vect2D direction = new Vect2D(start, end);
        direction.normalize();

        // rotate by 90°
        direction.rotate90();

        tangent.set(direction);
        offsetTangent.set(direction);

        // scale
        offsetTangent.scale(scale);
    }

    /**
     * Two or more vertices make a stroke outline, one vertex makes a circle of radius its weight ×
     * weight (0.8 × 10 = 8), and an empty list emits nothing.
     */
    private void buildPath(LinkedList<Vertex> vertices, boolean curved) {
        if (vertices.size() > 1) {
            offsetSink = new com.evritia.schedios.path.PathRecorder();
            buildCurves(vertices, curved);
        } else if (vertices.size() == 1) {
            Vertex v = vertices.getFirst();
            Point2D pos = v.getPosition();
            sink.addCircle(pos.x, pos.y, v.getWeight() * weight, Path.Direction.CW);
        }
    }

    /**
     * In curved mode each piece is the cubic from the previous vertex's front handle to this
     * vertex's back handle; straight mode ignores the handles.
     */
    private void buildCurves(LinkedList<Vertex> vertices, boolean curved) {
        boolean isFirst = true;
        Point2D lastControl = null;

        // calculate the path return points
        for (Vertex v : vertices) {
            if (isFirst) {
                beginSegment(v.getPosition(), v.getWeight());
                isFirst = false;
            } else {
                Point2D p1 = v.getBackHandle();
                if (curved) {
                    addCurveSegment(lastControl, p1, v.getPosition(), v.getWeight());
                } else {
                    addLine(v.getPosition(), v.getWeight());
                }
            }
            lastControl = v.getFrontHandle();
        }
        closeCurve();
    }

    public Path toPath(LinkedList<Vertex> vertices, boolean curved) {
        Path path = new Path();
        sink = new com.evritia.schedios.path.AndroidPathBuilder(path);
        buildPath(vertices, curved);
        return path;
    }

    /**
     * Straight outline through the CurvePoints, each used as a position with its own weight;
     * unlike the vertex version, a single point draws nothing, because closeCurve needs a piece.
     */
    public Path toPath(List<CurvePoint> list) {
        boolean isFirst = true;
        Path path = new Path();
        sink = new com.evritia.schedios.path.AndroidPathBuilder(path);
        offsetSink = new com.evritia.schedios.path.PathRecorder();
        // An empty list draws nothing, whatever an earlier build left.
        segmentCount = 0;

        for (CurvePoint p : list) {
            if (isFirst) {
                beginSegment(p, p.weight);
                isFirst = false;
            } else {
                addLine(p, p.weight);
            }
        }
        closeCurve();
        return path;
    }

    /**
     * Builds the same outline as toPath, but as path data text; originX and originY are passed to
     * PathStringBuilder.
     */
    public String toSvgString(LinkedList<Vertex> vertices, boolean curved, float originX, float originY) {
        com.evritia.schedios.path.PathStringBuilder sb =
                new com.evritia.schedios.path.PathStringBuilder(originX, originY);
        sink = sb;
        buildPath(vertices, curved);
        return sb.build();
    }

    /**
     * True only for non-negative dots close to 1, that is, normals pointing almost the same way.
     */
    public static boolean isNearlyParallel(float dot) {
        return dot >= 0.0f && GeometryUtils.isNearZero(1.0f - dot);
    }

    public static boolean isTooShort(Point2D start, Point2D end) {
        Vect2D v = new Vect2D(start, end);
        return GeometryUtils.isNearZero(v.length());
    }

    /**
     * Sign of the 2D cross product; exactly collinear vectors give false.
     */
    public static boolean isCounterClockwise(Vect2D a, Vect2D b) {
        return (a.x * b.y) - (a.y * b.x) > 0.0f;
    }
}
