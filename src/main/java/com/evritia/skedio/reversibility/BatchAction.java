package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.ShapeProxy;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;
import com.evritia.skedio.util.ReverseIterable;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.NavigableSet;

/**
 * Base for actions that apply recorded structural changes to groups and undo them in
 * reverse order. Subclasses fill the change sets before the first apply.
 */
public abstract class BatchAction extends Action {

    /**
     * This is where the reversible changes are stored.
     */
    protected static class ChangeSet {
        /**
         * The group every step of this change set acts on. Only the moves' recorded owners differ.
         */
        Group2 group;
        ArrayList<SketchItem> vertices;
        /**
         * Apply takes each first out and puts each second in. Revert does the opposite.
         */
        ArrayList<VertexPair> pairs;
        /**
         * Applied first to last and undone last to first, since a later shift may move items an
         * earlier one placed.
         */
        Deque<RangeRecord> ranges;
        ArrayList<SketchItem> addedVertices;
        /**
         * Items lifted from their owner and put in place of their proxy's group.
         */
        ArrayList<BatchAction.ShiftRecord> moves;
    }

    protected static class VertexPair {
        SketchItem first;
        SketchItem second;

        public VertexPair(SketchItem first, SketchItem second) {
            this.first = first;
            this.second = second;
        }
    }

    protected static class ShiftRecord {
        Group2 owner;
        int order;
        ShapeProxy proxy;

        public ShiftRecord(ShapeProxy proxy) {
            this.proxy = proxy;
        }
    }

    protected static class RangeRecord {
        /**
         * Inclusive order bounds before the shift. delta may be negative.
         */
        int start;
        int end;
        int delta;

        public RangeRecord(int delta) {
            this.delta = delta;
        }
    }

    protected ArrayList<ChangeSet> groups;

    public BatchAction(SketchDocument sketch) {
        super(sketch, false);
    }

    /**
     * Detaches each proxied item from its owner, remembering the owner and the order.
     *
     * @param changes the group of changes to record
     */
    private void detachProxiedItems(ChangeSet changes) {
        if (changes.moves != null) {
            for (ShiftRecord record : changes.moves) {
                SketchItem vertex = record.proxy.getParent();
                // Saved before detaching so reattachProxiedItems puts the item back at its order.
                record.owner = vertex.getOwner();
                record.order = vertex.getOrder();
                record.owner.removeChild(vertex);
            }
        }
    }

    // Moves the children whose order lies between start and end, both included, by offset.
    private void shiftRange(Group2 group, int start, int end, int offset) {
        // Both bounds are included, and sorting is by order. For example, shifting 3..5 by 2 moves
        // those children to 5..7.
        IndexKey startKey = new IndexKey();
        startKey.setOrder(start);
        IndexKey endKey = new IndexKey();
        endKey.setOrder(end);
        NavigableSet<SketchItem> vertexRange =
                group.getChildren().subSet(startKey, true, endKey, true);
        sketch.moveItems(group, vertexRange, offset);
    }

    /**
     * Puts each proxied item into the change set's group with the proxy's order, in place
     * of the proxy's group.
     *
     * @param changes the change log
     */
    private void reinsertVertices(ChangeSet changes) {
        if (changes.moves != null) {
            Group2 group = changes.group;
            for (ShiftRecord record : changes.moves) {
                SketchItem vertex = record.proxy.getParent();
                // Takes the proxy's order so it sits exactly where the proxy's group was.
                vertex.setOrder(record.proxy.getOrder());
                vertex.attachTo(group);
                Group2 proxyGroup = record.proxy.getSketch();
                group.replaceChild(proxyGroup, vertex);
                // The proxy's group and its contents leave the sketch. relinkVertices adds the
                // group back.
                sketch.removeItemRecursive(proxyGroup);
                sketch.storeItem(vertex);
            }
        }
    }

    /**
     * Removes the first item of each pair from the group.
     */
    private void removeLinks(ChangeSet changes) {
        if (changes.pairs != null) {
            for (VertexPair pair : changes.pairs) {
                changes.group.removeChild(pair.first);
            }
        }
    }

    /**
     * Adds the second item of each pair to the group.
     */
    private void addLinks(ChangeSet changes) {
        if (changes.pairs != null) {
            for (VertexPair pair : changes.pairs) {
                changes.group.addChild(pair.second);
                sketch.insertOrReplaceShape(pair.second);
            }
        }
    }

