package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.SketchDocument;

/**
 * Records changes to a layer's title, hidden and locked flags. Only the changes whose setter was
 * called are applied or reverted.
 */
public class AttributeChange extends Action {

	Layer layer;
	// title
	TextValues titleChange;
	// hidden
	Toggles hiddenChange;
	// locked
	Flags lockedChange;

	public AttributeChange(SketchDocument doc, Layer change) {
		super(doc, false);
		layer = change;
	}

	@Override
	protected void apply() {
		if (titleChange != null) {
			layer.setTitle(titleChange.next);
		}
		if (hiddenChange != null) {
			layer.setHidden(hiddenChange.next);
		}
		if (lockedChange != null) {
			layer.setLocked(lockedChange.second);
		}
		sketch.updateLayer(layer);
	}

	public void setTitle(String text) {
		// Captures the current title as the previous value, so it must be called before the layer
		// changes.
		titleChange = new TextValues(layer.getTitle(), text);
	}
	public void setHidden(boolean hidden) {
		// previous holds the current isHidden() value, and next holds the new value.
		hiddenChange = new Toggles(layer.isHidden(), hidden);
	}
	@Override
	protected void revert() {
		if (titleChange != null) {
			layer.setTitle(titleChange.previous);
		}
		if (hiddenChange != null) {
			layer.setHidden(hiddenChange.previous);
		}
		if (lockedChange != null) {
			layer.setLocked(lockedChange.first);
		}
		sketch.updateLayer(layer);
	}

	public void setLocked(boolean locked) {
		// first holds the current locked value, and second the requested one.
		lockedChange = new Flags(layer.isLocked(), locked);
	}

	private class Flags {
		private boolean first, second;

		public Flags(boolean before, boolean after) {
			first = before;
			second = after;
		}
	}

	private class Toggles {
		public boolean previous, next;
		public Toggles(boolean before, boolean after) {
			previous = before;
			next = after;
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
