package com.evritia.skedio.util;

import java.io.Serializable;

/**
 * Represents a geometric point in a two-dimensional space.
 * 
 */
public class Point2D implements Serializable {

  /**
   * Generated serial version UID for the serializable Point2D class.
   */
  private static final long serialVersionUID = 3758391913831258732L;

  /**
   * X coordinate.
   */
  public float x;

  /**
   * Y coordinate.
   */
  public float y;

  /**
   * Public no argument constructor. Both coordinates will have their 0 default values.
   */
  public Point2D() {
    x = 0;
    y = 0;
  }

  /**
   * Public constructor, with two coordinates passed in.
   */
  public Point2D(float x, float y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Copy ctor.
   */
  public Point2D(final Point2D from) {
    // Copies the coordinates, so later changes to from do not affect this point. from must not be
    // null.
    this(from.x, from.y);
  }

  /**
   * Set the coordinates of this point to the passed in x and y coordinates. 
   */
  public void set(float x, float y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Set the coordinates of this point to the coordinates of another point passed in.
   */
  public void set(final Point2D point) {
    // Copies values, not the reference, so both points stay independent afterwards.
    this.x = point.x;
    this.y = point.y;
  }

  /**
   * Translate the point, that is change its coordinates by passed in values.
   */
  public void translate(float deltaX, float deltaY) {
    // Moves this point in place. Other holders of the same object see the change.
    x += deltaX;
    y += deltaY;
  }

}
