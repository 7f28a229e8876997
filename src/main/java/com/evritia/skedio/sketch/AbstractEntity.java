/*
 * Abstract sketch item base that forwards both constructors to SketchItem.
 */
package com.evritia.skedio.sketch;

public abstract class AbstractEntity extends SketchItem {
	public AbstractEntity(SketchItem source) { super(source); }

	public AbstractEntity(int order) { super(order); }
};
