package com.evritia.skedio.util;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * A <code>Path</code> that also records its segments so that it can be serialized as SVG path data.
 * <p/>
 * Elliptical arcs are drawn by approximating them with cubic Bezier curves.
 */
@SuppressWarnings("MagicNumber")
public class SvgPath extends Path {
    ArrayList<PathSegment> segments = new ArrayList<PathSegment>();
    int pointCount = 0;
    float[] points = null;
    float[] mappedPoints;
    float lastX = 0, lastY = 0, moveX = 0, moveY = 0;

    /**
     * Add the cubic Bezier approximation of an elliptical arc segment to the path
     *
     * @param startX   the "from" x coordinate
     * @param startY   the "from" y coordinate
     * @param radiusX  the x radius of the ellipse
     * @param radiusY  the y radius of the ellipse
     * @param angle    the x axis rotation angle of the ellipse
     * @param largeArc flag to use the large or small arc
     * @param sweep    flag to use the clockwise sweep or counterclockwise sweep
     * @param endX     the "to" x coordinate
     * @param endY     the "to" y coordinate
     */
    private void appendArc(float startX, float startY, float radiusX, float radiusY, float angle,
                           boolean largeArc, boolean sweep, float endX, float endY) {
        // If endX and endY are equal to startX and startY then we can't compute the coordinates of
        // the center of the ellipse, so don't bother drawing the arc.
        if (startX == endX && startY == endY) {
            return;
        }

        // If the ellipse is degenerate then draw a line instead.
        if (radiusX == 0 || radiusY == 0) {
            super.lineTo(endX, endY);
            return;
        }

        radiusX = Math.abs(radiusX);
        radiusY = Math.abs(radiusY);

        float angleRadians = (float) Math.toRadians(angle % 360.0);
        double cosAngle = Math.cos(angleRadians);
        double sinAngle = Math.sin(angleRadians);

        double dx2 = (startX - endX) / 2.0;
        double dy2 = (startY - endY) / 2.0;
        double x1p = cosAngle * dx2 + sinAngle * dy2;
        double y1p = -sinAngle * dx2 + cosAngle * dy2;

        // Correct any radii that are too small to reach the endpoint.
        double radiiCheck = x1p * x1p / (radiusX * radiusX) + y1p * y1p / (radiusY * radiusY);
        if (radiiCheck > 1.0) {
            float scale = (float) Math.sqrt(radiiCheck);
            radiusX *= scale;
            radiusY *= scale;
        }

        double cxp;
        double cyp;
        double sign = largeArc == sweep ? -1.0 : 1.0;
        double lengthCheck = radiusX * radiusY;
        lengthCheck = lengthCheck * lengthCheck - radiusX * radiusX * y1p * y1p - radiusY * radiusY * x1p * x1p;
        lengthCheck /= radiusX * radiusX * y1p * y1p + radiusY * radiusY * x1p * x1p;
        lengthCheck = Math.sqrt(lengthCheck < 0 ? 0 : lengthCheck) * sign;
        cxp = lengthCheck * radiusX * y1p / radiusY;
        cyp = lengthCheck * -(radiusY * x1p / radiusX);

        double cx = cosAngle * cxp - sinAngle * cyp + (startX + endX) / 2.0;
        double cy = sinAngle * cxp + cosAngle * cyp + (startY + endY) / 2.0;

        double ux = (x1p - cxp) / radiusX;
        double uy = (y1p - cyp) / radiusY;
        double vx = (-x1p - cxp) / radiusX;
        double vy = (-y1p - cyp) / radiusY;
        double p = (uy < 0) ? -1.0 : 1.0;
        double startAngle = p * Math.acos(ux / Math.sqrt(ux * ux + uy * uy));
        startAngle = Math.toDegrees(startAngle) % 360;

        p = (ux * vy - vx * uy < 0) ? -1.0 : 1.0;
        double sweepAngle = p * Math.acos((uy * vy + ux * vx) / Math.sqrt((ux * ux + uy * uy) *
                (vx * vx + vy * vy)));
        sweepAngle = Math.toDegrees(sweepAngle) % 360;

        if (!sweep && sweepAngle > 0) {
            sweepAngle -= 360.0;
        } else if (sweep && sweepAngle < 0) {
            sweepAngle += 360.0;
        }
        sweepAngle %= 360;
        startAngle %= 360;

        // Convert the elliptical arc to a series of bezier curves
        float[] coords = arcToBezierPoints(startAngle, sweepAngle);

        Matrix arcXform = new Matrix();
        arcXform.postScale(radiusX, radiusY);
        arcXform.postRotate(angle);
        arcXform.postTranslate((float) cx, (float) cy);

        // Transform the approximation to the elliptical size, orientation
        // and position defined by the parameters to this method
        arcXform.mapPoints(coords);

        // Ensure that the last point of the segment is exactly equal to the requested points
        coords[coords.length - 2] = endX;
        coords[coords.length - 1] = endY;

        // Convert the approximation to commands for the canvas.
        for (int i = 0; i < coords.length; i += 6) {
            super.cubicTo(coords[i], coords[i + 1], coords[i + 2], coords[i + 3], coords[i + 4], coords[i + 5]);
        }
    }

