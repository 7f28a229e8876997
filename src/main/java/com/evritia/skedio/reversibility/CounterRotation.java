/*
 * Calls flipVertical on each before-selection shape about the stored center, holding the sketch's
 * monitor for the whole loop; undo and redo run the same flip.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;

public class CounterRotation extends AbstractRotation {

	public CounterRotation(SketchDocument s) {
		super(s);
	}

	@Override
	protected void flip() {
		synchronized (this.sketch) {
			for (Shape shape : shapesBefore) {
				shape.flipVertical(centerX, centerY);
			}
		}
	}

}
