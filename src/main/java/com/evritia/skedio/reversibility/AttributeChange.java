package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.SketchDocument;

/**
 * Records changes to a layer's title, locked and hidden flags. Only the changes whose setter was
 * called are applied or reverted.
 */
public class AttributeChange extends Action {

	Layer shape;
	// title
	TextValues textChange;
	// locked
	Toggles toggleChange;
	// hidden
	Flags lockChange;

	public AttributeChange(SketchDocument doc, Layer change) {
		super(doc, false);
		shape = change;
	}

	@Override
	protected void apply() {
		if (textChange != null) {
			shape.setTitle(textChange.next);
		}
		if (toggleChange != null) {
			shape.setLocked(toggleChange.locked);
		}
		if (lockChange != null) {
			shape.setHidden(lockChange.second);
		}
		sketch.updateLayer(shape);
	}

	public void setText(String text) {
		// Captures the current title as the previous value, so it must be called before the layer
		// changes.
		textChange = new TextValues(shape.getTitle(), text);
	}
	public void setToggle(boolean visibility) {
		// Here visible holds the current isLocked2() value, and locked holds the new value.
		toggleChange = new Toggles(shape.isLocked2(), visibility);
	}
	@Override
	protected void revert() {
		if (textChange != null) {
			shape.setTitle(textChange.previous);
		}
		if (toggleChange != null) {
			shape.setLocked(toggleChange.visible);
		}
		if (lockChange != null) {
			shape.setHidden(lockChange.first);
		}
		sketch.updateLayer(shape);
	}

	public void setFlags(boolean is_hidden) {
		// first holds the current hidden value, and second the requested one.
		lockChange = new Flags(shape.isHidden(), is_hidden);
	}

	private class Flags {
		private boolean first, second;

		public Flags(boolean hidden, boolean locked) {
			first = hidden;
			second = locked;
		}
	}

	private class Toggles {
		public boolean visible, locked;
		public Toggles(boolean visible, boolean locked) {
			this.visible = visible;
			this.locked = locked;
		}
	}

	private class TextValues {
		public String previous, next;
		public TextValues(String before, String after) {
			previous = before;
			next = after;
		}
	}

}
