package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.ShapeListener;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

/**
 * A stand-in SketchItem used to seek a specific order value in a sorted set.
 */
class IndexKey extends SketchItem {

    public IndexKey() {
        super(0);
    }

    public IndexKey(IndexKey key) {
        super(key);
    }

    @Override
    public SketchItem copy() {
        return new IndexKey(this);
    }

    /**
     * Shows nothing, so visiting does nothing. Only its order is read when seeking in a sorted
     * set.
     */
    @Override
    public void accept(ShapeListener listener, SketchDocument document) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }
}