    /**
     * Computes a cubic Bezier approximation of a circular arc
     *
     * @param start the starting angle
     * @param sweep the number of degrees of the arc from the start point
     * @return the approximation of the arc in a set of cubic Bezier curves
     */
    @SuppressWarnings("MagicNumber")
    private static float[] arcToBezierPoints(double start, double sweep) {
        // Number of bezier curves, each covering at most 90 degrees
        int n = (int) Math.ceil(Math.abs(sweep) / 90.0);
        double angleStart = Math.toRadians(start);
        float angleIncrement = (float) (Math.toRadians(sweep) / n);

        // Coefficient to compute the position of the Bezier control points
        double controlLength = 4.0 / 3.0 * Math.sin(angleIncrement / 2) / (1 + Math.cos(angleIncrement / 2));

        // Holds a set of multiple bezier curves
        float[] coords = new float[6 * n];
        int index = 0;
        for (int i = 0; i < n; i++) {
            // Starting point
            double angle1 = angleStart + i * angleIncrement;

            double cosAngle1 = Math.cos(angle1);
            double sinAngle1 = Math.sin(angle1);
            double xStart = cosAngle1;
            double yStart = sinAngle1;
            coords[index++] = (float) (xStart - controlLength * sinAngle1);
            coords[index++] = (float) (yStart + controlLength * cosAngle1);

            // Ending point
            double angle2 = angle1 + angleIncrement;
            double cosAngle2 = Math.cos(angle2);
            double sinAngle2 = Math.sin(angle2);
            double xEnd = cosAngle2;
            double yEnd = sinAngle2;
            coords[index++] = (float) (xEnd + controlLength * sinAngle2);
            coords[index++] = (float) (yEnd - controlLength * cosAngle2);

            // Ending point of this (control points are for this segment)
            coords[index++] = (float) xEnd;
            coords[index++] = (float) yEnd;
        }

        return coords;
    }

    /**
     * Returns the scale factor for a <code>Matrix</code> transform, measured as the length of the
     * transformed unit vector (1, 0).
     *
     * @param matrix the matrix to find the scale factor for
     * @return the scale factor
     */
    private float getScaleFactor(Matrix matrix) {
        // Scale the unit vector (1, 0) and calculate the length
        float[] matrixCoords = new float[2];
        matrixCoords[0] = 1.0f;
        matrixCoords[1] = 0.0f;
        matrix.mapVectors(matrixCoords);
        return (float) Math.hypot(matrixCoords[0], matrixCoords[1]);
    }

