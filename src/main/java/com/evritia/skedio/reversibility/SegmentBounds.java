package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.SketchItem;

import java.util.NavigableSet;

/**
 * Works out where a run of count items would start inside a group, which children
 * follow it, and how far those children must shift to make room.
 */
class SegmentBounds {

    public NavigableSet<SketchItem> tail;
    public int start;
    public int firstIndex;
    public int shift;

    public SegmentBounds(Group2 parent,
                         SketchItem first,
                         int count,
                         boolean atStart) {
        if (first != null) {
            SketchItem prev = parent.getChildren().lower(first);
            // The run starts right after the previous sibling, or at 0 if there is none.
            start = prev != null ? prev.getOrder() + 1 : 0;
            tail = parent.getChildren().tailSet(first, true);
        } else if (atStart) {
            // The run takes the front, and every child is in the tail.
            start = 0;
            tail = parent.getChildren();
        } else {
            // Append case: nothing follows the run, so there is no shift.
            start = parent.getChildren().size() > 0 ?
                    parent.getChildren().last().getOrder() + 1 :
                    0;
            tail = null;
        }
        if (tail != null && tail.size() > 0) {
            firstIndex = tail.first().getOrder();
            // Count minus the free gap. Start 4, first follower 5 and count 3 give a shift of 2.
            // It is negative when the gap exceeds count.
            shift = count - (firstIndex - start);
        } else {
            firstIndex = 0;
            shift = 0;
        }
    }
}
