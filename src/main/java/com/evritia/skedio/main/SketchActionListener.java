package com.evritia.skedio.main;

import com.evritia.skedio.sketch.IntPair;

/**
 * SketchActionListener - an interface for delivering the color picker's choice to its host
 */
public interface SketchActionListener {
    /**
     * Both receive the picked color and opacity as an IntPair.
     */
    void onColorSelected(IntPair p);
    void onColorPickerPending(IntPair p);
}
