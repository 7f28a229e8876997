/*
 * Groups sketch items as children held in a VertexSet keyed by each child's order, together with a
 * rotation value, and hands visitor calls to a ShapeListener. The copy constructor deep-copies the
 * children through copy() and attaches each copy to the new group, and selection is pushed down to
 * every child.
 */
package com.evritia.skedio.sketch;

import java.util.Iterator;
import java.util.NavigableSet;

public class Group2 extends AbstractEntity {
    
    protected VertexSet children;
    
    protected float rotation;
    
    @Override
    public void accept(ShapeListener listener, SketchDocument doc) {
        listener.visitGroup(doc, this);
    }
    
    public void accept(ShapeListener listener, SketchDocument doc, int baseOrder, int upperOrder, int step) {
        listener.shiftGroupOrders(doc, this, baseOrder, upperOrder, step);
    }
    
    public Group2(Group2 templateGroup) {

        super(templateGroup);
        this.rotation = templateGroup.rotation;
        this.children = new VertexSet();
        
        // Each copy is attached to this group through attachTo before it is inserted, so the new
        // subtree points at its new parent.
        for (Iterator<SketchItem> it = templateGroup.children.iterator(); it.hasNext();) {
            SketchItem item = it.next();
            SketchItem newChild = item.copy();
            newChild.attachTo(this);
            children.insert(newChild);
        }
    }
    
    public void addChild(SketchItem child) {
        // The child keeps its own order; if another child already holds that order, the existing
        // one stays and this child is not stored.
        children.insert(child);
    }
    
    public void replaceChild(SketchItem oldChild, SketchItem newChild) {
        children.replace(oldChild, newChild);
    }
    
    public void appendChild(SketchItem child) {
        // The size check is needed because lastVertex throws on an empty set. Example: a last
        // child at order 7 gives the new child order 8, and an empty group gives 0.
        child.setOrder(children.size() > 0 ? children.lastVertex().getOrder() + 1 : 0);
        children.insert(child);
    }
    
    public Group2 duplicate() {
        return new Group2(this);
    }
    
    @Override
    public SketchItem copy() {
        return duplicate();
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The selection mark is pushed to every child, and nested groups pass it further down.
        for (Iterator<SketchItem> it = children.iterator(); it.hasNext();) {
            SketchItem child = it.next();
            child.setSelected(selected);
        }
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Group2 getRootGroup() {
        // Climbs the owner chain until an owner is missing or is a Layer, and returns the group
        // just below that point.
        return owner == null || owner instanceof Layer ? 
                this : owner.getRootGroup();
    }
    
    @Override
    public boolean isPickable() { return false; }
    
    public boolean isClosed() { return false; }

    public Group2(int idIn) {
        super(idIn);
        this.children = new VertexSet();
    }
    
    public void removeChild(SketchItem child) {
        // Removal matches by order, so whichever child holds the same order as the argument is
        // removed.
        children.remove(child);
    }
    
    public NavigableSet<SketchItem> getChildren() { return children; }
    
    public float getRotation() { return rotation; }

    @Override
    public String toString() {
        return describe("Group");
    }
   
}
