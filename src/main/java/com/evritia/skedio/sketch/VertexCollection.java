package com.evritia.skedio.sketch;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;

/**
 *  A selection source that yields at most one entry: the group of the first added item
 *  together with all added items.
 */
public class VertexCollection implements SelectionSource {

    // Owner of the first added item
    Group2 head;
    // Sorted items
    NavigableSet<SketchItem> vertices = new VertexSet();


    public VertexCollection() {
    }


    @Override
    public Iterator<SelectionEntry> entryIterator() {
        return new EntryCursor();
    }


    /**
     * Add an item
     */
    public void add(SketchItem vertex) {
        // head comes from the first item whose owner is non-null. The groups of later items are
        // ignored.
        vertices.add(vertex);
        if ( head == null ) {
            head = vertex.getOwner();
        }
    }


    @Override
    public int count() {
        // Always 0 or 1, since at most one entry is produced.
        return head != null ? 1 : 0;
    }


    /**
     * Yields the single entry once. Its state is fixed when the iterator is created.
     */
    private class EntryCursor implements Iterator {
        SelectionEntry current;

        public EntryCursor() {
            // Initial state
            if ( head != null ) {
                current = new SelectionEntry(head, vertices);
            }
        }

        public SelectionEntry nextEntry() {
            // A second call throws, as the Iterator contract requires.
            if ( current == null ) {
                throw new NoSuchElementException();
            }
            SelectionEntry c = current;
            current = null;
            return c;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public Object next() {
            return nextEntry();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


}
