/*
 * Editable curve vertex: a position, back and front handle points, a sharp flag, a weight and a
 * hidden flag. updateHandles recomputes both handles from the neighbouring vertices. setPosition
 * moves only the position and leaves the handles in place until updateHandles is called, while
 * translate shifts all three points together. The getters return the internal Point2D objects, so
 * writes through them change the vertex.
 */
package com.evritia.skedio.util;

import java.io.Serializable;

/**
 * A curve vertex with a position and two Bezier handles. hidden is transient, so it reads back
 * as false after deserialization.
 */
public class Vertex implements Serializable {

  private static final long serialVersionUID = -5622227773197291676L;

  private Point2D position;
  private transient boolean hidden;
  private Point2D frontHandle;
  private Point2D backHandle;
  private boolean sharp;
  private float weight;

  /**
   * Constructs a vertex with its point and handles in the (0, 0). 
   */
  public Vertex() {
    this(0, 0);
  }

  /**
   * All three points start at (x, y), so the handles have zero length. The weight is 1 and the
   * vertex is not sharp.
   */
  public Vertex(float x, float y) {
    position = new Point2D(x, y);
    backHandle = new Point2D(x, y);
    frontHandle = new Point2D(x, y);
    weight = 1;
  }

  public Vertex(Point2D point) {
    this(point.x, point.y);
  }

  /**
   * A deep copy with new Point2D objects, so editing the copy leaves the source unchanged. It
   * includes hidden.
   */
  public Vertex(final Vertex vertex) {
    position = new Point2D(vertex.getPosition());
    backHandle = new Point2D(vertex.getBackHandle());
    frontHandle = new Point2D(vertex.getFrontHandle());
    weight = vertex.weight;
    sharp = vertex.sharp;
    hidden = vertex.hidden;
  }

  public Point2D getBackHandle() {
    return backHandle;
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }

  public void setPosition(float x, float y) {
    position.x = x;
    position.y = y;
  }

  public void setPosition(final Point2D position) {
    this.position.x = position.x;
    this.position.y = position.y;
  }

  /**
   * Copies only the three points, and copies them into the existing objects. weight, sharp and
   * hidden are kept, and references from the getters stay valid.
   */
  public void copyFrom(final Vertex source) {
    this.backHandle.x = source.backHandle.x;
    this.backHandle.y = source.backHandle.y;

    this.position.x = source.position.x;
    this.position.y = source.position.y;

    this.frontHandle.x = source.frontHandle.x;
    this.frontHandle.y = source.frontHandle.y;
  }

  /**
   * Either neighbour may be null. A sharp vertex, or one with a missing or coincident neighbour,
   * puts each handle a third of the way toward its neighbour, or at the position if there is no
   * usable neighbour. This relies on isNearZero treating 0 as near zero, so a null direction is
   * never scaled. Otherwise both handles are placed smoothly.
   */
  public void updateHandles(Vertex prevVertex, Vertex nextVertex) {
    float prevSegLength = 0;
    Vect2D toPrevDir = null;
    if (prevVertex != null) {
      toPrevDir = new Vect2D(position, prevVertex.getPosition());
      prevSegLength = toPrevDir.length();
    }

    float nextSegLength = 0;
    Vect2D toNextDir = null;
    if (nextVertex != null) {
      toNextDir = new Vect2D(position, nextVertex.getPosition());
      nextSegLength = toNextDir.length();
    }

    if (sharp || GeometryUtils.isNearZero(prevSegLength) || GeometryUtils.isNearZero(nextSegLength)) {
      if (!GeometryUtils.isNearZero(prevSegLength)) {
        toPrevDir.scale(1f / 3f);
        toPrevDir.add(position);
        backHandle.set(toPrevDir);
      } else {
        backHandle.set(position);
      }

      if (!GeometryUtils.isNearZero(nextSegLength)) {
        toNextDir.scale(1f / 3f);
        toNextDir.add(position);
        frontHandle.set(toNextDir);
      } else {
        frontHandle.set(position);
      }
    } else {
      // Let a = prevSegLength and b = nextSegLength, so m = 3·√a·√b. The back handle is (P(2b+m+a)
      // + prev·b − next·a)/(3b+m). Its weights sum to the divisor, so the handle moves with
      // translation. Example: prev (−1,0), P (0,0), next (1,0) give a = b = 1, m = 3, back =
      // (−2,0)/6 = (−1/3,0).
      float m = 3 * (float) Math.sqrt(prevSegLength) * (float) Math.sqrt(nextSegLength);

      Vect2D backLocalHandle = new Vect2D();
      Vect2D tmp = new Vect2D();
      backLocalHandle.set(position);
      backLocalHandle.scale(2 * nextSegLength + m + prevSegLength);

      tmp.set(prevVertex.getPosition());
      tmp.scale(nextSegLength);
      backLocalHandle.add(tmp);

      tmp.set(nextVertex.getPosition());
      tmp.scale(-prevSegLength);
      backLocalHandle.add(tmp);

      backLocalHandle.scale(1 / (3 * nextSegLength + m));
      backHandle.set(backLocalHandle);

      // The mirror formula, with a and b swapped, gives (1/3,0) in the same example. Both handles
      // lie on one line through the position, on opposite sides.
      Vect2D frontLocalHandle = new Vect2D();
      frontLocalHandle.set(position);
      frontLocalHandle.scale(2 * prevSegLength + m + nextSegLength);
      tmp.set(nextVertex.getPosition());
      tmp.scale(prevSegLength);
      frontLocalHandle.add(tmp);

      tmp.set(prevVertex.getPosition());
      tmp.scale(-nextSegLength);
      frontLocalHandle.add(tmp);

      frontLocalHandle.scale(1 / (3 * prevSegLength + m));
      frontHandle.set(frontLocalHandle);
    }
  }

  public void setSharp(boolean sharp) {
    this.sharp = sharp;
  }

  public Point2D getPosition() {
    return position;
  }

  /**
   * Shifting all three points by the same amount keeps the handle offsets unchanged.
   */
  public void translate(float dx, float dy) {
    frontHandle.x += dx;
    position.x  += dx;
    backHandle.x += dx;

    frontHandle.y += dy;
    position.y  += dy;
    backHandle.y += dy;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public Point2D getFrontHandle() {
    return frontHandle;
  }

  public boolean isSharp() {
    return sharp;
  }

  public float getWeight() {
    return weight;
  }

  public boolean isHidden() {
    return hidden;
  }

}
