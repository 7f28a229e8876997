/*
 * Applies newStroke to each non-text shape of the before-selection, saving its previous
 * StrokeStyle, and reapplies the saved styles on revert. TextElement shapes are skipped in both
 * passes and leave a null slot, which keeps savedStrokes aligned with shapesBefore by index.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.StrokeStyle;
import com.evritia.skedio.sketch.TextElement;

public class StrokeChange extends Action {

    private StrokeStyle newStroke;
    private StrokeStyle[] savedStrokes;

    public StrokeChange(SketchDocument s, StrokeStyle f) {
        super(s, true);
        newStroke = f;
    }

    @Override
    public void apply() {
        // Allocated anew on each apply(), so a redo saves whatever strokes are current at that
        // time.
        savedStrokes = new StrokeStyle[shapesBefore.size()];
        int i = 0;
        for (Shape shape : shapesBefore) {
            if ( !(shape instanceof TextElement)) {
                savedStrokes[i] = shape.getStyle();
                shape.applyStyle(newStroke);
            }
            ++i;
        }
    }

    @Override
    public void revert() {
        for (int i = shapesBefore.size() - 1; i >= 0; i--) {
            Shape shape = shapesBefore.get(i);
            if ( !(shape instanceof TextElement)) {
            	shape.applyStyle(savedStrokes[i]);
            }
        }
    }

}
