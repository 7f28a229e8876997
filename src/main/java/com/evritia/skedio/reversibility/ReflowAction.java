/*
 * Ungroups each listed group: its children move into the group's owner at the slot the group held,
 * later siblings are shifted by SegmentBounds to make room, and the group is removed from the
 * sketch. Each group's start index, shift and the children's old orders are recorded during apply,
 * so revert, walking the groups last to first, can give the children back their orders, shift the
 * siblings back and reattach the group.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.ArrayList;
import java.util.NavigableSet;

/**
 * Dissolves groups into their owners, placing their children where the group was,
 * and rebuilds the groups on revert.
 */
public class ReflowAction extends Action {

    private Group2[] groups;
    private int[] startIndices;
    private int[] shifts;
    private int[][] savedIndices;

    public ReflowAction(SketchDocument sketch, ArrayList<Group2> groups) {
        super(sketch, false);
        this.groups = new Group2[groups.size()];
        this.groups = groups.toArray(this.groups);
        startIndices = new int[groups.size()];
        shifts = new int[groups.size()];
        savedIndices = new int[groups.size()][];
    }

    @Override
    public void apply() {
        int i = 0;
        for (Group2 group : groups) {
            Group2 owner = group.getOwner();
            // The sibling right after the group, taken before the group is removed, marks where
            // the children's block must start.
            SketchItem first = owner.getChildren().higher(group);
            owner.removeChild(group);
            SegmentBounds bounds =
                    new SegmentBounds(owner, first, group.getChildren().size(), false);
            startIndices[i] = bounds.firstIndex;
            shifts[i] = bounds.shift;
            if (bounds.shift != 0) {
                sketch.moveItems(owner, bounds.tail, bounds.shift);
            }
            // Allocated only once, so a redo overwrites the orders saved by the first apply.
            if (savedIndices[i] == null) {
                savedIndices[i] = new int[group.getChildren().size()];
            }
            int next = bounds.start;
            int j = 0;
            for (SketchItem vertex : group.getChildren()) {
                savedIndices[i][j++] = vertex.getOrder();
                vertex.setOrder(next++);
                vertex.attachTo(owner);
                owner.addChild(vertex);
                sketch.storeItem(vertex);
            }
            sketch.removeGroup(group);
            i += 1;
        }
    }

    @Override
    public void revert() {
        for (int i = groups.length - 1; i >= 0; i -= 1) {
            Group2 group = groups[i];
            Group2 owner = group.getOwner();
            int k = 0;
            for (SketchItem vertex : group.getChildren()) {
                owner.removeChild(vertex);
                vertex.setOrder(savedIndices[i][k++]);
                vertex.attachTo(group);
                sketch.storeItem(vertex);
            }
            int diff = -shifts[i];
            // Example: if the following siblings started at order 5 and were shifted by 2, they
            // now start at 7; diff is -2, so start is 7 and they move back to 5.
            int start = startIndices[i] - diff;
            if (diff != 0) {
                IndexKey seek = new IndexKey();
                seek.setOrder(start);
                NavigableSet<SketchItem> verts =
                        owner.getChildren().tailSet(seek, true);
                sketch.moveItems(owner, verts, diff);
            }
            sketch.addGroup(group);
            owner.addChild(group);
        }
    }
}