    /**
     * Returns a string representing this path as an SVG path data element, with the given matrix
     * applied to the points.
     *
     * @param matrix the transform to apply to the path points
     * @return a String containing the SVG path data
     */
    public String toSvgString(Matrix matrix) {
        int pointCount;

        if (points == null || points.length != this.pointCount * 2) {
            // Calculate the point array for all segments except for Z, again after new segments.
            points = new float[pointCount = this.pointCount * 2];
            mappedPoints = new float[pointCount];
            int index = 0;
            for (PathSegment segment : segments) {
                if (segment.command == 'Z') {
                    continue;
                }

                points[index++] = segment.x1;
                points[index++] = segment.y1;

                if (segment.command == 'M' || segment.command == 'L' || segment.command == 'A') {
                    continue;
                }

                points[index++] = segment.x2;
                points[index++] = segment.y2;

                if (segment.command == 'Q' || segment.command == 'R') {
                    continue;
                }

                points[index++] = segment.x3;
                points[index++] = segment.y3;
            }
        }

        // Transform the path data points
        matrix.mapPoints(mappedPoints, points);

        char previousCommand = 'X';
        int offset = 0;

        StringBuilder pathData = new StringBuilder(128);
        Formatter formatter = new Formatter(pathData, Locale.US);

        // Matrix scale factor for arc radii, computed lazily on the first arc
        float matrixScale = -1.0f;

        // Add the commands and the points
        for (PathSegment segment : segments) {
            // Handle circles first
            if (segment.command == 'R') {
                float startX = mappedPoints[offset++];
                float startY = mappedPoints[offset++];
                float endX = mappedPoints[offset++];
                float endY = mappedPoints[offset++];

                float radius = (float) (Math.hypot(endX - startX, endY - startY) * 0.5);
                formatter.format("M%.3f %.3f" +
                                "A%.3f,%.3f 0 1 1 %.3f,%.3f %.3f %.3f 0 1 1 %.3f %.3fZ",
                        startX, startY,
                        radius, radius, endX, endY, radius, radius, startX, startY);
                previousCommand = 'R';
                continue;
            }

            // Add the command for the segment if necessary; a move always needs its letter
            if (segment.command != previousCommand || segment.command == 'M') {
                previousCommand = segment.command;
                pathData.append(segment.command);
            }

            // Add the arc radius specific values
            if (segment.command == 'A') {
                // Figure out scaling of arc radius if necessary
                if (matrixScale < 0) {
                    matrixScale = getScaleFactor(matrix);
                }

                ArcSegment arcSegment = (ArcSegment) segment;
                formatter.format("%.3f %.3f %.3f %d %d ", arcSegment.radiusX * matrixScale,
                        arcSegment.radiusY * matrixScale, arcSegment.xAxisRotation,
                        arcSegment.largeArcFlag ? 1 : 0, arcSegment.sweepFlag ? 1 : 0);
            }

            // Determine the number of coordinate pairs to add for the value type
            int lastPair = 0;
            switch (segment.command) {
                case 'C':
                    lastPair = 3;
                    break;

                case 'Q':
                    lastPair = 2;
                    break;

                case 'L':
                case 'M':
                case 'A':
                    lastPair = 1;
                    break;
            }
            for (int i = 0; i < lastPair; i++) {
                float xValue = mappedPoints[offset++];
                float yValue = mappedPoints[offset++];
                formatter.format("%.3f,%.3f ", xValue, yValue);
            }
        }
        formatter.close();

        return pathData.toString();
    }

    public void arcTo(float radiusX, float radiusY, float angle, boolean largeArc, boolean sweep,
                      float endX, float endY) {
        appendArc(lastX, lastY, radiusX, radiusY, angle, largeArc, sweep, endX, endY);
        segments.add(new ArcSegment(radiusX, radiusY, angle, largeArc, sweep, endX, endY));
        pointCount++;
        lastX = endX;
        lastY = endY;
    }

