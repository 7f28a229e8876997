/*
 * Holds one sketch in memory: groups and layers indexed by id, a flat shape list, and counters
 * that hand out ids. Call setShapes, setGroups and setLayers first; rebuild then links those items
 * into a tree under a fresh root and picks the active layer. Each add, update, move and delete is
 * passed to the storage listener, which setStorage must supply beforehand. Most of the methods
 * that change state are synchronized on the document.
 */
package com.evritia.skedio.sketch;

import android.graphics.RectF;

import com.evritia.skedio.symbols.SketchStyle;
import com.evritia.skedio.util.ShapeIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;

public class SketchDocument {
  /**
   * Non-layer groups keyed by id; layers are kept apart in layersById.
   */
  private Map<Integer, Group2> groupsById;
  private Map<Integer, Layer> layersById;
  private Group root;
  private ArrayList<Shape> shapes;
  private SketchInfo info;
  private SketchStorage storage;
  private SketchStyle style;
  private ViewState viewState;
  /**
   * Highest layer index seen so far; addLayer gives a layer with index 0 the next value above it.
   */
  private int maxLayerIndex = 0;
  private int tagCounter = 0;
  private int shapeCounter = 0;
  private int groupCounter = 0;
  /**
   * Items whose owner's child set refused them during rebuild; stays null while nothing is
   * pending.
   */
  private ArrayList<SketchItem> deferredItems;

  public SketchDocument(SketchInfo sketch, ViewState viewState) {
    this.info = sketch;
    this.viewState = viewState;
    style = SketchStyle.styles.get(sketch.getStyleIndex());
  }

  /**
   * A null group, as when a parent id matches nothing, leaves the item unattached with its owner
   * unchanged.
   */
  private void attachItem(Group2 group, SketchItem item) {
    if (group != null) {
      item.setOwner(group);
      // items the group refuses are handled later by flushDeferred()
      if (!group.getChildren().add(item)) {
        if (deferredItems == null) {
          deferredItems = new ArrayList<>();
        }
        deferredItems.add(item);
      }
    }
  }

  /**
   * Layer ids are checked first, so a layer wins if both maps hold the same id; returns null when
   * neither map has it.
   */
  private Group2 findGroup(int parentId) {
    Group2 rc = layersById.get(parentId);
    if (rc == null) {
      rc = groupsById.get(parentId);
    }
    return rc;
  }

  /**
   * Each deferred item is appended to the owner set in attachItem, after its last child, and its
   * new order is passed back to storage. This must run only after every attach in rebuild.
   */
  private void flushDeferred() {
    if (deferredItems != null) {
      for (SketchItem item : deferredItems) {
        item.getOwner().appendChild(item);
        storeItem(item);
      }
      deferredItems = null;
    }
  }

  public void commit() {
    storage.saveCurrentSketch();
  }

  public void setShapeCounter(int shapeCounter) {
    this.shapeCounter = shapeCounter;
  }

  /**
   * Takes the union of the bounds of each shape the iterator yields from g; with no shapes the
   * rectangle is all zeros. Example: shapes at 0,0,4,4 and 2,-1,6,3 give 0,-1,6,4.
   */
  public synchronized void computeBounds(RectF rectF, Group2 g) {
    float x0 = Float.MAX_VALUE;
    float y0 = Float.MAX_VALUE;
    float x1 = -Float.MAX_VALUE;
    float y1 = -Float.MAX_VALUE;
    ShapeIterator si = new ShapeIterator(g, false, false);
    if (!si.hasNext()) {
      rectF.set(0, 0, 0, 0);
      return;
    }
    while (si.hasNext()) {
      Shape shape = si.nextShape();
      RectF rect = shape.getBounds();
      if (rect.left < x0) {
        x0 = rect.left;
      }
      if (rect.top < y0) {
        y0 = rect.top;
      }
      if (rect.right > x1) {
        x1 = rect.right;
      }
      if (rect.bottom > y1) {
        y1 = rect.bottom;
      }
    }

    rectF.set(x0, y0, x1, y1);
  }

  public void setStorage(SketchStorage storage) {
    this.storage = storage;
  }

  /**
   * An id of 0 means unassigned, so a fresh id is drawn before storage sees the shape.
   */
  public synchronized void addShape(Shape shape) {
    if (shape.getId() == 0) {
      shape.setId(nextShapeId());
    }
    storage.addShape(shape);
  }

  public synchronized void addGroup(Group2 group) {
    if (group.getId() == 0) {
      group.setId(nextGroupId());
    }
    storage.addShapeGroup(group);
    // Registered here so that findGroup can resolve children to it; removeGroup undoes this.
    groupsById.put(group.getId(), group);
  }

  /**
   * Shifts every item's order by delta, then reports to storage the order range the items held
   * before the move.
   */
  public synchronized void moveItems(Group2 group, NavigableSet<SketchItem> items, int delta) {
    if (!items.isEmpty()) {
      int min;
      int max;
      // For a positive delta the walk starts from the set's high end, otherwise from its low end.
      Iterator<SketchItem> i = delta > 0 ? items.descendingIterator() : items.iterator();
      SketchItem item = i.next();
      max = item.getOrder();
      int firstOrder = max;
      item.shiftOrder(delta);
      while (i.hasNext()) {
        item = i.next();
        item.shiftOrder(delta);
      }

      // order range the moved items spanned before the shift
      min = item.getOrder() - delta;
      // Example, for a set sorted by order: items 3, 4, 5 with delta 2 are visited 5, 4, 3.
      // firstOrder is 5, the last item is now 5, so min is 3 and storage gets 3, 5, 2.
      if (min < firstOrder) {
        max = firstOrder;
      } else {
        max = min;
        min = firstOrder;
      }

      group.accept(storage, this, min, max, delta);
    }
  }


