/*
 * Plane-geometry helpers for angles, distances, projections and clipping a circle against straight
 * segments and cubic Bézier curves. A curve is eight floats, the x,y pairs of four control points.
 * It is clipped by halving it six times and treating each piece as its chord, which
 * clipCircleToSegment handles. Clip results come back as an int code plus out-parameters: two
 * intersection points and a two-element span array. The span goes in as the piece's parameter
 * range and comes out mapped to the crossings.
 */
package com.evritia.skedio.util;

import android.graphics.RectF;

public final class GeometryUtils {

	private static final float EPSILON = 0.00024414062f;

	/**
	 * Signed change in degrees, wrapped once toward the short way round: from 170 to -170 the raw
	 * delta -340 becomes 20. The result lands in [-180, 180] only if the angles are at most 540
	 * apart.
	 */
	public static float wrapAngleDelta(float originalAngle, float proposedAngle) {
		float angleDelta = proposedAngle - originalAngle;

		if (angleDelta > 180) {
			angleDelta -= 360;
		} else if (angleDelta < -180) {
			angleDelta += 360;
		}

		return angleDelta;
	}

	/**
	 * Distance to the infinite line through the segment, not to the segment itself: the cross
	 * product over the length. For (0,0)-(10,0) and point (3,4) it is |3*0 - 4*10| / 10 = 4.
	 */
	public static float distanceToLine(Point2D point, Segment2D line) {
		Point2D p1 = line.getStart();
		Point2D p2 = line.getEnd();

		float segmentLength = (float) Math.hypot(p2.x - p1.x, p2.y - p1.y);

		return Math.abs((point.x - p1.x) * (p2.y - p1.y) - (point.y - p1.y) * (p2.x - p1.x)) / segmentLength;
	}

	// radiusSquared is the square of the circle's radius
	public static int clipCircleToSegment(Point2D center, float radiusSquared, Segment2D segment, Point2D intersection0, Point2D intersection1, float[] segmentPos) {
		// With t running from 0 at start to 1 at end, the codes are: 0 no usable crossing; 1 start
		// inside, exit at intersection1; 2 entry at intersection0 and exit at intersection1; 3
		// entry at intersection0, end inside; 4 whole segment inside.
		int numFound;

		// A near-zero-length segment is treated as a point, giving 4 or 0 without writing any
		// out-parameter.
		if (isNearZero(segment.lengthSquared())) {
			float dx = segment.getStart().x - center.x;
			float dy = segment.getStart().y - center.y;
			numFound = dx * dx + dy * dy <= radiusSquared ? 4 : 0;
		} else {
			Vect2D d = segment.direction();
			Vect2D f = new Vect2D(segment.getStart(), center);

			float a = Vect2D.dot(d, d);
			// Parameter of the center's projection onto the segment's line
			float projection = Vect2D.dot(f, d) / a;
			// Scaling d to the projection and subtracting f gives the offset between the center
			// and its foot on the line.
			d.scale(projection);
			d.subtract(f);
			float distanceSquared = d.lengthSquared();

			if (distanceSquared >= radiusSquared) {
				numFound = 0;
			} else {
				// Half the chord in parameter units. For segment (0,0)-(10,0), center (5,0) and
				// radiusSquared 4: a=100, projection 0.5, distanceSquared 0 and halfChord
				// 2/10=0.2. So t0=0.3, t1=0.7 and the code is 2.
				float halfChord = (float) Math.sqrt(radiusSquared - distanceSquared) / (float) Math.sqrt(a);
				float t0 = projection - halfChord;
				float t1 = halfChord + projection;

				// Both t values are rescaled into the incoming span, so {0,1} becomes {0.3,0.7}
				// above. The points and span are written even when the code ends as 0.
				float segmentStart = segmentPos[0];
				float segmentLength = segmentPos[1] - segmentStart;

				Vect2D firstPoint = segment.direction();
				firstPoint.scale(t0);
				firstPoint.add(segment.getStart());
				intersection0.set(firstPoint);
				segmentPos[0] = t0 * segmentLength + segmentStart;

				Vect2D secondPoint = segment.direction();
				secondPoint.scale(t1);
				secondPoint.add(segment.getStart());
				intersection1.set(secondPoint);
				segmentPos[1] = segmentStart + segmentLength * t1;

				if (t0 <= 0 && t1 > 0 && t1 < 1) {
					numFound = 1;
				} else if (t0 > 0 && t0 < 1 && t1 > 0 && t1 < 1) {
					numFound = 2;
				} else if (t0 > 0 && t0 < 1 && t1 >= 1) {
					numFound = 3;
				} else if (t0 <= 0 && t1 >= 1) {
					numFound = 4;
				} else {
					numFound = 0;
				}
			}
		}

		return numFound;
	}

	/**
	 * curvePercentages goes in as the curve's parameter span and returns the crossing parameters;
	 * the codes match clipCircleToSegment.
	 */
	public static int clipCircleToCurve(Point2D c, float r, float[] curve, Point2D int0, Point2D int1, float[] curvePercentages) {
		return clipCurveRecursive(c, r, curve, int0, int1, curvePercentages, 6);
	}

