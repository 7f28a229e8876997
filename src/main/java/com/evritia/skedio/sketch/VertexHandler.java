package com.evritia.skedio.sketch;

import com.evritia.skedio.util.Vertex;

/**
 * Index-based insertion and removal of an item's vertices.
 */
public interface VertexHandler {

    public int findInsertPosition(Vertex point, float x, float y, float tolerance);

    public void insertVertex(int index, Vertex vertex);

    public int removeVertex(Vertex vertex);

}
