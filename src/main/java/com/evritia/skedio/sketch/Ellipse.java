/*
 * Models an ellipse as the unit circle mapped first through a per-axis scale matrix and then
 * through a general affine transform. The outline, the five drag handles, the polygon used for hit
 * testing and the SVG export are all derived from that same pair of matrices. Handles sit at the
 * centre and at the four axis ends; dragging an end changes only the scale along that axis, while
 * the centre handle translates. A new ellipse is drawn by setPosition followed by moveEnd calls,
 * which fit the transform to the dragged box, and getMatrix and setMatrix save and restore both
 * matrices as eight floats.
 */
package com.evritia.skedio.sketch;

import android.graphics.Matrix;
import android.graphics.Path;

import com.evritia.skedio.util.GeometryUtils;
import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.Segment2D;
import com.evritia.skedio.util.Vect2D;
import com.evritia.skedio.util.Vertex;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Ellipse extends Shape implements Transformable {
    /**
     * Affine map from the scaled unit circle to sketch coordinates; it is applied after
     * scaleMatrix everywhere in this class.
     */
    private Matrix transform;
    /**
     * Holds only setScale(scaleX, scaleY) and is reset from those two fields wherever either of
     * them changes in this class.
     */
    private Matrix scaleMatrix;
    /**
     * Signed: a negative value mirrors the ellipse across that axis, as happens when an axis
     * handle is dragged past the centre.
     */
    private float scaleX;
    private float scaleY;

    /**
     * Press point of the creation drag; together with anchor it spans the box the ellipse is
     * fitted into, and both are null after refresh.
     */
    private Point2D dragPoint;
    private Point2D anchor;

    public Ellipse(int id) {
        super(id);
        strokePath = new Path();
        closed = true;
        transform = new Matrix();
        scaleMatrix = new Matrix();
        scaleX = 1.0f;
        scaleY = 1.0f;
        // Five placeholder handles. updateHandles() sets their real positions.
        for (int k = 0; k < 5; k++) {
            vertices.add(new Vertex(0, 0));
        }
    }

    /**
     * Matrix(Matrix) copies the values, so later edits to the copy's matrices do not move the
     * original.
     */
    public Ellipse(Ellipse original) {
        super(original);
        transform = new Matrix(original.transform);
        scaleMatrix = new Matrix(original.scaleMatrix);
        scaleX = original.scaleX;
        scaleY = original.scaleY;
    }

    /**
     * Fits the transform to the given points: they are rotated by -rotation about vertex 0, then
     * the x of vertices 1 and 3 and the y of vertices 2 and 4 bound a box whose half-sizes, the
     * rotation and the box midpoint form the new transform. For example, x values 2 and 10 give a
     * half-width of 4 and a centre x of 6; vertex 0 serves only as the pivot.
     */
    private void applyVertices(List<Vertex> vertices) {
        Point2D pivot = vertices.get(0).getPosition();
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.setRotate(-rotation, pivot.x, pivot.y);
        Point2D v1p = vertices.get(1).getPosition();
        Point2D v3p = vertices.get(3).getPosition();
        Point2D v2p = vertices.get(2).getPosition();
        Point2D v4p = vertices.get(4).getPosition();
        // src holds v1, v2, v3, v4 in that order, so src[0] and src[4] are the x of v1 and v3, and
        // src[3] and src[7] are the y of v2 and v4.
        float[] src = {
                v1p.x, v1p.y,
                v2p.x, v2p.y,
                v3p.x, v3p.y,
                v4p.x, v4p.y
        };
        rotationMatrix.mapPoints(src);
        float minX, maxX, minY, maxY;

        // Sorting min and max keeps both half-sizes non-negative whichever side each point lies
        // on.
        if (src[0] <= src[4]) {
            minX = src[0];
            maxX = src[4];
        } else {
            minX = src[4];
            maxX = src[0];
        }
        if (src[3] <= src[7]) {
            minY = src[3];
            maxY = src[7];
        } else {
            minY = src[7];
            maxY = src[3];
        }
        // Scale, then rotate, then translate; setScale resets the matrix, so any earlier transform
        // is discarded.
        transform.setScale((maxX - minX)* 0.5f, (maxY - minY)*0.5f);
        transform.postRotate(rotation);
        transform.postTranslate((maxX + minX)* 0.5f, (minY + maxY)*0.5f);
    }

    /*
     Tolerance for zero in conics
     */
    private static boolean isZero(float value) {
        // Counts only magnitudes up to 1e-16 as zero, which for float values is almost exact zero.
        return Math.abs(value) <= 1e-16f;
    }

    /**
     * Writes the two semi-axis lengths and the angle in degrees of the first into result[0..2],
     * and returns false when the mapped circle collapses. With both scales non-zero it builds the
     * conic a x² + b xy + c y² = det² onto which the combined matrix maps the unit circle, takes
     * its eigenvalues λ and sets each semi-axis to |det|/√λ. Example: scale 3 by 2 with no
     * rotation gives a=4, b=0, c=9 and det=6, so u=6/2=3, v=6/3=2 and rot=0.
     */
    private boolean computeAxes(float[] result) {
        boolean scaleXZero = GeometryUtils.isNearZero(scaleX);
        boolean scaleYZero = GeometryUtils.isNearZero(scaleY);

        float u, v, rot=0;

        // Both scales flat: the ellipse is a point, so both axes and the angle are zero.
        if ( scaleYZero && scaleXZero) {
            u = v = 0;
        } else if ( scaleXZero || scaleYZero ) {
            float[] unit = { scaleXZero ? 0.0f : scaleX*1.0f, scaleYZero ? 0.0f : scaleY*1.0f};
            transform.mapVectors(unit);
            u = (float)Math.hypot(unit[0], unit[1]);
            rot = (float)Math.toDegrees(Math.atan2(unit[1], unit[0]));
            v = 0.0f;
        } else {
            float[] tr = new float[9];
            Matrix totalTransform = new Matrix(transform);
            // preConcat applies scaleMatrix first, matching the order used for the handles and the
            // path.
            totalTransform.preConcat(scaleMatrix);
            // Only indices 0, 1, 3 and 4, the 2x2 linear part, are used; translation does not
            // affect the axes.
            totalTransform.getValues(tr);
            // Determinant of the linear part; near zero it means the circle maps onto a line.
            final float factor = tr[0]*tr[4]-tr[1]*tr[3];
            float a = tr[4]*tr[4]+tr[3]*tr[3];
            float b = -2*(tr[4]* tr[1] + tr[0]*tr[3]);
            float c = tr[0]*tr[0]+tr[1]*tr[1];

            float lamdaMax;
            float lamdaMin;
            // With b = 0 the axes lie along x and y, so a and c are the eigenvalues directly.
            if ( isZero(b) ) {
                lamdaMax = a;
                lamdaMin = c;
                rot = 0.0f;
            }
            else if ( isZero(a - c) ) {
                lamdaMax = a + 0.5f*b;
                lamdaMin = a - 0.5f*b;
                rot = 45.0f;
            } else {
                // sqrt2*(a-c) equals ±√((a-c)² + b²), the eigenvalue gap, carrying the sign of
                // a-c; the angle is half of atan(b/(a-c)).
                float sqrt2 = 1.0f + b*b/((a-c)*(a-c));
                if ( sqrt2 <= 0.0f ) {
                    sqrt2 = 0.0f;
                }
                else sqrt2 = (float)Math.sqrt(sqrt2);
                lamdaMax = (a+c+sqrt2*(a-c))*0.5f;
                lamdaMin = (c+a-sqrt2*(a-c))*0.5f;
                rot = 0.5f*((float)Math.toDegrees(Math.atan(b/(a-c))));
            }
            // Checked after every branch has run, so a degenerate matrix is rejected whichever
            // case applied.
            if ( isZero(factor) ) {
                return false;
            }
            // Both eigenvalues must be strictly positive for the square roots and divisions below.
            if ( lamdaMax > 0 && lamdaMin > 0 && !isZero(lamdaMax) && !isZero(lamdaMin) )  {

                u = Math.abs(factor)/(float)Math.sqrt(lamdaMax);
                v = Math.abs(factor)/(float)Math.sqrt(lamdaMin);
            } else {
                return false;
            }
        }
        result[0] = u;   // Axis 1
        result[1] = v;   // Axis 2
        result[2] = rot;    // angle
        return true;
    }


    /**
     * Places the five handles by mapping the centre and the four axis ends of the unit circle
     * through scaleMatrix and then transform: vertex 4 is the centre, vertices 0 and 1 are the
     * ends at x = -1 and +1, and vertices 2 and 3 are those at y = -1 and +1. moveVertex depends
     * on this numbering.
     */
    private void updateHandles() {
        float[] pts = {
                0, 0,
                -1, 0,
                0, -1,
                1, 0,
                0, 1
        };
        scaleMatrix.mapPoints(pts);
        transform.mapPoints(pts);

        vertices.get(4).setPosition(pts[0], pts[1]);
        vertices.get(0).setPosition(pts[2], pts[3]);
        vertices.get(2).setPosition(pts[4], pts[5]);
        vertices.get(1).setPosition(pts[6], pts[7]);
        vertices.get(3).setPosition(pts[8], pts[9]);

    }

    @Override
    public SketchItem copy() {
        return cloneEllipse();
    }

    @Override
    public void setPosition(float x, float y) {
        // Starts a creation drag; moveEnd reads dragPoint and anchor, so this call must come
        // first.
        clearDirty();
        dragPoint = new Point2D(x, y);
        anchor = new Point2D(x, y);
    }

    @Override
    public void transform(Matrix matrix) {
        // postConcat applies the given matrix after the current one, so it acts in sketch
        // coordinates.
        transform.postConcat(matrix);
        rebuild();
    }

    @Override
    public void moveVertex(Vertex vertex, float x, float y) {
        // indexOf returns -1 for a vertex not held here; that reaches the default branch and is
        // ignored.
        int vIndex = vertices.indexOf(vertex);
        Point2D center = vertices.get(4).getPosition();
        if ( vIndex == 4 ) {
            translate(x - center.x, y - center.y);
        } else {
            // vTr is the dragged handle's unit-circle direction. It is mapped only through
            // transform, so its length is the axis length at scale 1.
            float[] vTr = new float[2];
            switch ( vIndex ) {
                case 0:
                    vTr[0] = -1;
                    break;
                case 1:
                    vTr[0] = 1;
                    break;
                case 2:
                    vTr[1] = -1;
                    break;
                case 3:
                    vTr[1] = 1;
                    break;
                default:
                    return;
            }
            transform.mapVectors(vTr);
            Vect2D vector = new Vect2D(vTr[0], vTr[1]);
            Segment2D proj = new Segment2D(center.x, center.y, center.x+vector.x, center.y+vector.y);
            // Projects the drag point onto the axis line through the centre. The new scale is the
            // projected distance divided by that axis length, negative when the point lies past
            // the centre. Example: axis vector (10,0) and drag to (15,3) give projection (15,0),
            // so scale is 1.5 for handle 1 and -1.5 for handle 0.
            Vect2D toVer = new Vect2D(GeometryUtils.projectOntoLine(new Point2D(x, y), proj));
            toVer.subtract(center);
            float factor = toVer.length() / vector.length();
            factor *= Math.signum(Vect2D.dot(vector, toVer));
            // Handles 0 and 1 share scaleX and handles 2 and 3 share scaleY, so dragging either
            // end resizes symmetrically about the centre.
            if (vIndex == 0 || vIndex == 1) {
                scaleX = factor;
            } else {
                scaleY = factor;
            }
            scaleMatrix.setScale(scaleX, scaleY);
            updateHandles();
            rebuildPath();
        }
    }

    @Override
    public void setVertices(List<Vertex> vertices) {
        // The given list is only read; this item's own handles are then recomputed from the new
        // transform.
        applyVertices(vertices);
        updateHandles();
        markDirty();
        rebuildPath();
    }

    @Override
    public void setMatrix(float[] stored) {
        // A null array leaves the ellipse unchanged.
        if ( stored != null ) {
            float[] mtx = new float[9];
            // The eight floats are the first six matrix values, rows 0 and 1, followed by scaleX
            // and scaleY; the last row is rebuilt as 0, 0, 1.
            System.arraycopy(stored, 0, mtx, 0, 6);
            mtx[8] = 1;
            transform.setValues(mtx);
            scaleX = stored[6];
            scaleY = stored[7];
            scaleMatrix.setScale(scaleX, scaleY);
            markDirty();
            rebuild();
        }
    }

    @Override
    public boolean hitTest(Point2D point, float tolerance, ArrayList<Shape> curves) {
        // Tests against a 16-point polygon approximation rather than the exact curve.
        return toPolyCurve().hitTest(point, tolerance, curves);
    }

    @Override
    public void moveEnd(float x, float y) {
        // The box from dragPoint to anchor gives the half-size scale and the centre; setScale
        // drops any earlier rotation, and dragging up or left yields a negative scale. Example:
        // pressing at (10,20) and dragging to (50,40) gives scale (20,10) centred at (30,30).
        anchor.set(x, y);
        transform.setScale((anchor.x - dragPoint.x) * 0.5f, (anchor.y - dragPoint.y)*0.5f);
        transform.postTranslate((dragPoint.x + anchor.x) * 0.5f, (dragPoint.y + anchor.y) * 0.5f);
        updateHandles();
        rebuildPath();
    }

    @Override
    public float[] getMatrix() {
        // Inverse of setMatrix: keeps the first six of the nine matrix values and appends the two
        // scales.
        float[] mtx = new float[9];
        transform.getValues(mtx);
        float[] stored = new float[8];
        System.arraycopy(mtx, 0, stored, 0, 6);
        stored[6] = scaleX;
        stored[7] = scaleY;

        return stored;
    }


    public Ellipse cloneEllipse() {
        return new Ellipse(this);
    }

    @Override
    public void translate(float dx, float dy) {
        super.translate(dx, dy);
        // transform must move too, because rebuild recomputes the handles from it and would
        // otherwise put them back.
        transform.postTranslate(dx, dy);
    }

    @Override
    public String toSvgPath(float dx, float dy) {

        float[] sizeAndAngle = new float[3];
        // A collapsed ellipse exports as an empty string.
        if (!computeAxes(sizeAndAngle)) {
            return "";
        }

        // Radii are clamped to 0.001 so that a flat ellipse still gets positive rx and ry.
        sizeAndAngle[0] = Math.max(sizeAndAngle[0], 0.001f);
        sizeAndAngle[1] = Math.max(sizeAndAngle[1], 0.001f);

        StringBuilder sb = new StringBuilder(512);
        // Locale.US keeps '.' as the decimal separator whatever the device locale.
        Formatter formatter = new Formatter(sb, Locale.US);
        sb.append("<ellipse ");
        writeOpacity(sb);
        sb.append("fill=\"none\" ");
        writeStroke(sb);
        // The centre is taken from handle 4 and shifted by the export offset; the rotation pivots
        // about the same point.
        Point2D position = new Point2D(vertices.get(4).getPosition());
        position.translate(dx, dy);
        formatter.format("cx=\"%.3f\" cy=\"%.3f\" rx=\"%.3f\" ry=\"%.3f\" ",
                position.x, position.y, sizeAndAngle[0], sizeAndAngle[1]);
        // The rotate attribute is left out for angles within 0.001 degrees of zero.
        if ( Math.abs(sizeAndAngle[2]) > 0.001f ) {
            formatter.format("transform=\"rotate(%.3f %.3f %.3f)\"",
                    sizeAndAngle[2], position.x, position.y);
        }
        formatter.close();
        sb.append("/>");
        return sb.toString();
    }

    @Override
    public void refresh() {
        markDirty();
        dragPoint = null;
        anchor = null;
    }

    public PolyCurve toPolyCurve() {
        // Builds 16 points at 22.5-degree steps around the unit circle: stepAngle is π/8 and the
        // table covers a full turn. They are mapped like the path into a closed polygon that
        // shares the owner, fill, style and rotation.
        final int numSegs = 8;
        final float radius = 1.0f;
        float stepAngle = (float)(Math.PI/numSegs);
        float sinuA = (float)Math.sin(stepAngle );
        float cosuA = (float)Math.cos(stepAngle);

        // cos(45 degrees)
        final float shiftXY = 0.70710677f;
        float circlePoly[] = {
                radius, 0,
                radius*cosuA, radius*sinuA,
                shiftXY, shiftXY,
                radius*sinuA, radius*cosuA,
                0, radius,
                -radius*sinuA, radius*cosuA,
                -shiftXY, shiftXY,
                -radius*cosuA, radius*sinuA,
                -radius, 0,
                -radius*cosuA, -radius*sinuA,
                -shiftXY, -shiftXY,
                -radius*sinuA, - radius*cosuA,
                0, -radius,
                radius*sinuA, -radius*cosuA,
                shiftXY, -shiftXY,
                radius*cosuA, -radius*sinuA,
        };
        scaleMatrix.mapPoints(circlePoly);
        transform.mapPoints(circlePoly);
        PolyCurve polyCurve = new PolyCurve(0);
        polyCurve.attachTo(owner);
        polyCurve.applyColor(getFill());
        polyCurve.applyStyle(getStyle());
        LinkedList<Vertex> vertices = new LinkedList<>();
        for ( int p = 0; p < circlePoly.length/2; p++ ) {
            vertices.add(new Vertex(circlePoly[2*p], circlePoly[2*p+1]));
        }
        polyCurve.setVertices(vertices);
        polyCurve.setRotation(rotation);
        polyCurve.setClosed(true);
        polyCurve.updateHandles();
        return polyCurve;
    }

    @Override
    public void rebuildPath() {

        // Skips rebuilding when fewer than two vertices exist.
        if ( vertices.size() < 2 ) {
            return;
        }
        strokePath.reset();
        // The unit circle goes through scaleMatrix and then transform, the same order used for the
        // handles.
        strokePath.addCircle(0, 0, 1, Path.Direction.CW);
        strokePath.transform(scaleMatrix);
        strokePath.transform(transform);
        // path keeps the geometric outline, and bounds are measured before stroke widening, so
        // they do not include stroke width.
        path.set(strokePath);
        strokePath.computeBounds(bounds, true);
        // strokePath is then replaced by the outline of the stroke as drawn with paint.
        paint.getFillPath(strokePath, strokePath);
    }

    @Override
    public void rebuild() {
        updateHandles();
        rebuildPath();
    }

    @Override
    public String toString() {
        return describe("Ellipse");
    }
}
