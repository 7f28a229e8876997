package com.evritia.schedios;

import com.evritia.skedio.sketch.Shape;

/**
 * Special visitor interface for handling low level graphical drawing.
 *
 *
 */
public interface Renderer {
    /**
     * Implementations here use orthographic to choose between the main and the selected line
     * color.
     */
    public void drawLine(float sx, float sy, float ex, float ey, boolean orthographic);

    /**
     * Draw a shape.
     * @param shape the shape object to render.
     */
    public void draw(Shape shape);
}