	private static int clipCurveRecursive(Point2D c, float r, float[] curve, Point2D int0, Point2D int1, float[] curvePercentages, int recursionLevel) {
		RectF circleRegion = new RectF(c.x - r, c.y - r, c.x + r, c.y + r);

		// The curve lies inside its control points' box, so a box missing the circle's bounding
		// square rules out any hit. sort orders the two end points before union.
		RectF curveBounds = new RectF(curve[0], curve[1], curve[6], curve[7]);
		curveBounds.sort();
		curveBounds.union(curve[2], curve[3]);
		curveBounds.union(curve[4], curve[5]);

		int numFound;
		if (!RectF.intersects(curveBounds, circleRegion)) {
			numFound = 0;
		} else if (recursionLevel > 0) {
			float[] left = new float[8];
			float[] right = new float[8];
			Point2D leftInt0 = new Point2D();
			Point2D rightInt0 = new Point2D();
			Point2D leftInt1 = new Point2D();
			Point2D rightInt1 = new Point2D();
			subdivideCurve(curve, left, right);

			// Each half gets half the span: [0,1] splits into [0,0.5] and [0.5,1].
			float midPct = curvePercentages[0] + (curvePercentages[1] - curvePercentages[0]) * 0.5f;
			float[] leftPct = { curvePercentages[0], midPct };
			float[] rightPct = { midPct, curvePercentages[1] };

			int leftFound = clipCurveRecursive(c, r, left, leftInt0, leftInt1, leftPct, recursionLevel - 1);
			int rightFound = clipCurveRecursive(c, r, right, rightInt0, rightInt1, rightPct, recursionLevel - 1);

			// The merged entry comes from whichever child has one, and the exit likewise. When one
			// half ends inside and the other has no hit, the shared midpoint right[0],right[1] at
			// midPct serves as the crossing. Children write into their own arrays, so the caller's
			// outputs change only where a branch copies them.
			if (leftFound == 0 && rightFound == 0) {
				numFound = 0;
			} else if (leftFound == 0 && rightFound == 1) {
				int0.set(right[0], right[1]);
				curvePercentages[0] = midPct;
				int1.set(rightInt1);
				curvePercentages[1] = rightPct[1];
				numFound = 2;
			} else if (leftFound == 0 && rightFound == 2) {
				int0.set(rightInt0);
				curvePercentages[0] = rightPct[0];
				int1.set(rightInt1);
				curvePercentages[1] = rightPct[1];
				numFound = 2;
			} else if (leftFound == 0 && rightFound == 3) {
				int0.set(rightInt0);
				curvePercentages[0] = rightPct[0];
				numFound = 3;
			} else if (leftFound == 0 && rightFound == 4) {
				int0.set(right[0], right[1]);
				curvePercentages[0] = midPct;
				numFound = 3;
			} else if (leftFound == 1 && rightFound == 0) {
				int1.set(leftInt1);
				curvePercentages[1] = leftPct[1];
				numFound = 1;
			} else if (leftFound == 2 && rightFound == 0) {
				int0.set(leftInt0);
				curvePercentages[0] = leftPct[0];
				int1.set(leftInt1);
				curvePercentages[1] = leftPct[1];
				numFound = 2;
			} else if (leftFound == 3 && rightFound == 0) {
				int0.set(leftInt0);
				curvePercentages[0] = leftPct[0];
				int1.set(right[0], right[1]);
				curvePercentages[1] = midPct;
				numFound = 2;
			} else if (leftFound == 3 && rightFound == 1) {
				int0.set(leftInt0);
				curvePercentages[0] = leftPct[0];
				int1.set(rightInt1);
				curvePercentages[1] = rightPct[1];
				numFound = 2;
			} else if (leftFound == 3 && rightFound == 4) {
				int0.set(leftInt0);
				curvePercentages[0] = leftPct[0];
				numFound = 3;
			} else if (leftFound == 4 && rightFound == 0) {
				int1.set(right[0], right[1]);
				curvePercentages[1] = midPct;
				numFound = 1;
			} else if (leftFound == 4 && rightFound == 1) {
				int1.set(rightInt1);
				curvePercentages[1] = rightPct[1];
				numFound = 1;
			} else if (leftFound == 4 && rightFound == 4) {
				numFound = 4;
			} else {
				// This case should not exist
				numFound = 0;
			}
		} else {
			// At the deepest level the piece becomes its chord from first to last control point,
			// with r squared as clipCircleToSegment expects.
			Segment2D line = new Segment2D(curve[0], curve[1], curve[6], curve[7]);
			numFound = GeometryUtils.clipCircleToSegment(c, r * r, line, int0, int1, curvePercentages);
		}

		return numFound;
	}

