/*
 * A straight line built by dragging: setPosition adds the start vertex and moveEnd supplies the
 * end, then the inherited polyline code rebuilds the path.
 */
package com.evritia.skedio.sketch;

import com.evritia.skedio.util.Vertex;

public class Line extends PolyLine {

    public Line(int id) {
        super(id);
    }

    public Line(Line original) {
        super(original);
    }


    @Override
    public SketchItem copy() {
        return cloneLine();
    }

    @Override
    public void setPosition(float x, float y) {
        clearDirty();
        vertices.add(new Vertex(x, y));
    }

    @Override
    public void moveEnd(float x, float y) {
        // The first moveEnd adds the end vertex and later calls move it, so repeated drag events
        // keep the line at two vertices.
        if ( vertices.size() == 1 ) {
            vertices.add(new Vertex(x, y));
        }
        else vertices.get(1).setPosition(x, y);
        rebuildPath();
    }

    public Line cloneLine() {
        return new Line(this);
    }


    @Override
    public PolyLine clonePolyLine() {
        return cloneLine();
    }

    @Override
    public String toString() {
        return describe("Line");
    }
}
