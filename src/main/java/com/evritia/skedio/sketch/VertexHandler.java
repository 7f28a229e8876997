package com.evritia.skedio.sketch;

import com.evritia.skedio.util.Vertex;

/**
 * Index-based lookup and replacement of an item's handle vertices.
 */
public interface VertexHandler {

    public int findHandle(Vertex point, float x, float y, float tolerance);

    public void setVertex(int index, Vertex vertex);

    public int indexOf(Vertex vertex);

}
