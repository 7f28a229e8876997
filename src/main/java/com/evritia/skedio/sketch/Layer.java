/*
 * A layer is a group that rebuild attaches straight under the document root. It adds a title,
 * hidden and locked flags and a numeric index to the group. Both accept forms call the listener's
 * layer-level methods, so storage handles layers apart from plain groups.
 */
package com.evritia.skedio.sketch;

import java.util.Locale;

public class Layer extends Group2 {
  protected String title;
  protected boolean hiddenFlag;
  protected boolean lockedFlag;
  protected int index;
  
  /**
   * Starts with id 0 and index 0, and SketchDocument.addLayer replaces both zeros with fresh
   * values.
   */
  public Layer() {
    this(0, 0);
  }
  
  public Layer(int id, int index) {
    super(id);
    this.index = index;
  }

  @Override
  public void accept(ShapeListener visitor, SketchDocument sketch) {
    visitor.visitLayer(sketch, this);
  }

  @Override
  public void accept(ShapeListener visitor, SketchDocument sketch, int baseOrder, int upperOrder, int step) {
    visitor.shiftGroupOrders(sketch, this, baseOrder, upperOrder, step);
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Sets both the layer's own flag and the inherited hidden field, which the shape walk reads.
   */
  public void setHidden(boolean hidden) {
    hiddenFlag = hidden;
    this.hidden = hidden;
  }

  public void setLocked(boolean locked) {
    this.lockedFlag = locked;
  }

  @Override
  public boolean isClosed() {
    return true;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Answers from hiddenFlag; setHidden is what keeps it equal to the inherited hidden field.
   */
  @Override
  public boolean isHidden() {
    return hiddenFlag;
  }

  public boolean isLocked() {
    return lockedFlag;
  }

  @Override
  public String toString() {
    // Example: index 3 with title Sky gives "Layer 3: Sky", which describe then prefixes with
    // order and id.
    if (title != null) {
      return describe(String.format(Locale.US, "Layer %d: %s", index, title));
    } else {
      return describe(String.format(Locale.US, "Layer %d", index));
    }
  }
}