	/**
	 * Parameters at or beyond 0 or 1 return the p1 or p4 object itself; at 0.5 the weights are
	 * 0.125, 0.375, 0.375, 0.125.
	 */
	public static Point2D bezierPoint(Point2D p1, Point2D p2, Point2D p3, Point2D p4, float percentTraveled) {
		Point2D result;

		if (percentTraveled <= 0) {
			result = p1;
		} else if (percentTraveled >= 1) {
			result = p4;
		} else {
			float a = (1 - percentTraveled);
			float b = percentTraveled;
			float weight0 = a * a * a;
			float weight1 = 3 * a * a * b;
			float weight2 = a * 3 * b * b;
			float weight3 = b * b * b;

			float x = weight0 * p1.x + weight1 * p2.x + weight2 * p3.x + weight3 * p4.x;
			float y = weight0 * p1.y + weight1 * p2.y + weight2 * p3.y + weight3 * p4.y;

			result = new Point2D(x, y);
		}

		return result;
	}

	/**
	 * De Casteljau split at parameter 0.5; the left half ends and the right half starts at the
	 * same curve point.
	 */
	private static void subdivideCurve(float[] bezierPoints, float[] leftResult, float[] rightResult) {
		float midX1 = (bezierPoints[0] + bezierPoints[2]) * 0.5f;   // P1 to P2
	    float midX2 = (bezierPoints[2] + bezierPoints[4]) * 0.5f;   // P2 to P3
	    float midX3 = (bezierPoints[4] + bezierPoints[6]) * 0.5f;   // P3 to P4
	    float midX4 = (midX1 + midX2) * 0.5f;                       // Left mid 1 to 2
	    float midX5 = (midX2 + midX3) * 0.5f;                       // Right mid 1 to 2
	    float midX6 = (midX4 + midX5) * 0.5f;                       // Center

	    leftResult[0] = bezierPoints[0];                            // P1
	    leftResult[2] = midX1;                                      // P2
	    leftResult[4] = midX4;                                      // P3
	    leftResult[6] = midX6;                                      // Center

	    rightResult[0] = midX6;                                     // Center
	    rightResult[2] = midX5;                                     // P2
	    rightResult[4] = midX3;                                     // P3
	    rightResult[6] = bezierPoints[6];                           // P4

	    // Repeat for y
	    float midY1 = (bezierPoints[1] + bezierPoints[3]) * 0.5f;   // P1 to P2
	    float midY2 = (bezierPoints[3] + bezierPoints[5]) * 0.5f;   // P2 to P3
	    float midY3 = (bezierPoints[5] + bezierPoints[7]) * 0.5f;   // P3 to P4
	    float midY4 = (midY1 + midY2) * 0.5f;                       // Left mid 1 to 2
	    float midY5 = (midY2 + midY3) * 0.5f;                       // Right mid 1 to 2
	    float midY6 = (midY4 + midY5) * 0.5f;                       // Center

	    leftResult[1] = bezierPoints[1];                            // P1
	    leftResult[3] = midY1;                                      // P2
	    leftResult[5] = midY4;                                      // P3
	    leftResult[7] = midY6;                                      // Center

	    rightResult[1] = midY6;                                     // Center
	    rightResult[3] = midY5;                                     // P2
	    rightResult[5] = midY3;                                     // P3
	    rightResult[7] = bezierPoints[7];                           // P4
	}

	public static boolean isNearZero(float value) {
		return Math.abs(value) <= EPSILON;
	}

	/**
	 * Returns the foot of the perpendicular, or null unless it falls strictly between start and
	 * end. The dot product is compared with the squared length before dividing. For (0,0)-(10,0),
	 * p (4,3) gives 40 against 100, so (4,0); p (-1,5) gives -10 and null.
	 */
	public static Point2D clampedProjection(Point2D p, Segment2D segment) {
		Point2D result;
		Vect2D segmentDirection = segment.direction();
		Vect2D pointDirection = new Vect2D(segment.getStart(), p);
		float projectionLength = Vect2D.dot(pointDirection, segmentDirection);
		if (projectionLength <= 0) {
			result = null;
		} else {
			float segmentDirectionMagnitude = Vect2D.dot(segmentDirection, segmentDirection);
			if (segmentDirectionMagnitude <= projectionLength) {
				result = null;
			} else {
				segmentDirection.scale(projectionLength / segmentDirectionMagnitude);
				segmentDirection.add(segment.getStart());
				result = segmentDirection;
			}
		}
		return result;
	}

	/**
	 * Same projection without range checks, so the foot may lie beyond either end.
	 */
	public static Point2D projectOntoLine(Point2D p, Segment2D line) {
		Vect2D lineDirection = line.direction();
		Vect2D pointDirection = new Vect2D(line.getStart(), p);
		float projectionLength = Vect2D.dot(pointDirection, lineDirection);
		float segmentDirectionMagnitude = Vect2D.dot(lineDirection, lineDirection);
		lineDirection.scale(projectionLength / segmentDirectionMagnitude);
		lineDirection.add(line.getStart());

		return lineDirection;
	}
}
