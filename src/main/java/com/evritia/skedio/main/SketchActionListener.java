package com.evritia.skedio.main;

import com.evritia.skedio.sketch.IntPair;

/**
 * SketchActionListener - an interface for delivering sketch action events between objects
 */
public interface SketchActionListener {
    /**
     * Both selection and sharing events receive an IntPair argument.
     */
    void onSketchSelected(IntPair p);
    void onSketchShared(IntPair p);
}
