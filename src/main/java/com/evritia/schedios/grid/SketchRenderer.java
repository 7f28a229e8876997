/*
 * Draws every shape yielded by a shape iterator over one group, then an optional overlay shape on
 * top.
 */
package com.evritia.schedios.grid;

import com.evritia.schedios.Renderer;
import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.util.ShapeIterator;

public class SketchRenderer {
  private Group2 group;
  private SketchDocument sketch;
  private Shape overlay;

  public SketchRenderer(SketchDocument sketch, Group2 group) {
    this.sketch = sketch;
    this.group = group;
  }

  public void render(Renderer r) {
    // Locks the document while drawing; the overlay field is read once, so the null-checked value
    // is the one drawn.
    synchronized (sketch) {
      ShapeIterator i = new ShapeIterator(group, false, false);
      while (i.hasNext()) {
        r.draw(i.nextShape());
      }
      Shape overlay = this.overlay;
      if (overlay != null)
        r.draw(overlay);
    }
  }

  public void setOverlay(Shape overlay) {
    this.overlay = overlay;
  }
}
