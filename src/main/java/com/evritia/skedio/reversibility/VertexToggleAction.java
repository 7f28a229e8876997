/*
 * Flips whether one vertex of a curve is sharp. apply and revert make the same call, so the action
 * depends on toggleSharp being its own inverse and on nothing else toggling that vertex in
 * between.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.PolyCurve;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.util.Vertex;

public class VertexToggleAction extends Action {

    private PolyCurve polygon;
    private Vertex vertex;

    public VertexToggleAction(SketchDocument sketch, PolyCurve polygon,
                              Vertex vertex) {
        super(sketch, true);
        this.polygon = polygon;
        this.vertex = vertex;
    }

    @Override
    public void apply() {
        polygon.toggleSharp(vertex);
    }

    @Override
    public void revert() {
        // toggling again restores the previous state
        polygon.toggleSharp(vertex);
    }
}
