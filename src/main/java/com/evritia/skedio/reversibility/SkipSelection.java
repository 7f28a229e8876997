/*
 * Chooses as the pivot the child two places past the last selected item, or null when fewer than
 * two children follow it.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SelectionSource;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.NavigableSet;

/**
 * Picks the second item after the selected range as the pivot.
 */
public class SkipSelection extends AbstractRelink {

    public SkipSelection(SketchDocument sketch, SelectionSource source) {
        super(sketch, source);
    }

    @Override
    protected SketchItem pickPivot(NavigableSet<SketchItem> children,
                                   NavigableSet<SketchItem> selected) {
        // Example: with children ordered 1 to 6 and the selection ending at 3, afterSelection is 4
        // and the pivot is 5.
        SketchItem afterSelection = children.higher(selected.last());
        return afterSelection != null ?
                children.higher(afterSelection) :
                null;
    }

    @Override
    protected boolean placeAtStartWithoutPivot() {
        return false;
    }
}
