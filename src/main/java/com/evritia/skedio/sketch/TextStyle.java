/*
 * Holds text settings in nullable boxed fields. mergeWith clears each field whose value differs
 * from another style's, so merging against several styles in turn leaves only the values common to
 * all of them; the copy constructor copies every field.
 */
package com.evritia.skedio.sketch;

import android.graphics.Paint;

import com.evritia.skedio.symbols.FontFamily;

public class TextStyle {
	FontFamily font;
	Float size;
	Boolean
	bold,
	italic,
	underline,
	strikethrough;

	Paint.Align align;

	public TextStyle() {
	}
	
	public TextStyle(TextStyle other) {
		font = other.font;
		size = other.size;
		bold = other.bold;
		italic = other.italic;
		underline = other.underline;
		strikethrough = other.strikethrough;
		align = other.align;
	}
	
	public FontFamily getFont() {
		return font;
	}

	public void setAlign(Paint.Align align) {
		this.align = align;
	}

	/**
	 * Clears every property that differs from other.
	 */
	public void mergeWith(TextStyle other) {
		// font and size are compared with equals: a field that is already null stays null, and a
		// set one is cleared when other's is null or different.
		if (this.font != null
				&& ! this.font.equals(other.font))
			this.font = null;

		if (this.size != null
				&& ! this.size.equals(other.size))
			this.size = null;

		// The boolean flags and align are compared with !=, by reference, and are cleared on any
		// mismatch, including a null in other.
		if (this.bold != other.bold)
			this.bold = null;

		if (this.italic != other.italic)
			this.italic = null;

		if (this.underline != other.underline)
			this.underline = null;

		if (this.strikethrough != other.strikethrough)
			this.strikethrough = null;

		if (this.align != other.align)
			this.align = null;
	}

	public void setFont(FontFamily font) {
		this.font = font;
	}

	public void setBold(Boolean bold) {
		this.bold = bold;
	}

	public void setSize(Float size) {
		this.size = size;
	}

	public Float getSize() {
		return size;
	}

	public void setItalic(Boolean italic) {
		this.italic = italic;
	}

	public Boolean isBold() {
		return bold;
	}

	public void setUnderline(Boolean underline) {
		this.underline = underline;
	}

	public Boolean isItalic() {
		return italic;
	}

	public void setStrikethrough(Boolean strikethrough) {
		this.strikethrough = strikethrough;
	}

	public Boolean isUnderline() {
		return underline;
	}

	public Boolean isStrikethrough() {
		return strikethrough;
	}

	public Paint.Align getAlign() {
		return align;
	}
};
