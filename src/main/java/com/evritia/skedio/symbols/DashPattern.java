/*
 * Fixed set of dash interval arrays, each tagged with an id and registered in the static patterns
 * map. Field initializers create the instances before the static block runs, so every register
 * call receives a built pattern. solid has null intervals, and every other array has an even
 * number of entries.
 */
package com.evritia.skedio.symbols;

import java.util.Map;
import java.util.TreeMap;

public class DashPattern {

  private int id;
  private float[] intervals;

  /**
   * Sorted by id. If an id were registered twice, only the later pattern would remain.
   */
  public static Map<Integer, DashPattern> patterns = new TreeMap<Integer, DashPattern>();

  public static DashPattern solid = new DashPattern(0, null);
  public static DashPattern dashLong = new DashPattern(1, new float[] { 6, 2 });
  public static DashPattern dashMedium = new DashPattern(2, new float[] { 4, 2 });
  public static DashPattern dashShort = new DashPattern(3, new float[] { 2, 2});
  public static DashPattern dotSparse = new DashPattern(4, new float[] { 1, 3});
  public static DashPattern dotDense = new DashPattern(5, new float[] { 1, 1.5f});
  public static DashPattern dashDot = new DashPattern(6, new float[] { 3, 1.5f, 0.5f, 1.5f});
  public static DashPattern dashDotDot = new DashPattern(7, new float[] { 3, 1.5f, 0.5f, 1.5f, 0.5f, 1.5f});
  public static DashPattern dashDotLong = new DashPattern(8, new float[] { 4, 1.5f, 1, 1.5f});
  public static DashPattern dashDotWide = new DashPattern(9, new float[] { 6, 2, 1, 2});
  public static DashPattern dashDotWider = new DashPattern(10, new float[] { 9, 2, 1, 2});

  static {
    register(solid);
    register(dashLong);
    register(dashMedium);
    register(dashShort);
    register(dotSparse);
    register(dotDense);
    register(dashDot);
    register(dashDotDot);
    register(dashDotLong);
    register(dashDotWide);
    register(dashDotWider);
  }

  public DashPattern(int id, float[] intervals) {
    this.id = id;
    this.intervals = intervals;
  }

  private static void register(DashPattern pattern) {
    patterns.put(pattern.getId(), pattern);
  }

  public int getId() {
    return id;
  }

  /**
   * Returns the stored array itself, so writing into it changes the shared pattern. Returns null
   * for solid.
   */
  public float[] getIntervals() {
    return intervals;
  }

}
