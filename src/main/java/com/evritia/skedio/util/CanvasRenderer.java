package com.evritia.skedio.util;

import android.graphics.Canvas;

/**
 * Interface used to specify that an instance of a class can be rendered using Canvas.
 */
public interface CanvasRenderer {
    void drawFrame(Canvas canvas);
}
