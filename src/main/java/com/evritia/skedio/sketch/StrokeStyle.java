/*
 * Holds stroke settings with nullable fields, where null is either never set or cleared by
 * mergeWith. Merging this style against several others in turn leaves only the values they all
 * share, since a cleared field stays null.
 */
package com.evritia.skedio.sketch;

import android.graphics.Paint;

import com.evritia.skedio.symbols.ArrowHead;
import com.evritia.skedio.symbols.DashPattern;

public class StrokeStyle {
	private Float strokeWidth;
	private Paint.Cap cap;
	private Paint.Join join;
	private DashPattern outlineSymbol;
	private ArrowHead startSymbol, endSymbol;
	private Boolean scaled;

	public StrokeStyle() {
	}

	/**
	 * Copies references, so the symbol objects are shared with other rather than duplicated.
	 */
	public StrokeStyle(StrokeStyle other) {
		this.strokeWidth = other.strokeWidth;
		this.cap = other.cap;
		this.join = other.join;
		this.outlineSymbol = other.outlineSymbol;
		this.startSymbol = other.startSymbol;
		this.endSymbol = other.endSymbol;
		this.scaled = other.scaled;
	}

	public Float getStrokeWidth() {
		return strokeWidth;
	}

	public void setCap(Paint.Cap cap) {
		this.cap = cap;
	}

	public void setJoin(Paint.Join join) {
		this.join = join;
	}

	/**
	 * Clears every property that differs from other.
	 */
	public void mergeWith(StrokeStyle other) {
		// Float is compared with equals, so equal widths held in separate boxes are kept; a null
		// width stays null, and a set one is cleared when other's is null or different.
		if (this.strokeWidth != null
				&& ! this.strokeWidth.equals(other.strokeWidth))
			this.strokeWidth = null;

		// Enums and symbols are compared by identity, and a value is dropped when other's differs,
		// including when other's is null.
		if (this.cap != other.cap)
			this.cap = null;

		if (this.join != other.join)
			this.join = null;

		if (this.outlineSymbol != other.outlineSymbol)
			this.outlineSymbol = null;

		if (this.startSymbol != other.startSymbol)
			this.startSymbol = null;

		if (this.endSymbol != other.endSymbol)
			this.endSymbol = null;

		// The boxed flag uses the same equals comparison as strokeWidth.
		if (this.scaled != null
				&& ! this.scaled.equals(other.scaled))
			this.scaled = null;
	}

	public void setStartSymbol(ArrowHead startSymbol) {
		this.startSymbol = startSymbol;
	}

	public void setOutlineSymbol(DashPattern outlineSymbol) {
		this.outlineSymbol = outlineSymbol;
	}

	public void setScaled(Boolean scaled) {
		this.scaled = scaled;
	}

	public void setStrokeWidth(Float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public Paint.Cap getCap() {
		return cap;
	}

	public void setEndSymbol(ArrowHead endSymbol) {
		this.endSymbol = endSymbol;
	}

	public Paint.Join getJoin() {
		return join;
	}

	public DashPattern getOutlineSymbol() {
		return outlineSymbol;
	}

	public ArrowHead getStartSymbol() {
		return startSymbol;
	}

	public ArrowHead getEndSymbol() {
		return endSymbol;
	}

	public Boolean getScaled() {
		return scaled;
	}
}
