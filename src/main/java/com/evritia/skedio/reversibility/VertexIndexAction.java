package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.VertexHandler;
import com.evritia.skedio.util.Vertex;

public class VertexIndexAction extends Action {

    private VertexHandler list;
    private Vertex vertex;
    int index;

    public VertexIndexAction(SketchDocument sketch, VertexHandler list, Vertex vertex,
                             int index) {
        super(sketch, true);
        this.list = list;
        this.vertex = vertex;
        this.index = index;
    }

    @Override
    public void apply() {
        // -1 means no index, and apply then changes nothing.
        if (index != -1) {
            list.insertVertex(index, vertex);
        }
    }

    @Override
    public void revert() {
        // Removes the vertex and records where it was. The next apply puts it back at that index.
        index = list.removeVertex(vertex);
    }
}