    /**
     * Adds a closed circle shape to the path and records it as a circle segment.
     *
     * @param centerX   the x center point of the circle
     * @param centerY   the y center point of the circle
     * @param radius    the radius of the circle
     * @param direction the direction of the circle
     */
    @Override
    public void addCircle(float centerX, float centerY, float radius, Path.Direction direction) {
        super.addCircle(centerX, centerY, radius, direction);

        // The circle is recorded by its leftmost and rightmost points.
        segments.add(new PathSegment('R', centerX - radius, centerY, centerX + radius, centerY));
        pointCount += 2;
    }

    @Override
    public void close() {
        super.close();
        segments.add(new PathSegment('Z'));
        lastX = moveX;
        lastY = moveY;
    }

    @Override
    public void cubicTo(float firstX, float firstY, float secondX, float secondY, float endX, float endY) {
        super.cubicTo(firstX, firstY, secondX, secondY, endX, endY);
        segments.add(new PathSegment('C', firstX, firstY, secondX, secondY, endX, endY));
        pointCount += 3;
        lastX = endX;
        lastY = endY;
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        segments.add(new PathSegment('L', x, y));
        pointCount++;
        lastX = x;
        lastY = y;
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        segments.add(new PathSegment('M', x, y));
        pointCount++;
        lastX = moveX = x;
        lastY = moveY = y;
    }

    @Override
    public void quadTo(float controlX, float controlY, float x, float y) {
        super.quadTo(controlX, controlY, x, y);
        segments.add(new PathSegment('Q', controlX, controlY, x, y));
        pointCount += 2;
        lastX = x;
        lastY = y;
    }

    /**
     * A recorded path segment: the SVG command code and the coordinates of the segment.
     * This allows the path to be serialized as an SVG path.
     */
    private class PathSegment {
        public char command;
        public float x1, y1, x2, y2, x3, y3;

        /**
         * Constructor used for close segments
         *
         * @param command the SVG command code
         */
        public PathSegment(char command) {
            this.command = command;
        }

        /**
         * Constructor used for segments with 1 point
         *
         * @param command the SVG command code
         * @param x       the x coordinates of the segment
         * @param y       the y coordinates of the segment
         */
        public PathSegment(char command, float x, float y) {
            this.command = command;
            x1 = x;
            y1 = y;
        }

        /**
         * Constructor used for segments with 2 points
         *
         * @param command the SVG command code
         * @param x1      the x coordinates of the segment
         * @param y1      the y coordinates of the segment
         * @param x2      the x coordinates of the segment
         * @param y2      the y coordinates of the segment
         */
        public PathSegment(char command, float x1, float y1, float x2, float y2) {
            this.command = command;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        /**
         * Constructor used for segments with 3 points
         *
         * @param command the SVG command code
         * @param x1      the x coordinates of the segment
         * @param y1      the y coordinates of the segment
         * @param x2      the x coordinates of the segment
         * @param y2      the y coordinates of the segment
         * @param x3      the x coordinates of the segment
         * @param y3      the y coordinates of the segment
         */
        public PathSegment(char command, float x1, float y1, float x2, float y2, float x3, float y3) {
            this.command = command;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
        }
    }

    /**
     * A class for an elliptical arc segment with x/y radius, x axis rotation, large arc flag,
     * sweep flag and an end point.
     */
    private class ArcSegment extends PathSegment {
        public float radiusX, radiusY, xAxisRotation;
        public boolean largeArcFlag, sweepFlag;

        public ArcSegment(float radiusX, float radiusY, float xAxisRotation, boolean largeArcFlag,
                          boolean sweepFlag, float endX, float endY) {
            super('A', endX, endY);
            this.radiusX = radiusX;
            this.radiusY = radiusY;
            this.xAxisRotation = xAxisRotation;
            this.largeArcFlag = largeArcFlag;
            this.sweepFlag = sweepFlag;
        }
    }
}
