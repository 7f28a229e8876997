/*
 * Line segment with length helpers, and a new start-to-end vector from each direction() call that
 * callers may scale freely.
 */
package com.evritia.skedio.util;

public class Segment2D {
	private Point2D start;
	private Point2D end;

	public Segment2D() {
		this(0, 0, 0, 0);
	}

	public Segment2D(float startX, float startY, float endX, float endY) {
		start = new Point2D(startX, startY);
		end = new Point2D(endX, endY);
	}

	public Segment2D(Point2D start, Point2D end) {
		this.start = new Point2D(start);
		this.end = new Point2D(end);
	}

	public Point2D getStart() {
		return start;
	}

	/**
	 * The Point2D constructor copies points, but setters and getters share the caller's objects,
	 * so mutating them moves this segment.
	 */
	public void setStart(Point2D start) {
		this.start = start;
	}

	public Point2D getEnd() {
		return end;
	}

	public void setEnd(Point2D end) {
		this.end = end;
	}

	public Vect2D direction() {
		return new Vect2D(start, end);
	}

	public float length() {
		return (float) Math.hypot(end.x - start.x, end.y - start.y);
	}

	public float lengthSquared() {
		float deltaX = (end.x - start.x);
		float deltaY = (end.y - start.y);
		return deltaX * deltaX + deltaY * deltaY;
	}
}
