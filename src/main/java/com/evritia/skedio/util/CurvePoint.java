/*
 * A 2D point that carries a weight and a distance alongside its coordinates.
 */
package com.evritia.skedio.util;

public class CurvePoint extends Point2D {

  public float weight;  
  public float distance;

  public CurvePoint(float x, float y, float weight, float distance) {
    super(x, y);
    this.weight = weight;
    this.distance = distance;
  }

}
