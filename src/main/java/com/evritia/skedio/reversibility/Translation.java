/*
 * Moves the selected shapes by the offset between the before and after selection bounds. apply()
 * translates by it and revert() by its negation. Example: left 10 to 25 and top 40 to 30 give
 * deltaX 15 and deltaY -10.
 */
package com.evritia.skedio.reversibility;

import android.graphics.RectF;

import com.evritia.skedio.sketch.SelectionBox;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;

public class Translation extends Action {

	private float deltaX, deltaY;

	public Translation(SketchDocument s) {
		super(s, true);
	}

	public void apply() {
		for (Shape shape : shapesBefore) {
			shape.translate(deltaX, deltaY);
		}
	}

	public void revert() {
		for (Shape shape : shapesBefore) {
			shape.translate(-deltaX, -deltaY);
		}
	}

	/**
	 * Does not call the superclass; it fills the after fields itself and derives the offset from
	 * the top-left corners.
	 */
	@Override
	public void setAfterState(SelectionBox selector) {
		// the same shapes are moved; only the offset is stored
		shapesAfter = shapesBefore;
		angleAfter = angleBefore;
		boundsAfter = new RectF(selector.getBounds());
		deltaX = boundsAfter.left - boundsBefore.left;
		deltaY = boundsAfter.top - boundsBefore.top;
	}

}
