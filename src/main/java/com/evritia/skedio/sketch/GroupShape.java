/*
 * Group that stands in for a wrapped sketch item: it copies the item's order, attaches to the
 * item's owner, and keeps child items in the inherited ordered children set. Later children are
 * numbered after the current last one.
 */
package com.evritia.skedio.sketch;

import com.evritia.skedio.util.ShapeIterator;

import java.util.Collection;

/**
 * A group that wraps a sketch item, taking over its order and owner.
 */
public class GroupShape
extends Group2 {
	private SketchItem wrapped;

	public GroupShape(SketchItem wrapped) {
		super(0);

		this.wrapped = wrapped;

		this.setOrder(wrapped.getOrder());
		this.attachTo (wrapped.getOwner());
	}

	public GroupShape(SketchItem wrap, Collection<? extends SketchItem> items) {
		this(wrap);
		this.addChildren(items);
	}

	@Override
	public void replaceChild(SketchItem prev, SketchItem replacement) {
		// The replacement takes prev's order, so it sorts into the same slot of the ordered set.
		replacement.setOrder(prev.getOrder());
		replacement.attachTo(this);
		this.children.replace(prev, replacement);
	}
	
	public void addChildren(Collection<? extends SketchItem> items) {
		// Numbering continues after the last child: for example, a last order of 4 gives new
		// children 5, 6, and so on, and an empty set starts at 0.
		int order = children.size() > 0 ? children.lastVertex().getOrder() + 1 : 0;
		
		for (SketchItem child : items) {
			child.setOrder(order++);
			child.attachTo(this);
			children.insert(child);
		}
	}

	@Override
	public boolean isClosed() {
		return true;
	}// always.

	@Override
	public boolean isPickable() {
		return true;
	}

	public SketchItem getWrapped() {
		return wrapped;
	}

	/**
	 * Rebuilds the children from the shapes a ShapeIterator finds in this
	 *  group, numbering them in that order.
	 */
	public void reindex() { 
		int order
		= 0;

		// An empty group is left as it is; otherwise the children are swapped for a freshly
		// numbered set that starts at 0.
		if (this.children.size() > 0) {
			VertexSet
			c = new VertexSet();

			ShapeIterator it = new ShapeIterator(this, false, true);
			while (it.hasNext()) {
				Shape shape = it.nextShape();
				shape.setOrder(order++);
				shape.attachTo(this);
				c.insert(shape);
			}

			this.children = c;
		}
	}
	
	public boolean hasNoChildren() {
		return this.children.isEmpty();
	}
};
