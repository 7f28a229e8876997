package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SelectionSubset;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.NavigableSet;

/**
 * Picks no pivot item.
 */
public class NullSelection extends AbstractRelink {

    public NullSelection(SketchDocument sketch, SelectionSubset selection) {
        super(sketch, selection);
    }

    @Override
    protected SketchItem pickPivot(NavigableSet<SketchItem> children,
                                   NavigableSet<SketchItem> selected) {
        // Never picks a pivot, whatever the sets hold.
        return null;
    }

    @Override
    protected boolean placeAtStartWithoutPivot() {
        // With no pivot, the block goes after the last child.
        return false;
    }
}
