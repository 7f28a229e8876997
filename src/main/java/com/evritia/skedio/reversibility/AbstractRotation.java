/*
 * Base for rotations whose apply() and revert() both call flip(), so a subclass's flip() must undo
 * itself when it runs twice. setBeforeState() stores the center of the before bounds in centerX
 * and centerY, which flip() then uses.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SelectionBox;
import com.evritia.skedio.sketch.SketchDocument;

public abstract class AbstractRotation extends Action {

	protected float centerX, centerY;

	public AbstractRotation(SketchDocument s) {
		super(s, true);
	}

	protected abstract void flip();

	private void takeCenter() {
		centerX = boundsBefore.centerX();
		centerY = boundsBefore.centerY();
	}

	@Override
	public void apply() {
		flip();
	}

	@Override
	public void revert() {
		flip();
	}

	@Override
	public void setBeforeState(SelectionBox selector) {
		// takeCenter() reads boundsBefore, so the base class must record the before state first.
		super.setBeforeState(selector);
		takeCenter();
	}

}
