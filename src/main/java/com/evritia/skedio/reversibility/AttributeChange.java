package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.SketchDocument;

/**
 * Records changes to a layer's title, locked and hidden flags. Only the changes whose setter was
 * called are applied or reverted.
 */
public class AttributeChange extends Action {

	Layer layer;
	// title
	TextValues titleChange;
	// locked
	Toggles lockedChange;
	// hidden
	Flags hiddenChange;

	public AttributeChange(SketchDocument doc, Layer change) {
		super(doc, false);
		layer = change;
	}

	@Override
	protected void apply() {
		if (titleChange != null) {
			layer.setTitle(titleChange.next);
		}
		if (lockedChange != null) {
			layer.setLocked(lockedChange.next);
		}
		if (hiddenChange != null) {
			layer.setHidden(hiddenChange.second);
		}
		sketch.updateLayer(layer);
	}

	public void setTitle(String text) {
		// Captures the current title as the previous value, so it must be called before the layer
		// changes.
		titleChange = new TextValues(layer.getTitle(), text);
	}
	public void setLocked(boolean locked) {
		// previous holds the current isLocked2() value, and next holds the new value.
		lockedChange = new Toggles(layer.isLocked2(), locked);
	}
	@Override
	protected void revert() {
		if (titleChange != null) {
			layer.setTitle(titleChange.previous);
		}
		if (lockedChange != null) {
			layer.setLocked(lockedChange.previous);
		}
		if (hiddenChange != null) {
			layer.setHidden(hiddenChange.first);
		}
		sketch.updateLayer(layer);
	}

	public void setHidden(boolean hidden) {
		// first holds the current hidden value, and second the requested one.
		hiddenChange = new Flags(layer.isHidden(), hidden);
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
