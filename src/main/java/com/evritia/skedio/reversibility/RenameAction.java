/*
 * Sets the text of the first shape in the before selection, which must be a TextElement, and saves
 * the old text on each apply so revert can put it back; the before state must be set first.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.TextElement;

/**
 * Changes the text of the first selected element.
 */
public class RenameAction extends Action {

    private String oldName;
    private String newName;

    public RenameAction(SketchDocument sketch, String newName) {
        super(sketch, true);
        this.newName = newName;
    }

    @Override
    public void apply() {
        TextElement element = (TextElement) shapesBefore.get(0);
        oldName = element.getText();
        element.setText(newName);
    }

    @Override
    public void revert() {
        TextElement element = (TextElement) shapesBefore.get(0);
        element.setText(oldName);
    }
}
