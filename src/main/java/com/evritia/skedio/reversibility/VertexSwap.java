/*
 * Collects the given vertices into a new Group2 that sits at the order of the last vertex under
 * that vertex's owner. apply() registers the group, takes each vertex out of the parent, renumbers
 * it 0, 1, 2 and so on inside the group while saving its old order, then adds the group to the
 * parent. revert() removes the group, returns each vertex to the parent with its saved order, and
 * unregisters the group.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.NavigableSet;

public class VertexSwap extends Action {

	private Group2 group;
	/**
	 * Old orders of the grouped vertices, stored in the iteration order of the group's children.
	 */
	private int[] indices;

	public VertexSwap(SketchDocument sketch, NavigableSet<SketchItem> vertices) {
		super(sketch, false);
		group = new Group2(0);
		SketchItem item = vertices.last();
		// The group takes the order of the highest selected vertex.
		group.setOrder(item.getOrder());
		group.attachTo(item.getOwner());
		for (SketchItem v : vertices) {
			group.addChild(v);
		}
		indices = new int[vertices.size()];
	}

	@Override
	public void apply() {
		Group2 parent = group.getOwner();
		sketch.addGroup(group);
		int i = 0;
		for (SketchItem v : group.getChildren()) {
			indices[i] = v.getOrder();
			parent.removeChild(v);
			v.setOrder(i); // resorts the group
			group.addChild(v);
			v.attachTo(group);
			sketch.storeItem(v);
			++i;
		}
		// The group joins the parent only after its vertices have left it.
		parent.addChild(group);
	}

	@Override
	public void revert() {
		Group2 parent = group.getOwner();
		parent.removeChild(group);
		int i = 0;
		for (SketchItem v : group.getChildren()) {
			// resorts the group
			v.setOrder(indices[i]);
			parent.addChild(v);
			v.attachTo(parent);
			sketch.storeItem(v);
			++i;
		}
		// Unregistered after all vertices have been handed back.
		sketch.removeGroup(group);
	}

}
