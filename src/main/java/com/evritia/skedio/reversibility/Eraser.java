/*
 * Erases in two stages. Each eraseAt() call walks every shape under the root, hit-tests it against
 * the eraser circle, and swaps a hit shape for a GroupShape holding what remains, or edits a
 * wrapper made by an earlier call. collectChanges() then walks the tracked wrappers group by group
 * and fills one ChangeSet per group with: new pieces with fresh orders, single pieces that take
 * over the original's id, removed originals, proxies to shift, and ranges of following siblings
 * whose orders the new pieces overlap.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.GroupShape;
import com.evritia.skedio.sketch.SelectionSource;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.ShapeProxy;
import com.evritia.skedio.sketch.ShapesSubset;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;
import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.ShapeIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.LinkedList;

/**
 * Erases by cutting shapes into their remaining pieces. eraseAt() wraps each hit shape and records
 * the wrapper in subset, and collectChanges() turns those wrappers into change sets.
 */
public class Eraser extends BatchAction {

    /**
     * Holds only top-level wrappers, grouped by parent. eraseAt() adds to it and collectChanges()
     * drains it.
     */
    private ShapesSubset subset;

    public Eraser(SketchDocument sketch) {
        super(sketch);
        subset = new ShapesSubset();
    }

    /**
     * Swaps each GroupShape child back for the shape it wraps and searches plain Group2 children
     * recursively; a wrapper is not descended into.
     */
    private void unwrapGroups(Group2 group) {
        for (SketchItem child : group.getChildren()) {
            if (child instanceof GroupShape) {
                group.replaceChild(child, (Shape)((GroupShape)child).getWrapped());
            } else
            if (child instanceof Group2) {
                unwrapGroups((Group2)child);
            }
        }
    }

    /**
     * Starting size for the hits list and for each change set's moves list.
     */
    final private int initialCapacity = 16;

    public void eraseAt(Point2D eraserPos, float eraserRadius) {
        // Reused for every shape and cleared before each hit test.
        ArrayList<Shape> hits = new ArrayList<Shape>(initialCapacity);

        ShapeIterator shapes = new ShapeIterator(sketch.getRoot(), false, true);
        while (shapes.hasNext()) {
            Shape original = shapes.nextShape();
            hits.clear();
            // Collects the remaining pieces of the shape if the eraser touches it.
            if (original.hitTest(eraserPos, eraserRadius, hits)) {
                // Replaces the original shape by a GroupShape wrapper holding
                // the remaining pieces, so that erasing can be undone.
                // A shape erased again already sits in a wrapper, which is
                // reused.
                Group2 parent = original.getOwner();
                // When the shape is a piece from an earlier call, its owner is already a wrapper
                // that is tracked. If one piece remains, it replaces the shape directly; otherwise
                // a nested wrapper is made. Neither case adds to subset.
                if (parent instanceof GroupShape) {
                    if (hits.size() == 1) {
                        parent.replaceChild(original, hits.get(0));
                    } else {
                        parent.replaceChild(original, new GroupShape(original, hits));
                    }
                }else {
                    // A hit that leaves no pieces still gets a wrapper, with no children;
                    // collectChanges() treats that wrapper as full removal.
                    GroupShape gs = new GroupShape(original, hits);
                    parent.replaceChild(original, gs);
                    // tracks the new wrapper for collectChanges()
                    subset.addEntity(gs);
                }

            }
        }
    }

    /**
     * True once eraseAt() has added any wrapper to subset.
     */
    public boolean hasErased() {
        return subset.getEntityCount() > 0;
    }

