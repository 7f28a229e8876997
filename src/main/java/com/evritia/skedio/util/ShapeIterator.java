package com.evritia.skedio.util;

import com.evritia.skedio.sketch.Group;
import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchItem;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Depth-first walk using a stack of child iterators. Only iterators with elements left stay on the
 * stack, so peek().next() never runs dry.
 */
public class ShapeIterator implements Iterator {
    private ArrayDeque<Iterator<SketchItem>> stack;
    private Shape nextShape;
    private boolean descending;

    /**
     * Creates a new instance that iterates over all of the shapes below the
     * given group, in either ascending or descending child order. Hidden items
     * and everything below them are skipped.
     *
     * @param  sketch  The group containing the shapes to iterate over.
     * @param  descending  Whether the children are visited in reverse order
     *         (<code>true</code>) or in their stored order (<code>false</code>).
     * @param  layered  Whether, when the given group is a {@link Group}, its
     *         children are taken as layers and only the contents of layers that
     *         are neither hidden nor locked are iterated (<code>true</code>), or
     *         the group's children are iterated directly (<code>false</code>).
     */
    public ShapeIterator(Group2 sketch, boolean descending, boolean layered) {
        this.descending = descending;

        final Iterator<SketchItem> ci = childIterator(sketch);
        // The stack is created only when there are children. Otherwise it stays null,
        // findNextShape is never called, and hasNext() is false.
        if (ci.hasNext()) {
            stack = new ArrayDeque<Iterator<SketchItem>>();
            if (sketch instanceof Group && layered) {
                do {
                    // In layered mode every child of the Group must be a Layer, or this cast
                    // throws.
                    final Layer layer = (Layer) ci.next();
                    if (!layer.isLocked() && !layer.isHidden()) {
                        final Iterator<SketchItem> layerIt = childIterator(layer);
                        if (layerIt.hasNext()) { // skip empty
                            // addLast keeps layers in visiting order, since findNextShape takes
                            // from the head.
                            stack.addLast(layerIt);
                        }
                    }
                } while (ci.hasNext());
            }
            else {
                stack.push(ci);
            }
            // The next shape is fetched ahead, so hasNext() is a plain null check.
            nextShape = findNextShape();
        }
    }

    private Iterator<SketchItem> childIterator(Group2 group) {
        return descending ? group.getChildren().descendingIterator() : group.getChildren().iterator();
    }

    private Shape findNextShape() {
        Shape next = null;
        while (next == null && !stack.isEmpty()) {
            final Iterator i = stack.peek();
            final SketchItem item = (SketchItem) i.next();
            // The exhausted iterator is popped before any child iterator is pushed, so children
            // are visited before the parent's remaining siblings.
            if (!i.hasNext()) {
                stack.pop();
            }
            // A hidden item is skipped along with everything below it.
            if (!item.isHidden()) {
                if (item instanceof Shape) {
                    next = (Shape) item;
                }
                else if (item instanceof Group2) {
                    final Iterator<SketchItem> ci = childIterator((Group2) item);
                    if (ci.hasNext()) { // skip empty
                        stack.push(ci);
                    }
                }
            }
        }
        return next;
    }

    /**
     * Returns the next shape in the iteration.
     *
     * @return  The next shape in the iteration.
     * @throws  NoSuchElementException  if no more shapes are available.
     */
    public Shape nextShape() {
        if (nextShape == null) {
            throw new NoSuchElementException();
        }
        final Shape current = nextShape;
        nextShape = findNextShape();
        return current;
    }

    /**
     * Checks if there is a shape available from the current point in the
     * iteration, without retrieving it.
     *
     * @return  <code>true</code> if there are shapes available in the iteration
     *          from the current point; or <code>false</code> if not.
     */
    @Override
    public boolean hasNext() {
        return nextShape != null;
    }

    /**
     * Retrieves the next shape in the iteration as a generic object, as
     * {@link #nextShape()} does.
     *
     * @return  The Shape that is next in the series of shapes in the iteration.
     */
    @Override
    public Object next() {
        return nextShape();
    }

    /**
     * This operation is <b>not</b> supported.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
