/*
 * Records one reversible sketch change: subclasses supply apply and revert, and execute and undo
 * run them under the sketch's lock inside a storage transaction. Copies of the selection's shapes,
 * rotation and bounds from before and after the change let callers rebuild the selection on undo
 * or redo. Each run saves the view's active layer first, and every run but the first puts back the
 * layer saved by the previous run, so the layer flips along with the change. undo throws until
 * execute or captureSnapshot has set committed.
 */
package com.evritia.skedio.reversibility;

import android.graphics.RectF;

import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.SelectionBox;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;

import java.util.ArrayList;

/**
 * A reversible change to the sketch, used for undo and redo. It keeps the selection before
 * and after the change and the view's layer at the time of each apply or revert.
 */
public abstract class Action {

    protected SketchDocument sketch;
    protected ArrayList<Shape> shapesBefore;
    protected ArrayList<Shape> shapesAfter;
    protected float angleBefore;
    protected float angleAfter;
    protected RectF boundsBefore;
    protected RectF boundsAfter;
    protected Snapshot snapshot;
    protected boolean keepSelection;
    /**
     * False until the first execute or captureSnapshot; execute reads it to tell a first run from
     * a redo, and undo refuses to run while it is false.
     */
    protected boolean committed;

    public Action(SketchDocument sketch, boolean keepSelection) {
        this.sketch = sketch;
        this.keepSelection = keepSelection;
        this.committed = false;
    }

    private void beginUpdate() {
        sketch.getStorage().beginTransaction();
    }

    private void endUpdate() {
        sketch.getStorage().endTransaction();
    }

    protected abstract void apply();

    /**
     * For changes that leave the selection alone: the after fields point to the same list and
     * RectF objects as the before fields, not to copies.
     */
    public void setInitialState(SelectionBox selectionBox) {
        setBeforeState(selectionBox);
        shapesAfter = shapesBefore;
        angleAfter = angleBefore;
        boundsAfter = boundsBefore;
    }

    protected abstract void revert();

    public void setBeforeState(SelectionBox selectionBox) {
        if (selectionBox != null) {
            // The list and bounds are copied, so later edits to the live selection box do not
            // change the recorded state; a null box leaves the fields null and getBeforeState then
            // returns null.
            shapesBefore = new ArrayList<>(selectionBox.getShapes());
            angleBefore = selectionBox.getRotation();
            boundsBefore = new RectF(selectionBox.getBounds());
        } else {
            shapesBefore = null;
            angleBefore = 0;
            boundsBefore = null;
        }
    }

    public void execute() {
        Snapshot newSnapshot = new Snapshot();
        synchronized (sketch) {
            beginUpdate();
            apply();
            endUpdate();
        }
        // On a redo, this puts back the layer that was current just before the preceding undo.
        if (committed) {
            snapshot.restore();
        }
        snapshot = newSnapshot;
        committed = true;
    }

    public void setAfterState(SelectionBox selectionBox) {
        if (selectionBox != null) {
            shapesAfter = new ArrayList<>(selectionBox.getShapes());
            angleAfter = selectionBox.getRotation();
            boundsAfter = new RectF(selectionBox.getBounds());
        } else {
            shapesAfter = null;
            angleAfter = 0;
            boundsAfter = null;
        }
    }

    public void undo() {
        if (!committed) {
            throw new IllegalStateException("Revert before commit");
        }
        Snapshot newSnapshot = new Snapshot();
        synchronized (sketch) {
            beginUpdate();
            revert();
            endUpdate();
        }
        snapshot.restore();
        snapshot = newSnapshot;
    }

    public void captureSnapshot() {
        snapshot = new Snapshot();
        committed = true;
    }

    public SelectionBox getBeforeState() {
        return shapesBefore != null ?
                new SelectionBox(shapesBefore, boundsBefore, angleBefore) :
                null;
    }

    private class Snapshot {

        public Layer savedLayer;

        public Snapshot() {
            savedLayer = sketch.getViewState().activeLayer;
        }

        public void restore() {
            sketch.getViewState().activeLayer = savedLayer;
        }
    }

    public SelectionBox getAfterState() {
        return shapesAfter != null ?
                new SelectionBox(shapesAfter, boundsAfter, angleAfter) :
                null;
    }

    public boolean isKeepSelection() {
        return keepSelection;
    }

    public boolean isCommitted() {
        return committed;
    }
}
