/*
 * Records a freehand loop. setPosition starts it, each moveEnd appends a point and a straight
 * segment, and refresh closes the path and takes its bounds. It ignores vertex moves and never
 * reports a hit.
 */
package com.evritia.skedio.sketch;

import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.Vertex;

import java.util.ArrayList;

public class Lasso extends Shape  {


    final float tolerance = 0.05f;
    public Lasso(int id) {
        super(id);
    }

    @Override
    public SketchItem copy() {
        return cloneLasso();
    }

    @Override
    public void setPosition(float x, float y) {
        clearDirty();
        vertices.add(new Vertex(x, y));
        strokePath.moveTo(x, y);
    }

    @Override
    public void moveVertex(Vertex point, float x, float y) {
        return;
    }

    @Override
    public boolean hitTest(Point2D point, float tolerance, ArrayList<Shape> curves) {
        return false;
    }

    @Override
    public void moveEnd(float x, float y) {
        vertices.add(new Vertex(x, y));
        strokePath.lineTo(x, y);
    }


    public Lasso cloneLasso() {
        return null;
    }

    @Override
    public String toSvgPath(float dx, float dy) {
        return null;
    }

    @Override
    public void refresh() {
        // Closing joins the last point back to the first before the bounds are measured.
        markDirty();
        if ( strokePath != null ) {
            strokePath.close();
        }
        rebuildPath();
    }


    @Override
    public void rebuildPath() {
        // Only the bounds are recomputed here; the path itself is built step by step by
        // setPosition and moveEnd.
        strokePath.computeBounds(bounds, true);
    }

    @Override
    public String toString() {
        return describe("Lasso");
    }
}
