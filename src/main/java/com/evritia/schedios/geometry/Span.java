/*
 * Holds an integer range; the two-span constructor builds the smallest range covering both inputs.
 */
package com.evritia.schedios.geometry;

public class Span {
  public int min;
  public int max;

  public Span(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public Span(Span a, Span b) {
    min = Math.min(a.min, b.min);
    max = Math.max(a.max, b.max);
  }
}
