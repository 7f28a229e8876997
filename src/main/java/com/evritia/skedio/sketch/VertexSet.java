/*
 * Sorted set of sketch items ordered by each item's integer order, backed by a TreeMap whose keys
 * wrap the items and whose values are only placeholders. Element identity is the order alone:
 * lookups, removal and replacement build a LookupKey from an order and match any stored item with
 * that value, so two items with one order can't both be held. Range and descending views wrap
 * sub-maps of the same TreeMap, so changes made through a view reach the set. The raw NavigableSet
 * methods cast their arguments to SketchItem and pass them to the typed methods named after
 * vertices.
 */
package com.evritia.skedio.sketch;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class VertexSet extends AbstractSet
implements NavigableSet {
    
    /**
     * Compares items by getOrder; comparator() returns it, or its reverse for descending views.
     */
    private static Comparator<SketchItem> order;
    /**
     * Insert only ever stores Boolean.TRUE; the keys carry the items.
     */
    private NavigableMap<SortKey,Object> entries;
    /**
     * Built on first use and reused, so repeated descendingSet calls return the same view object.
     */
    private transient NavigableSet<SketchItem> descendingCache;

    static {
        VertexSet.order = new VertexComparator();
    }

    public VertexSet() {
        entries = new TreeMap<>();
    }
    
    public VertexSet(Collection<? extends SketchItem> c) {
        this();
        // Adds go through insert, so among items that share an order only the first one met is
        // kept.
        addAll(c);
    }
    
    VertexSet(NavigableMap<SortKey,Object> source) {
        // Wraps the map without copying, so the new set is a live view of it.
        entries = source;
    }
    
    private static class VertexIterator implements Iterator {

        private Iterator<SortKey> keys;
        
        VertexIterator(Iterator<SortKey> keys) {
            this.keys = keys;
        }

        public SketchItem nextVertex() {
            VertexKey nextKey = (VertexKey)keys.next();
            return nextKey.vertex.get();
        }
        
        @Override
        public boolean hasNext() { return keys.hasNext(); }

        @Override
        public Object next() { return nextVertex(); }

        @Override
        public void remove() { keys.remove(); }
        
    }
    
    public static class VertexComparator implements Comparator {

        public int compareVertices(SketchItem o1, SketchItem o2) {
            int order1 = o1.getOrder(),
                order2 = o2.getOrder();
            
            // Explicit comparisons instead of subtraction, so orders such as Integer.MIN_VALUE and
            // 1 compare correctly without overflow.
            return order1 < order2 ? -1 : 
                    ( order1 == order2 ? 0 : 1);

        }
        
        @Override
        public int compare(Object o1, Object o2) {
            return compareVertices((SketchItem)o1, (SketchItem)o2);
        }
        
    }
  
    /**
     * Keys compare by keyValue only, which lets a LookupKey holding a bare order find a VertexKey
     * holding an item with that order.
     */
    private static abstract class SortKey implements Comparable {
        
        abstract int keyValue();
        
        public int compareKeys(SortKey key) {
            int keyThis = keyValue();
            int keyThat = key.keyValue();
            return keyThis < keyThat ? -1 : 
                        ( keyThis == keyThat ? 0 : 1 );
        }
        
        @Override
        public int compareTo(Object o) { return compareKeys((SortKey)o); }
        
        @Override
        public boolean equals(Object o) {
            return o instanceof SortKey && ((SortKey)o).keyValue() == keyValue();
        }
        
    }
    
    private static class LookupKey extends SortKey {
        
        int key;

        public LookupKey(int order) {
            this.key = order;
        }

        @Override
        int keyValue() { return key; }
        
    }
    
    private static class VertexKey extends SortKey {
        
        /**
         * The reference lets replace swap the stored item in place without reinserting the key.
         */
        AtomicReference<SketchItem> vertex;

        public VertexKey(SketchItem vertex) {
            this.vertex = new AtomicReference<>(vertex);
        }

        @Override
        int keyValue() { return vertex.get().getOrder(); }
        
    }
    
    
    public SketchItem pollFirstVertex() {
        Map.Entry<SortKey,Object> entry = entries.pollFirstEntry();
        // Returns null on an empty set rather than throwing.
        return entry == null ? null : ((VertexKey)entry.getKey()).vertex.get();
    }
  
    
    public NavigableSet<SketchItem> headView(SketchItem toElement,
            boolean inclusive) {
        return new VertexSet(
                entries.headMap(new LookupKey(toElement.getOrder()), inclusive) );
    }

    public NavigableSet<SketchItem> subView(SketchItem fromElement,
            boolean fromInclusive, SketchItem toElement, boolean toInclusive) {
        // The range is checked up front in this set's own order. For example, from order 5 and
        // to order 2 throws on an ascending set and is a valid range of a descending one.
        if (comparator().compare(fromElement, toElement) > 0)
            throw new IllegalArgumentException();
        return new VertexSet(
                entries.subMap(new LookupKey(fromElement.getOrder()), fromInclusive,
                        new LookupKey(toElement.getOrder()), toInclusive));
    }
    
    public boolean insert(SketchItem vertex) {
        VertexKey insertedKey = new VertexKey(vertex);
        // TreeMap.put keeps the existing key when one with the same order is present, so a second
        // item with that order is not stored and this returns false.
        return entries.put(insertedKey, Boolean.TRUE) == null;
    }
    
    /**
     * This method is not the same as remove(), insert().
     * It replaces the item stored under the order of {@code oldVertex},
     * or no replacement will happen.
     * @param oldVertex the item to replace
     * @param theVertex the replacement, with the same order
     * @return whether a replacement happened
     */
    public boolean replace(SketchItem oldVertex, SketchItem theVertex) {
        if (oldVertex.getOrder() != theVertex.getOrder())
            throw new IllegalArgumentException("Element replacement is not equivalent");
        
        // floorEntry finds the greatest stored order not above the target, and the check below
        // demands an exact match. Example: with orders 2 and 5 stored, replacing at 4 finds 2, so
        // nothing changes and false is returned.
        Map.Entry<SortKey,Object> entry = 
                entries.floorEntry(new LookupKey(oldVertex.getOrder()));
        VertexKey key;
        if (entry != null && (key = (VertexKey)entry.getKey()).keyValue()
                == oldVertex.getOrder()) {
            // The key keeps its place in the tree, which holds because both items share the order
            // it was sorted on.
            key.vertex.set(theVertex);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean add(Object arg0) {
        return insert((SketchItem) arg0);
    }

    @Override
    public boolean addAll(Collection arg0) {
        return super.addAll(arg0);
    }
    
    @Override
    public Object ceiling(Object e) { return ceilingVertex((SketchItem)e); }
    
    @Override
    public void clear() { entries.clear(); }
    
    @Override
    public Comparator<? super SketchItem> comparator() {
        // Only the views of the descending map have a comparator of their own, the reversed one.
        return entries.comparator() == null ? order : Collections.reverseOrder(order);
    }

    public SketchItem pollLastVertex() {
        Map.Entry<SortKey,Object> entry = entries.pollLastEntry();
        return entry == null ? null : ((VertexKey)entry.getKey()).vertex.get();
    }

    public SketchItem lowerVertex(SketchItem o) {
        // Returns null when no stored order is lower; the other lookups below behave the same way
        // when nothing matches.
        VertexKey key = (VertexKey)entries.lowerKey(new LookupKey(o.getOrder()));
        return key == null ? null : key.vertex.get();
    }

    public NavigableSet<SketchItem> tailView(SketchItem o, boolean inclusive){
        return new VertexSet(
                entries.tailMap(new LookupKey(o.getOrder()), inclusive));
    }
    
    public SortedSet<SketchItem> subRange(SketchItem fromElement,
            SketchItem toElement) {
        // From inclusive and to exclusive, as SortedSet.subSet expects.
        return subView(fromElement, true, toElement, false);
    }
    
    public SortedSet<SketchItem> headRange(SketchItem toElement) {
        return headView(toElement, false);
    }

    public SortedSet<SketchItem> tailRange(SketchItem fromElement) {
        return tailView(fromElement, true);
    }

    public SketchItem firstVertex() {
        // On an empty set firstKey throws NoSuchElementException, the same as first() of a sorted
        // set.
        VertexKey key = (VertexKey)entries.firstKey();
        return key == null ? null : key.vertex.get();
    }

    public SketchItem floorVertex(SketchItem e) {
        VertexKey key = (VertexKey)entries.floorKey(new LookupKey(e.getOrder()));
        return key == null ? null : key.vertex.get();
    }

    public SketchItem lastVertex() {
        VertexKey key = (VertexKey)entries.lastKey();
        return key == null ? null : key.vertex.get();
    }

    public SketchItem ceilingVertex(SketchItem o) {
        VertexKey key = (VertexKey)entries.ceilingKey(new LookupKey(o.getOrder()));
        return key == null ? null : key.vertex.get();
    }

    @Override
    public Iterator<SketchItem> descendingIterator() {
        return descendingSet().iterator();
    }

    @Override
    public NavigableSet<SketchItem> descendingSet() {
        NavigableSet<SketchItem> result;
        if (this.descendingCache != null) {
            result = this.descendingCache;
        } else {
            // The view shares the backing map, so it reflects later changes and can be cached.
            result = new VertexSet(entries.descendingMap());
            this.descendingCache = result;
        }
        return result;
    }

    public SketchItem higherVertex(SketchItem e) {
        VertexKey key = (VertexKey)entries.higherKey(new LookupKey(e.getOrder()));
        return key == null ? null : key.vertex.get();
    }

    @Override
    public Object first() { return firstVertex(); }

    @Override
    public Object floor(Object e) { return floorVertex((SketchItem)e); }

    @Override
    public NavigableSet headSet(Object toElement, boolean inclusive) {
        return headView((SketchItem)toElement, inclusive);
    }
    
    @Override
    public SortedSet headSet(Object toElement) {
        return headRange((SketchItem)toElement);
    }

    @Override
    public Object higher(Object e) { return higherVertex((SketchItem)e); }

    @Override
    public Iterator<SketchItem> iterator() { 
        // Walks the keys in map order and unwraps each one to its item.
        return new VertexIterator(entries.keySet().iterator());
    }

    @Override
    public Object last() { return lastVertex(); }

    @Override
    public Object lower(Object e) { return lowerVertex((SketchItem)e); }

    @Override
    public Object pollFirst() { return pollFirstVertex(); }

    @Override
    public Object pollLast() { return pollLastVertex(); }

    @Override
    public boolean remove(Object o) {
        // Removes whichever item holds the argument's order, even a different object. Example:
        // with item A stored at order 3, remove(B) for a B of order 3 removes A.
        return entries.remove(new LookupKey(((SketchItem)o).getOrder())) != null;
    }

    @Override
    public int size() { return entries.size(); }

    @Override
    public NavigableSet subSet(Object fromElement, boolean fromInclusive,
                        Object toElement, boolean toInclusive) {
        return subView((SketchItem)fromElement, fromInclusive, 
                        (SketchItem)toElement, toInclusive);
    }
    
    @Override
    public SortedSet subSet(Object fromElement, Object toElement) {
        return subRange((SketchItem)fromElement, (SketchItem)toElement);
    }

    @Override
    public NavigableSet tailSet(Object fromElement, boolean 
            inclusive) {
        return tailView((SketchItem)fromElement, inclusive);
    }
    
    @Override
    public SortedSet tailSet(Object fromElement) {
        return tailRange((SketchItem)fromElement);
    }

}
