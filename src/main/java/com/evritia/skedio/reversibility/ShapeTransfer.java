/*
 * Merges the source layer into the target layer. apply() removes the source from the root and the
 * document, then moves every item captured at construction to the target, shifting orders by a
 * fixed offset so they follow the target's last item; revert() reverses each step. Example:
 * target's last order 9 gives startIndex 10, and source's first order 3 gives offset 7, so orders
 * 3, 4 and 5 become 10, 11 and 12.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.ArrayList;
import java.util.NavigableSet;

public class ShapeTransfer extends Action {

    private int startIndex;
    private Layer
        target,
        source;
    /**
     * Copy of the source's children taken in the constructor, so the loops can remove items from
     * source or target while iterating this list.
     */
    private ArrayList<SketchItem> moved;

    public ShapeTransfer(SketchDocument sketch, Layer dest, Layer src) {
        super(sketch, false);
        target = dest;
        source = src;
        moved = new ArrayList<SketchItem>(source.getChildren().size());
        moved.addAll(source.getChildren());
    }

    private int offset;

    @Override
    protected void apply() {
        // startIndex and offset are computed only while committed is false; otherwise the earlier
        // values are reused.
        if ( !committed) {
            NavigableSet<SketchItem> children = target.getChildren();
            if ( !children.isEmpty()) {
                SketchItem item = target.getChildren().last();
                startIndex = item.getOrder() + 1;
            } else {
                // An empty target places the source items from order 0.
                startIndex = 0;
            }
            children = source.getChildren();
            if ( !children.isEmpty()) {
                SketchItem item = source.getChildren().first();
                offset = startIndex - item.getOrder();
            } else {
                // An empty source moves nothing, so offset is irrelevant.
                offset = 0;
            }
        }
        
        sketch.getRoot().removeChild(source);
        sketch.deleteLayer(source);
        
        // moves the source layer's items behind the target layer's items
        for (SketchItem item : moved) {
            source.removeChild(item);
            item.shiftOrder(offset);
            item.attachTo(target);
            target.addChild(item);
            sketch.storeItem(item);
        }
    }

    @Override
    protected void revert() {
        for (SketchItem v : moved) {
            target.removeChild(v);
            // The same offset, negated, gives each item back its original order.
            v.shiftOrder(-offset);
            v.attachTo(source);
            source.addChild(v);
            sketch.storeItem(v);
        }
        // The layer is re-added after its items are back in it.
        sketch.getRoot().addChild(source);
        sketch.addLayer(source);
    }

}
