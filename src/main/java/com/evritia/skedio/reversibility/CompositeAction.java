/*
 * Bundles several actions into one undo step: apply runs them front to back and marks each one
 * committed, and revert runs them back to front so the later changes are undone first.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SketchDocument;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Several actions applied in order and reverted in reverse order.
 */
public class CompositeAction extends Action {

    ArrayDeque<Action> actions;

    public CompositeAction(SketchDocument sketch, Action action) {
        // The keepSelection flag comes from the first action only; prepended actions do not change
        // it.
        super(sketch, action.keepSelection);
        actions = new ArrayDeque<>(8);
        actions.addLast(action);
    }

    @Override
    protected void apply() {
        for (Action action : actions) {
            action.apply();
            action.committed = true;
        }
    }

    public void prependAction(Action action) {
        actions.addFirst(action);
    }

    @Override
    protected void revert() {
        Iterator<Action> iter = actions.descendingIterator();
        while (iter.hasNext()) {
            Action action = iter.next();
            action.revert();
        }
    }
}
