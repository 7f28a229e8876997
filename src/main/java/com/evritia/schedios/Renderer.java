package com.evritia.schedios;

import com.evritia.skedio.sketch.Shape;

/**
 * Special visitor interface for handling low level graphical drawing.
 *
 *
 */
public interface Renderer {
    /**
     * Implementations here use major to choose between the major and the minor line
     * color.
     */
    public void drawLine(float sx, float sy, float ex, float ey, boolean major);

    /**
     * Draw a shape.
     * @param shape the shape object to render.
     */
    public void draw(Shape shape);
}
