/*
 * Adds an item to the owner it already names and to the sketch on apply, and removes it from both
 * on revert; the item's owner must be set before the first apply.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

public class VertexAddAction extends Action {

    private SketchItem vertex;

    public VertexAddAction(SketchDocument sketch, SketchItem vertex) {
        super(sketch, false);
        this.vertex = vertex;
    }

    @Override
    public void apply() {
        vertex.getOwner().appendChild(vertex);
        sketch.addItem(vertex);
    }

    @Override
    public void revert() {
        vertex.getOwner().removeChild(vertex);
        sketch.removeItemRecursive(vertex);
    }
}
