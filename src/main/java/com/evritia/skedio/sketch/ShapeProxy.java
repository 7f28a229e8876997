package com.evritia.skedio.sketch;

//==================================================================
/**
 * A pickable stand-in that refers to a sketch and its parent item.
 * It draws nothing and cannot be copied.
 *
 */

public class ShapeProxy extends SketchItem {

    private SketchItem parent;
    private Group2 sketch;

    //--------------------------------------------------------------
    /**
     * Creates a new instance.
     *
     */

    public ShapeProxy( Group2 sk, SketchItem pt ) {
        // Order and owner are copied once here, so later changes to the sketch do not reach the
        // proxy.
        super( 0 );
        parent = pt;
        sketch = sk;
        setOrder( sketch.getOrder() );
        setOwner( sketch.getOwner() );
    }

    //--------------------------------------------------------------

    @Override
    public SketchItem copy() {
        // Callers of copy must handle null, since a proxy is never duplicated.
        return null;
    }

    //--------------------------------------------------------------
    /**
     * Accepts the specified visitor; a proxy does nothing.
     *
     * @param      visitor    the visitor
     * @param      doc        the document
     */

    @Override
    public void accept( ShapeListener visitor, SketchDocument doc ) {}

    public SketchItem getParent() {
        return parent;
    }

    public Group2 getSketch() {
        return sketch;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

} // class ShapeProxy
