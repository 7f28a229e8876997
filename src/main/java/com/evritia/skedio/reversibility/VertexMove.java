/*
 * Moves one vertex between two positions. The constructor records the vertex's position at that
 * time; apply() and revert() each move the vertex to the stored point and then store where it was,
 * so every call swaps the current and stored positions.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.Vertex;

public class VertexMove extends Action {

    private Shape  shape;
    private Vertex v;
    private Point2D lastPoint;

    public VertexMove(SketchDocument sketch, Shape e, Vertex v) {
        super(sketch, true);
        shape = e;
        this.v = v;
        lastPoint = new Point2D(v.getPosition());
    }

    @Override
    public void apply() {
    	Point2D before = lastPoint;
		// Taken before moveVertex, so the next call can return the vertex to this spot.
		lastPoint = new Point2D(v.getPosition());
    	shape.moveVertex(v, before.x, before.y);
    	
    }

    @Override
    public void revert() {
    	Point2D before = lastPoint;
    	lastPoint = new Point2D(v.getPosition());
    	shape.moveVertex(v, before.x, before.y);
    }

}
