/*
 * Visitor interface over a sketch document, with one callback each for a group, layer or shape,
 * plus two hooks that take an order range and a step.
 */
package com.evritia.skedio.sketch;

public interface ShapeListener {
    public void visitGroup(SketchDocument doc, Group2 group);
    public void visitLayer(SketchDocument doc, Layer layer);
    public void visitShape(SketchDocument doc, Shape shape);
    public void shiftGroupOrders(SketchDocument doc, Group2 group, int baseOrder,
                           int upperOrder, int step);
    public void shiftLayerOrders(SketchDocument doc, Group root, int baseOrder,
                           int upperOrder, int step);
}
