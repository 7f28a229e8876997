package com.evritia.schedios;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.Layer;

/**
 * A visitor interface to visit tree objects with. Inherits the basic Visitor.
 *
 *
 */
public interface SvgVisitor extends Renderer {

    /**
     * Open a group. Shapes are rendered in an open group.
     * @param group group
     */
    public void openGroup(Group2 group);

    /**
     * Open a layer. Shapes are rendered in an open layer.
     * @param layer layer
     */
    public void openLayer(Layer layer);

    /**
     * Close a group. Shapes are rendered in an open group.
     * @param group group
     */
    public void closeGroup(Group2 group);

    /**
     * Close a layer. Shapes are rendered in an open layer.
     * @param layer layer
     */
    public void closeLayer(Layer layer);
}
