/*
 * Sets newValue as the TextStyle of every TextElement in the before-selection and restores each
 * one's previous style on revert. Other shapes are passed over but still take a slot, so
 * savedValues matches shapesBefore by index; revert() walks from the end.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.TextElement;
import com.evritia.skedio.sketch.TextStyle;

public class ImageChange extends Action {

    private TextStyle[] savedValues;
    private TextStyle newValue;

    public ImageChange(SketchDocument doc, TextStyle newStyle) {
        super(doc, true);
        newValue = newStyle;
    }

    @Override
    public void apply() {
        // Reallocated on each apply(), so the styles saved are those in place at that call.
        savedValues = new TextStyle[shapesBefore.size()];
        int i = 0;
        for (Shape shape : shapesBefore) {
            if (shape instanceof TextElement) {
                // The saved value comes from getTextStyle() and is given back through applyStyle()
                // on revert.
                savedValues[i] = ((TextElement)shape).getTextStyle();
                ((TextElement)shape).applyStyle(newValue);
            }
            ++i;
        }
    }

    @Override
    public void revert() {
        for (int i = shapesBefore.size() - 1; i >= 0; i--) {
        	Shape shape = shapesBefore.get(i);
            if (shape instanceof TextElement) {
                ((TextElement)shape).applyStyle(savedValues[i]);
            }
        }
    }

}