    /**
     * Removes the listed items from the group and the sketch.
     */
    private void removeVertices(ChangeSet changes) {
        if (changes.vertices != null) {
            for (SketchItem vertex : changes.vertices) {
                changes.group.removeChild(vertex);
                sketch.removeItemRecursive(vertex);
            }
        }
    }

    /**
     * Shifts the recorded order ranges.
     */
    private void applyShifts(ChangeSet changes) {
        if (changes.ranges != null) {
            for (RangeRecord range : changes.ranges) {
                shiftRange(changes.group, range.start, range.end, range.delta);
            }
        }
    }

    /**
     * Add new vertices that did not previously exist.
     */
    private void addNewVertices(ChangeSet changes) {
        if (changes.addedVertices != null) {
            for (SketchItem vertex : changes.addedVertices) {
                changes.group.addChild(vertex);
                sketch.addItem(vertex);
            }
        }
    }

    /**
     * Undo the creation of new vertices that didn't previously exist.
     */
    private void removeNewVertices(ChangeSet changes) {
        if (changes.addedVertices != null) {
            for (SketchItem vertex : changes.addedVertices) {
                changes.group.removeChild(vertex);
                sketch.removeItemRecursive(vertex);
            }
        }
    }

    /**
     * Re-adds the removed items to the group and the sketch.
     */
    private void addVertices(ChangeSet changes) {
        if (changes.vertices != null) {
            for (SketchItem vertex : changes.vertices) {
                changes.group.addChild(vertex);
                sketch.addItem(vertex);
            }
        }
    }

    /**
     * Reverses the recorded range shifts, the latest first.
     *
     * @param changes the change set
     */
    private void unshiftRanges(ChangeSet changes) {
        if (changes.ranges != null) {
            Iterator<BatchAction.RangeRecord> iter = changes.ranges.descendingIterator();
            while (iter.hasNext()) {
                BatchAction.RangeRecord range = iter.next();
                // After apply the range starts at start + delta. For example, 3..5 shifted by 2
                // now sits at 5..7 and moves back by -2.
                shiftRange(changes.group,
                        range.start + range.delta,
                        range.end + range.delta,
                        -range.delta);
            }
        }
    }

    /**
     * Puts each proxy's group back in place of the proxied item.
     */
    private void relinkVertices(ChangeSet changes) {
        if (changes.moves != null) {
            for (ShiftRecord record : changes.moves) {
                changes.group.replaceChild(record.proxy.getParent(), record.proxy.getSketch());
                sketch.addItem(record.proxy.getSketch());
            }
        }
    }

    /**
     * Returns each proxied item to its original owner and order.
     */
    private void reattachProxiedItems(ChangeSet changes) {
        if (changes.moves != null) {
            for (ShiftRecord record : changes.moves) {
                SketchItem vertex = record.proxy.getParent();
                vertex.setOrder(record.order);
                vertex.attachTo(record.owner);
                record.owner.addChild(vertex);
                sketch.storeItem(vertex);
            }
        }
    }

    /**
     * Removes the second item of each pair from the group.
     */
    private void removePairTargets(ChangeSet changes) {
        if (changes.pairs != null) {
            for (VertexPair pair : changes.pairs) {
                changes.group.removeChild(pair.second);
            }
        }
    }

    /**
     * Adds the first item of each pair back to the group.
     */
    private void addPairSources(ChangeSet changes) {
        if (changes.pairs != null) {
            for (VertexPair pair : changes.pairs) {
                changes.group.addChild(pair.first);
                sketch.insertOrReplaceShape(pair.first);
            }
        }
    }

    @Override
    protected void apply() {
        // Changes are collected only before the first commit. Redo replays the same change sets.
        if (!committed) {
            collectChanges();
        }
        // Removals run before the shifts and additions after them, so a shift never moves an item
        // being taken out or one just put in.
        for (ChangeSet changes : groups) {
            removeVertices(changes);
            detachProxiedItems(changes);
            removeLinks(changes);
            applyShifts(changes);
            addLinks(changes);
            reinsertVertices(changes);
            addNewVertices(changes);
        }
    }

    @Override
    protected void revert() {
        // Sets are undone last first, and each step mirrors apply in reverse, so every inverse
        // sees the state its own step left.
        for (ChangeSet changes : new ReverseIterable<>(groups)) {
            removeNewVertices(changes);
            relinkVertices(changes);
            removePairTargets(changes);
            unshiftRanges(changes);
            addPairSources(changes);
            reattachProxiedItems(changes);
            addVertices(changes);
        }
    }

    /**
     * Fills groups. It is called only while uncommitted, before the first apply.
     */
    protected abstract void collectChanges();
}
