/*
 * Fixed catalogue of arrowhead shapes, each with SVG-style path text, a paint style that picks
 * stroke or fill, and an id. The static block registers each shape in the shared arrowHeads map
 * under that id. Path text becomes an SvgPath only on the first getPath call, and the result is
 * kept for later calls. noArrow has no path and no style, so both getters return null for id 0.
 */
package com.evritia.skedio.symbols;

import android.graphics.Paint;

import com.evritia.skedio.util.SvgPath;
import com.evritia.skedio.util.SvgUtil;

import java.util.Map;
import java.util.TreeMap;

public class ArrowHead {

  private int id;
  private String pathData;
  private Paint.Style paintStyle;
  /**
   * Cached parse of pathData. It stays null until getPath runs, and it is always null for noArrow.
   */
  private SvgPath path;

  /**
   * Keyed by id. The TreeMap keeps keys sorted, and registering a second shape with an existing id
   * replaces the first.
   */
  public static Map<Integer, ArrowHead> arrowHeads = new TreeMap<Integer, ArrowHead>();

  public static ArrowHead noArrow = new ArrowHead(0, null, null);
  public static ArrowHead openArrow;
  public static ArrowHead circleOutline;
  public static ArrowHead circleFilled;
  public static ArrowHead chevronOutline;
  public static ArrowHead crossTick;
  public static ArrowHead triangleOutline;
  public static ArrowHead triangleFilled;
  public static ArrowHead diamondFilled;
  public static ArrowHead arcOutline;
  public static ArrowHead barbFilled;
  public static ArrowHead verticalBar;


  static {
    // shapes span -3..3 on the y axis around the origin
    register(noArrow);

    openArrow = new ArrowHead(1, "M 0,0 L -5.16,-3 M 0,0 L -5.16,3", Paint.Style.STROKE);
    register(openArrow);

    circleOutline = new ArrowHead(2, "R 3,0 3", Paint.Style.STROKE);
    register(circleOutline);

    circleFilled = new ArrowHead(3, "R 3,0 3", Paint.Style.FILL);
    register(circleFilled);

    chevronOutline = new ArrowHead(4, "M 0,0 L 5.16,-3 M 0,0 5.16,3", Paint.Style.STROKE);
    register(chevronOutline);

    crossTick = new ArrowHead(5, "M 0,0 L 5.16,-3 M 0,0 5.16,3 M 0,-3 L 0, 3", Paint.Style.STROKE);
    register(crossTick);

    triangleOutline = new ArrowHead(6, "M 5.16,0 L 0,-3 0,3 Z", Paint.Style.STROKE);
    register(triangleOutline);

    triangleFilled = new ArrowHead(7, "M 5.16,0 L 0,-3 0,3 Z", Paint.Style.FILL);
    register(triangleFilled);

    diamondFilled = new ArrowHead(8, "M -3,0 L 0,-3, 3,0 0,3 Z", Paint.Style.FILL);
    register(diamondFilled);

    arcOutline = new ArrowHead(9, "M 3,3 A 3 3 0 1 1 3,-3", Paint.Style.STROKE);
    register(arcOutline);

    barbFilled = new ArrowHead(10, "M 3,0 L -5.16,-3 0,0 -5.16,3 Z", Paint.Style.FILL);
    register(barbFilled);

    verticalBar = new ArrowHead(11, "M 0,-3 L 0,3", Paint.Style.STROKE);
    register(verticalBar);
  }

  /**
   * The constructor is public, but a shape built here is only in arrowHeads if register is called
   * on it, and only the static block does that.
   */
  public ArrowHead(int id, String pathData, Paint.Style paintStyle) {
    this.id = id;
    this.pathData = pathData;
    this.paintStyle = paintStyle;
  }

  private static void register(ArrowHead arrowHead) {
    arrowHeads.put(arrowHead.getId(), arrowHead);
  }

  public int getId() {
    return id;
  }

  public Paint.Style getPaintStyle() {
    return paintStyle;
  }

  /**
   * A null pathData skips parsing, so this returns null on every call instead of throwing.
   */
  public SvgPath getPath() {
    if (path == null && pathData != null) {
      path = SvgUtil.parsePath(pathData);
    }
    return path;
  }
}
