/*
 * Lays out and draws a background grid whose line spacing adapts to the view scale. The
 * constructor reads the grid type, base cell size, subdivision count and minor-line colour from
 * the document style. layout must run before draw, because it fixes the spacing, the subdivision
 * step and the index ranges that draw iterates. Cell mode draws vertical and horizontal lines,
 * ruler mode only horizontal ones.
 */
package com.evritia.schedios.grid;

import android.content.Context;
import android.graphics.RectF;

import com.evritia.schedios.Renderer;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.symbols.SketchStyle;

public class GridLines {
  public interface ScaleListener {
    /**
     * Spacing between adjacent grid lines changed.
     * @param spacing new grid line spacing
     */
    void onSpacingChanged(float spacing);
  }

  private Context context;
  private SketchDocument sketch;

  private boolean visible;
  private boolean cellMode;

  private ScaleListener listener;

  private boolean subdivided;
  private int maxStep;

  private int gridStep;

  private float baseSpacing = 0.5f;
  private float spacing = 0.5f;
  private float targetSpacing;

  private int minCol, maxCol;
  private int minRow, maxRow;

  private int startCol, startRow;

  private RectF bounds = new RectF();

  public GridLines(Context context, SketchDocument sketch) {
    this.context = context;
    this.sketch = sketch;

    SketchStyle style = sketch.getStyle();
    switch (style.getGrid()) {
      case CELL:
        cellMode = true;
        visible = true;
        break;
      case RULER:
        cellMode = false;
        visible = true;
        break;
      default:
        visible = false;
        break;
    }

    // Minor subdivision lines are drawn only when the style gives a non-zero stroke colour.
    subdivided = style.getGridStrokeColor() != 0;
    maxStep = style.getGridStep();

    baseSpacing = style.getGridSize();
  }

  public void setTargetSpacing(float targetSpacing) {
    this.targetSpacing = targetSpacing;
  }

  /**
   * Divides the target spacing by the scale, then picks a spacing. When the base cell is larger,
   * it starts from the finest subdivision and halves the step until lines are far enough apart:
   * base 10, step 8 and target 3 give 1.25, then 2.5, then 5 with step 2. Otherwise it doubles the
   * base spacing, so target 25 gives 20, then 40.
   */
  public void layout(RectF bounds, float scale) {
    float oldSpacing = spacing;
    this.bounds.set(bounds);

    spacing = baseSpacing;
    float targetSpacing = this.targetSpacing / scale;

    if (baseSpacing > targetSpacing) {
      gridStep = maxStep;
      spacing = baseSpacing / gridStep;
      while (spacing < targetSpacing) {
        gridStep /= 2;
        if (gridStep == 0)
          gridStep = 1;
        spacing = baseSpacing / gridStep;
      }
    } else {
      gridStep = 1;
      spacing = baseSpacing;
      while (spacing < targetSpacing) {
        spacing *= 2;
      }
    }

    minCol = (int) (this.bounds.left / spacing) - 1;
    maxCol = (int) (this.bounds.right / spacing) + 1;
    minRow = (int) (this.bounds.top / spacing) - 1;
    maxRow = (int) (this.bounds.bottom / spacing) + 1;

    // Rounds the first index toward zero to a multiple of gridStep, so major lines fall on major
    // indices; for example, minCol 7 with step 4 gives 4.
    if (gridStep > 1) {
      startCol = gridStep * (minCol / gridStep);
      startRow = gridStep * (minRow / gridStep);
    } else {
      startCol = minCol;
      startRow = minRow;
    }

    // The listener fires only when the spacing differs from the previous layout.
    if (listener != null && spacing != oldSpacing)
      listener.onSpacingChanged(spacing);
  }

  public void setListener(ScaleListener listener) {
    this.listener = listener;
  }

  public void draw(Renderer r) {
    if (!visible)
      return;

    float min, max;

    // Minor lines skip every index divisible by gridStep, which the major pass below draws; the
    // boolean passed is false here and true there.
    if (subdivided && gridStep > 1) {
      if (cellMode) {
        min = minRow * spacing;
        max = maxRow * spacing;
        for (int x = minCol; x <= maxCol; ++x) {
          if (x % gridStep == 0)
            continue;
          float px = x * spacing;
          r.drawLine(px, min, px, max, false);
        }
      }
      min = minCol * spacing;
      max = maxCol * spacing;
      for (int y = minRow; y <= maxRow; ++y) {
        if (y % gridStep == 0)
          continue;

        float py = y * spacing;
        r.drawLine(min, py, max, py, false);
      }
    }

    if (cellMode) {
      min = minRow * spacing;
      max = maxRow * spacing;
      for (int x = startCol; x <= maxCol; x += gridStep) {
        float px = x * spacing;
        r.drawLine(px, min, px, max, true);
      }
    }

    min = minCol * spacing;
    max = maxCol * spacing;
    for (int y = startRow; y <= maxRow; y += gridStep) {
      float py = y * spacing;
      r.drawLine(min, py, max, py, true);
    }
  }
}
