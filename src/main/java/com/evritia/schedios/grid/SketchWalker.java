/*
 * Walks a document depth-first, handing each layer, nested group and shape to an SVG visitor, with
 * open and close calls around every layer and group.
 */
package com.evritia.schedios.grid;

import com.evritia.schedios.Renderer;
import com.evritia.schedios.SvgVisitor;
import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

public class SketchWalker {
  private SketchDocument sketch;
  private SvgVisitor writer;

  public SketchWalker(SketchDocument sketch) {
    this.sketch = sketch;
  }

  private void renderGroup(Group2 group) {
    for (SketchItem i : group.getChildren()) {
      if (i instanceof Group2) {
        Group2 g = (Group2) i;
        writer.openGroup(g);
        renderGroup(g);
        writer.closeGroup(g);
      } else {
        writer.draw((Shape) i);
      }
    }
  }

  /**
   * Stores the renderer as the visitor that renderGroup uses, so it must be an SvgVisitor and each
   * root child a Layer, or the casts throw.
   */
  public void render(Renderer r) {
    writer = (SvgVisitor) r;
    for (SketchItem i : sketch.getRoot().getChildren()) {
      Layer l = (Layer) i;
      writer.openLayer(l);
      renderGroup(l);
      writer.closeLayer(l);
    }
  }
}
