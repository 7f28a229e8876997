/*
 * Exposes an item's vertex list and moves a single vertex to a new position.
 */
package com.evritia.skedio.sketch;

import com.evritia.skedio.util.Vertex;

import java.util.List;

public interface VertexContainer {

    public void moveVertex(Vertex vertex, float x, float y);

    public List<Vertex> getVertices();
}
