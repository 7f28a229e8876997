/*
 * Makes shape edits undoable by swapping saved geometry: captureStates records each selected
 * shape's state before the edit, and both apply and revert exchange that saved state with the
 * shape's current one. Transformable shapes are saved as rotation plus matrix, all others as
 * rotation plus a copied vertex list. setBeforeState and captureStates must be called first, and
 * shapesBefore must keep its order so the indices into states line up.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.Transformable;
import com.evritia.skedio.util.Vertex;

import java.util.Iterator;
import java.util.LinkedList;

public class ShapeStateAction extends Action {

    private abstract class ShapeState {
        public float rotation;

        private ShapeState(Shape shape) {
            rotation = shape.getRotation();
        }

        public abstract void restore(Shape shape);
    }

    private class CurveState extends ShapeState {
        public float[] matrix;

        private CurveState(Shape shape) {
            super(shape);
            matrix = ((Transformable) shape).getMatrix();
        }

        @Override
        public void restore(Shape shape) {
            shape.setRotation(rotation);
            ((Transformable) shape).setMatrix(matrix);
        }
    }

    private class VertexListState extends ShapeState {
        public LinkedList<Vertex> vertices;

        private VertexListState(Shape shape) {
            super(shape);
            vertices = new LinkedList<>();
            for (Vertex vertex : shape.getVertices()) {
                vertices.add(new Vertex(vertex));
            }
        }

        @Override
        public void restore(Shape shape) {
            Iterator<Vertex> states = vertices.iterator();
            // Vertices are copied by position; if the shape now has more vertices than were saved,
            // the extras keep their current values, and extra saved entries are ignored.
            for (Vertex vertex : shape.getVertices()) {
                if (states.hasNext()) {
                    vertex.copyFrom(states.next());
                }
            }
            shape.setRotation(rotation);
            shape.rebuild();
        }
    }

    private ShapeState[] states;

    public ShapeStateAction(SketchDocument sketch) {
        super(sketch, true);
    }

    @Override
    public void apply() {
        swapStates();
    }

    @Override
    public void revert() {
        swapStates();
    }

    public void captureStates() {
        states = new ShapeState[shapesBefore.size()];
        int i = 0;
        for (Shape shape : shapesBefore) {
            states[i++] = shape instanceof Transformable ?
                    new CurveState(shape) :
                    new VertexListState(shape);
        }
    }

    // Saves each shape's current state and restores the previously saved one.
    private void swapStates() {
        int i = 0;
        for (Shape shape : shapesBefore) {
            // The current state is captured before restore, so the next swap returns the shape to
            // what it is just now.
            ShapeState current = states[i];
            states[i] = shape instanceof Transformable ?
                    new CurveState(shape) :
                    new VertexListState(shape);
            current.restore(shape);
            i += 1;
        }
    }
}
