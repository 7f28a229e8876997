/*
 * Pastes copies of a selection's items into a layer as one reversible step. The constructor copies
 * each item once, numbers the copies from one past the layer's highest order, and moves every leaf
 * shape in them by the offset, so apply and revert only add or remove those same copies. The after
 * selection is made from the pasted shapes and the before bounds moved by the same offset.
 */
package com.evritia.skedio.reversibility;

import android.graphics.RectF;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.SelectionBox;
import com.evritia.skedio.sketch.SelectionSubset;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.ArrayList;
import java.util.Iterator;

public class PasteAction extends Action {

    private Layer layer;
    private ArrayList<SketchItem> vertices;
    private ArrayList<Shape> shapes;
    private float[] offset;

    public PasteAction(SketchDocument sketch, Layer layer, SelectionSubset selection,
                       float[] offset) {
        super(sketch, false);
        this.layer = layer;
        // Example: if the layer's last child has order 4, three copies take orders 5, 6 and 7 in
        // iteration order; an empty layer starts at 0.
        int order = layer.getChildren().isEmpty() ?
                0 :
                layer.getChildren().last().getOrder() + 1;
        vertices = new ArrayList<>(selection.getEntityCount());
        shapes = new ArrayList<>();
        Iterator<SketchItem> iter = selection.entityIterator();
        while (iter.hasNext()) {
            SketchItem item = iter.next();
            item = item.copy();
            item.setOrder(order);
            item.attachTo(layer);
            // Copies start unselected.
            item.setSelected(false);
            vertices.add(item);
            collectShapes(item);
            order += 1;
        }
        this.offset = offset;
        for (Shape shape : shapes) {
            shape.translate(offset[0], offset[1]);
        }
    }

    /**
     * Walks groups recursively and gathers only the non-group items, each of which is cast to
     * Shape.
     */
    private void collectShapes(SketchItem item) {
        if (item instanceof Group2) {
            for (SketchItem sub : ((Group2) item).getChildren()) {
                collectShapes(sub);
            }
        } else {
            shapes.add((Shape) item);
        }
    }

    @Override
    public void apply() {
        for (SketchItem vertex : vertices) {
            layer.addChild(vertex);
            sketch.addItem(vertex);
        }
    }

    @Override
    public void revert() {
        for (SketchItem vertex : vertices) {
            layer.removeChild(vertex);
            sketch.removeItemRecursive(vertex);
        }
    }

    @Override
    public void setBeforeState(SelectionBox selectionBox) {
        super.setBeforeState(selectionBox);
        // boundsBefore is copied here, so this needs a non-null selection box.
        shapesAfter = shapes;
        boundsAfter = new RectF(boundsBefore);
        boundsAfter.offset(offset[0], offset[1]);
        angleAfter = angleBefore;
    }

    @Override
    public void setAfterState(SelectionBox selectionBox) {
        throw new UnsupportedOperationException();
    }
}
