package com.evritia.skedio.sketch;

/**
 * Interface for elements that can be transformed with a matrix always represented by a float
 * array.
 */
public interface Transformable {
    /**
     * The array must follow the layout returned by getMatrix; Ellipse uses eight floats.
     */
    public void setMatrix(float stored[]);
    float[] getMatrix();
}
