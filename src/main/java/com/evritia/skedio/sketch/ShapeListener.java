package com.evritia.skedio.sketch;

/**
 * Visitor callbacks for sketch items; ShapeProxy.accept calls none of them.
 */
public interface ShapeListener {
    public void visitSketch(SketchDocument doc, Group2 sketch);
    public void visitGuide(SketchDocument doc, Layer layer);
    public void visitResult(SketchDocument doc, Shape shape);
    public void drawSketch(SketchDocument doc, Group2 sketch, int indent,
                           int x, int y);
    public void drawStyled(SketchDocument doc, Group sketch, int indent,
                           int x, int y);
}
