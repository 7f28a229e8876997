/*
 * Base for the shapes and groups of the sketch tree, holding id, draw order, owner, parent id and
 * the selected and hidden flags. Subclasses supply copying, pickability and a visitor entry that
 * calls the listener method for their kind.
 */
package com.evritia.skedio.sketch;

import java.util.Locale;

public abstract class SketchItem {
  protected int id;
  protected int order;
  protected Group2 owner;
  protected int parentId;
  protected boolean selected;
  protected int extra;
  protected boolean hidden;

  public SketchItem(int id) {
    this.id = id;
  }

  /**
   * Copies every field except id, which becomes 0 so the document assigns a fresh one when the
   * copy is added.
   */
  public SketchItem(SketchItem src) {
    this.id = 0;
    this.parentId = src.parentId;
    this.order = src.order;
    this.owner = src.owner;
    this.selected = src.selected;
    this.extra = src.extra;
    this.hidden = src.hidden;
  }

  public int getOrder() {
    return order;
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean isHidden() {
    return hidden;
  }

  public abstract SketchItem copy();

  /**
   * Example: order 2, id 15 and "Slab" give "[2] 15 - Slab".
   */
  protected String describe(String item) {
    return String.format(Locale.US, "[%d] %d - %s", order, id, item);
  }

  public void setId(int id) {
    this.id = id;
  }

  public abstract void accept(ShapeListener visitor, SketchDocument sketch);

  /**
   * Unlike attachTo, this leaves parentId untouched.
   */
  public void setOwner(Group2 owner) {
    this.owner = owner;
  }

  public void setParentId(int parentId) {
    this.parentId = parentId;
  }

  /**
   * Keeps parentId in step with the owner; a null owner gives parentId 0.
   */
  public void attachTo(Group2 owner) {
    this.owner = owner;
    if (owner != null) {
      parentId = owner.getId();
    } else {
      parentId = 0;
    }
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public void shiftOrder(int shiftValue) {
    order += shiftValue;
  }

  public abstract boolean isPickable();

  public Group2 getOwner() {
    return owner;
  }

  public int getId() {
    return id;
  }

  public int getParentId() {
    return parentId;
  }
}
