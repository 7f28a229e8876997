/*
 * Relink whose pivot is the child just below the first selected vertex. When no such child exists,
 * the flag asks for placement at the start.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SelectionSource;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.NavigableSet;

public class LowerRelink extends AbstractRelink {

	public LowerRelink(SketchDocument s, SelectionSource vs) {
		super(s, vs);
	}
	
	@Override
	protected SketchItem pickPivot(NavigableSet<SketchItem> children,
			NavigableSet<SketchItem> vertices) {
		// lower() returns null when the first selected vertex is the group's lowest child.
		return children.lower(vertices.first());
	}

	@Override
	protected boolean placeAtStartWithoutPivot() {
		return true;
	}

}