    /**
     * Builds the change sets of the erasing from the wrappers created
     * by eraseAt().
     */
    @Override
    protected void collectChanges() {
        subset.applyPending();
        // The number of shape arrays equals to the number of groups.
        groups = new ArrayList<ChangeSet>(subset.count());

        Iterator<SelectionSource.SelectionEntry> es = subset.entryIterator();
        while (es.hasNext()) {
            SelectionSource.SelectionEntry e = es.next();
            Group2 group = e.group;
            NavigableSet<SketchItem> items = e.items; Iterator<SketchItem> i;
            if (items == null) {
                // Each entry must carry its item set.
                throw new AssertionError();
            }
            try {
                es.remove();
            } catch (ShapesSubset.LevelRemovalIsNotAllowed ex) {

            ChangeSet cs = new ChangeSet();
            cs.group = group;
            // Originals to take out of the group, both fully erased ones and ones split into
            // several pieces.
            cs.vertices = new ArrayList<SketchItem>(items.size());
            cs.ranges   = new LinkedList<RangeRecord>();
            cs.moves    = new ArrayList<ShiftRecord>(initialCapacity);
            cs.pairs    = new ArrayList<VertexPair>(items.size());
            // Avoid repeatable allocation of memory for dynamic arrays.
            cs.addedVertices = new ArrayList<SketchItem>(items.size() * 16);
            // rr is an open range of plain siblings after a wrapper whose orders the new pieces
            // reach; shift is the delta of the last closed range; base is the next order to give a
            // piece.
            RangeRecord rr = null;
            int shift = 0;
            i = items.iterator(); int base = 0;
            while (i.hasNext()) {
                SketchItem item = i.next();
                if (item instanceof GroupShape) {
                    GroupShape wrapper = (GroupShape)item;
                    SketchItem lower = group.getChildren().lower(item);
                    // A plain item just before the wrapper closes any open range at its order, and
                    // numbering restarts right after it plus the carried shift. Example: with
                    // lower order 4 and shift 0, base becomes 5. If lower is null or a wrapper,
                    // base keeps running, so adjacent wrappers pack their pieces one after
                    // another.
                    if (lower != null && !(lower instanceof GroupShape)) {
                        if (rr != null) {
                            rr.end = lower.getOrder();
                            // addFirst keeps the ranges in reverse order of their place in the
                            // group.
                            cs.ranges.addFirst(rr);
                            shift = rr.delta;
                            rr = null;
                        }
                        base = shift + lower.getOrder() + 1;
                    }
                    SketchItem original = wrapper.getWrapped();
                    // Several pieces each get the next order, join the group and are listed as
                    // added, while the original is listed for removal.
                    if (wrapper.getChildren().size() > 1) {
                        ShapeIterator pieces = new ShapeIterator(wrapper, false,
                                true);
                        while (pieces.hasNext()) {
                            Shape v = pieces.nextShape();
                            v.setOrder(base);
                            v.attachTo(group);
                            cs.addedVertices.add(v);
                            ++base;
                        }
                        cs.vertices.add(original);
                    } else
                    if (wrapper.getChildren().size() == 1) {
                        // A single piece takes the original's id and order slot and is recorded as
                        // a pair with it.
                        SketchItem sv = wrapper.getChildren().first();
                        sv.setId(original.getId());
                        sv.setOrder(base);
                        sv.attachTo(group);
                        cs.pairs.add(new VertexPair(original, sv));
                        ++base;
                    } else {
                        // wrapper.getChildren().size() == 0
                        if (original instanceof Group2) {
                            // Fully erased: a group being removed first has its nested wrappers
                            // swapped back for their originals.
                            unwrapGroups((Group2)original);
                        }
                        cs.vertices.add(original);
                    }
                    SketchItem next = group.getChildren().higher(item);
                    if (next != null && !(next instanceof GroupShape)) {
                        if (rr != null) {
                            // A range opened after a wrapper is always closed when the next
                            // wrapper's lower neighbour, a plain item, is reached.
                            throw new AssertionError();
                        }
                        // Example: pieces given orders 5, 6 and 7 leave base at 8; a next sibling
                        // at order 5 gives n = 3, so a range opens at 5. With n of 0 or less, no
                        // order is overlapped and no range opens.
                        int n = base - next.getOrder();
                        if (n > 0) {
                            rr = new RangeRecord(n);
                            rr.start = next.getOrder();
                        }
                    }
                } else
                if (item instanceof ShapeProxy) {
                    unwrapGroups(((ShapeProxy)item).getSketch());
                    cs.moves.add(new ShiftRecord((ShapeProxy)item));
                } else
                if (item instanceof Group2) {
                    unwrapGroups((Group2)item);
                    cs.vertices.add(item);
                } else {
                    throw new AssertionError();
                }
            }

            if (rr != null) {
                // A range still open after the last item runs to the order of the group's last
                // child.
                rr.end = group.getChildren().last().getOrder();
                cs.ranges.addFirst(rr);
            }

            groups.add(cs);
            }
        }
        // After this call, eraseAt() and hasErased() can no longer be used.
        subset = null;
    }

}
