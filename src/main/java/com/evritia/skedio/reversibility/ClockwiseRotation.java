/*
 * Calls flipHorizontal on every shape of the before-selection about the stored center; apply() and
 * revert() both run this same flip.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;

public class ClockwiseRotation extends AbstractRotation {

	public ClockwiseRotation(SketchDocument s) {
		super(s);
	}

	@Override
	protected void flip() {
		for (Shape shape : shapesBefore) {
			shape.flipHorizontal(centerX, centerY);
		}
	}

}
