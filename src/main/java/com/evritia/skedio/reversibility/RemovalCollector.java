/*
 * Turns a given selection into one ChangeSet per group for BatchAction. Each entry's items are
 * sorted in one pass: ShapeProxy items become ShiftRecords in moves, and every other item is
 * listed in vertices. Unlike Eraser, it fills no ranges, pairs or added vertices.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.SelectionSource;
import com.evritia.skedio.sketch.ShapeProxy;
import com.evritia.skedio.sketch.ShapesSubset;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NavigableSet;

public class RemovalCollector extends BatchAction {

    /**
     * The selection read once by collectChanges().
     */
    private SelectionSource subset;

    public RemovalCollector(SketchDocument sketch, SelectionSource sub) {
        super(sketch);
        subset = sub;
    }

    @Override
    protected void collectChanges() {
        // The number of shape arrays equals to the number of groups.
        groups = new ArrayList<ChangeSet>(subset.count());

        Iterator<SelectionSource.SelectionEntry> es = subset.entryIterator();
        while (es.hasNext()) {
            SelectionSource.SelectionEntry e = es.next();
            Group2 group = e.group;
            NavigableSet<SketchItem> items = e.items;
            if (items == null) {
                // Each entry must carry its item set.
                throw new AssertionError();
            }

            try {
                es.remove();
            } catch (ShapesSubset.LevelRemovalIsNotAllowed | UnsupportedOperationException ex) {

            ChangeSet cr = new ChangeSet();

            cr.group    = group;
            cr.vertices = new ArrayList<SketchItem>(items.size());
            // Starting size only; the list grows as needed.
            cr.moves    = new ArrayList<ShiftRecord>(16);
            Iterator<SketchItem> i = items.iterator();
            while (i.hasNext()) {
                SketchItem item = i.next();
                if (item instanceof ShapeProxy) {
                	cr.moves.add(new ShiftRecord((ShapeProxy)item));
                } else {
                    cr.vertices.add(item);
                }
            }
            groups.add(cr);

            }
        }
    }

}