  /**
   * Registers a group or layer before its children and stamps each child's parentId with the
   * parent's id; anything that is not a group is cast to Shape.
   */
  public synchronized void addItem(SketchItem item) {
    if (item instanceof Group2) {
      if (item instanceof Layer) {
        addLayer((Layer) item);
      } else {
        addGroup((Group2) item);
      }
      // Read after the add, so an id assigned just above reaches the children.
      int id = item.getId();
      for (SketchItem sketchItem : ((Group2) item).getChildren()) {
        sketchItem.setParentId(id);
        addItem(sketchItem);
      }
    } else {
      addShape((Shape) item);
    }
  }

  /**
   * Example: with maxLayerIndex 2, a layer at index 0 becomes 3; a layer at 7 raises the maximum
   * to 7.
   */
  public synchronized void addLayer(Layer layer) {
    if (layer.getId() == 0) {
      layer.setId(nextGroupId());
    }
    int layerIndex = layer.getIndex();
    if (layerIndex == 0) {
      layer.setIndex(++maxLayerIndex);
    } else if (layerIndex > maxLayerIndex) {
      maxLayerIndex = layerIndex;
    }
    storage.addLayer(layer);
  }

  public void setShapes(ArrayList<Shape> shapes) {
    this.shapes = shapes;
  }

  public void setGroups(Map<Integer, Group2> groups) {
    this.groupsById = groups;
  }

  public Group getRoot() {
    return root;
  }

  public void setLayers(Map<Integer, Layer> layers) {
    this.layersById = layers;
  }

  public void setGroupCounter(int groupCounter) {
    this.groupCounter = groupCounter;
  }

  public void updateShape(Shape shape) {
    storage.updateShape(shape);
  }

  public synchronized void removeGroup(Group2 group) {
    storage.removeShapeGroup(group);
    groupsById.remove(group.getId());
  }

  public void insertOrReplaceShape(SketchItem item) {
    storage.replaceShape((Shape) item);
  }

  public void updateLayer(Layer layer) {
    storage.updateLayer(layer);
  }

  public Map<Integer, Group2> getGroups() {
    return groupsById;
  }

  public void setTagCounter(int tagCounter) {
    this.tagCounter = tagCounter;
  }

  public synchronized void deleteShape(Shape shape) {
    storage.deleteShape(shape, 0);
  }

  /**
   * The item's accept picks the listener method for its own kind, such as visitLayer for a Layer.
   */
  public void storeItem(SketchItem item) {
    item.accept(storage, this);
  }

  public synchronized void deleteLayer(Layer layer) {
    storage.deleteLayer(layer);

    // Only removing the top index triggers a rescan of the root's children, each cast to Layer;
    // with none left the maximum becomes 0. It needs root, so rebuild must have run.
    if (maxLayerIndex == layer.getIndex()) {
      int m = 0;
      for (SketchItem sketchItem : root.getChildren()) {
        int index = ((Layer)sketchItem).getIndex();
        m = index > m ? index : m;
      }
      maxLayerIndex = m;
    }
  }

  public SketchStyle getStyle() {
    return style;
  }

  /**
   * Parents are handled before their children, and plain shapes go to deleteShape.
   */
  public synchronized void removeItemRecursive(SketchItem item) {
    if (item instanceof Group2) {
      if (item instanceof Layer) {
        deleteLayer((Layer) item);
      } else {
        removeGroup((Group2) item);
      }
      for (SketchItem sketchItem : ((Group2) item).getChildren()) {
        removeItemRecursive(sketchItem);
      }
    } else {
      deleteShape((Shape) item);
    }
  }

  public SketchInfo getInfo() {
    return info;
  }

  /**
   * Shapes and groups attach by parent id, layers join the root, and only then are deferred items
   * appended. maxLayerIndex can only grow here.
   */
  public synchronized void rebuild() {
    root = new Group();

    for (Shape shape : shapes) {
      Group2 g = findGroup(shape.getParentId());
      attachItem(g, shape);
    }

    for (Group2 g : groupsById.values()) {
      Group2 pg = findGroup(g.getParentId());
      attachItem(pg, g);
    }

    for (Layer layer : layersById.values()) {
      attachItem(root, layer);
      int layerIndex = layer.getIndex();
      if (layerIndex > maxLayerIndex) {
        maxLayerIndex = layerIndex;
      }
    }

    flushDeferred();

    // main layer
    Layer mainLayer = layersById.get(viewState.activeLayerId);
    if (mainLayer == null) {
      // pick last one
      mainLayer = (Layer) root.getChildren().last();
    }
    viewState.activeLayer = mainLayer;
  }

  /**
   * Pre-increment: from 0 the first id is 1, so 0 stays free to mean unassigned.
   */
  public int nextShapeId() {
    return ++shapeCounter;
  }

  public int nextGroupId() {
    return ++groupCounter;
  }

  public int nextTagId() {
    return ++tagCounter;
  }

  public SketchStorage getStorage() {
    return storage;
  }

  public ViewState getViewState() {
    return viewState;
  }

  /**
   * activeLayerId is only the saved id that rebuild resolves into activeLayer; getActiveLayerId
   * reports the live layer instead, or 0 when there is none.
   */
  public static class ViewState {
    public int selectedIds[];
    public RectF bounds;
    public Layer activeLayer;
    public int recentColors[] = new int[5];
    private int activeLayerId;


    public ViewState(RectF bounds, int[] selectedIds, int activeLayerId) {
      this.bounds = bounds;
      this.selectedIds = selectedIds;
      this.activeLayerId = activeLayerId;
    }

    public int getActiveLayerId() {
      return activeLayer != null ? activeLayer.getId() : 0;
    }

  }
}
