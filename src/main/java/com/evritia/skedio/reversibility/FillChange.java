/*
 * Applies newFill to every shape of the before-selection and puts each saved fill back on revert,
 * matching savedFills to shapesBefore by index.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.IntPair;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;

public class FillChange extends Action {

    // Fill applied to the selected shapes.
    private IntPair newFill;
    // Saved elements's current colors.
    private IntPair[] savedFills;

    public FillChange(SketchDocument s, IntPair f) {
        super(s, true);
        newFill = f;
    }

    @Override
    public void apply() {
        // Reallocated on each apply(), so the fills saved are those in place at that call;
        // revert() depends on an earlier apply() having made this array.
        savedFills = new IntPair[shapesBefore.size()];
        int i = 0;
        for (Shape shape : shapesBefore) {
            savedFills[i] = shape.getFill();
            shape.applyColor(newFill);
            ++i;
        }
    }

    @Override
    public void revert() {
        for (int i = shapesBefore.size() - 1; i >= 0; i--) {
        	shapesBefore.get(i).applyColor(savedFills[i]);
        }
    }

}
