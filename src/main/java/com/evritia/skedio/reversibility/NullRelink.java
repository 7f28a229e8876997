/*
 * Relink that never gives a pivot, so SegmentBounds always gets null with the start-placement flag
 * set. It accepts a SelectionSubset, which the superclass takes as a SelectionSource.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SelectionSubset;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.NavigableSet;

public class NullRelink extends AbstractRelink {

	public NullRelink(SketchDocument s, SelectionSubset vs) {
		super(s, vs);
	}
	
	@Override
	protected SketchItem pickPivot(NavigableSet<SketchItem> children,
			NavigableSet<SketchItem> vertices) {
		return null;
	}

	@Override
	protected boolean placeAtStartWithoutPivot() {
		return true;
	}

}
