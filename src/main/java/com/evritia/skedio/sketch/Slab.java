/*
 * A rectangle described by an untransformed local rectangle plus a transform matrix, with six
 * vertices kept in mapped coordinates. Subclasses measure localBounds and prepare vertices.
 * setVertices turns dragged corners into a new matrix, while setMatrix and transform change the
 * matrix directly. Both paths then remap the vertices and rebuild the outline path and its bounds.
 * scale records the larger axis stretch of the matrix.
 */
package com.evritia.skedio.sketch;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.Vertex;

import java.util.ArrayList;
import java.util.List;

public abstract class Slab extends Shape implements Transformable {
  protected Matrix transform;
  protected float scale;
  /**
   * Untransformed rectangle set by measureBounds; the vertices and the path are both derived from
   * it.
   */
  protected RectF localBounds;

  public Slab(int id) {
    super(id);
    transform = new Matrix();
    scale = 1f;
    closed = true;

    // Slots: 0 origin, 1 to 4 the corners clockwise from top-left, 5 center, matching
    // updateVertices.
    for (int i = 0; i < 6; i++) {
      vertices.add(new Vertex());
    }

    localBounds = new RectF();
    // Called from the constructor, so a subclass's own field initialisers have not yet run when
    // initVertices executes.
    initVertices();
  }

  /**
   * Matrix and rectangle are copied into new objects, so later changes to either slab leave the
   * other alone.
   */
  public Slab(Slab src) {
    super(src);
    transform = new Matrix(src.transform);
    scale = src.scale;
    localBounds = new RectF(src.localBounds);
  }

  /**
   * Rebuilds the transform so localBounds maps onto the dragged corners. Example: with localBounds
   * at 0,0,10,10, corners dragged to (0,0) and (20,10), and rotation 0, the center moves by (5,0),
   * sx is 2 and sy is 1. localBounds needs nonzero width and height, or sx or sy becomes infinite
   * or NaN.
   */
  private void updateTransform(List<Vertex> vertices) {
    // 1 left top
    // 3 right bottom
    Point2D lt = vertices.get(1).getPosition();
    Point2D br = vertices.get(3).getPosition();

    RectF boundsOld = new RectF(localBounds);
    Point2D centerOld = new Point2D(boundsOld.centerX(), boundsOld.centerY());
    // The translation is the move from the old center to the midpoint of the dragged corners.
    float deltax = (br.x + lt.x) / 2f - centerOld.x;
    float deltay = (br.y + lt.y) / 2f - centerOld.y;

    centerOld.x += deltax;
    centerOld.y += deltay;

    boundsOld.offset(deltax, deltay);

    // Undoing the rotation about the new center brings the corners back to axis alignment, so
    // their span over the local size gives the scale.
    Matrix unrotate = new Matrix();
    unrotate.setRotate(-rotation, centerOld.x, centerOld.y);

    float[] pts = new float[4];

    pts[0] = lt.x;
    pts[1] = lt.y;
    pts[2] = br.x;
    pts[3] = br.y;
    unrotate.mapPoints(pts);

    float sx = (pts[2] - pts[0]) / boundsOld.width();
    float sy = (pts[3] - pts[1]) / boundsOld.height();

    // Pre-concatenation means points are translated first, then scaled about the new center, then
    // rotated about it.
    transform.reset();
    transform.preRotate(rotation, centerOld.x, centerOld.y);
    transform.preScale(sx, sy, centerOld.x, centerOld.y);
    transform.preTranslate(deltax, deltay);

    updateScale();
  }

  /**
   * Maps the unit x and y vectors through the matrix, which ignores translation, and keeps the
   * longer. Example: a 2-by-1 stretch gives 2.
   */
  private void updateScale() {
    float vector[] = { 1, 0, 0, 1 };
    transform.mapVectors(vector);
    scale = Math.max((float) Math.hypot(vector[0], vector[1]), (float) Math.hypot(vector[2], vector[3]));
  }

  /**
   * Writes the local positions, maps all twelve coordinates through the transform in one call,
   * then writes them back; vertex 0 ends at the translation.
   */
  protected void updateVertices() {
    vertices.get(0).getPosition().set(0f, 0f);
    vertices.get(1).getPosition().set(localBounds.left, localBounds.top);
    vertices.get(2).getPosition().set(localBounds.right, localBounds.top);
    vertices.get(3).getPosition().set(localBounds.right, localBounds.bottom);
    vertices.get(4).getPosition().set(localBounds.left, localBounds.bottom);
    vertices.get(5).getPosition().set(localBounds.centerX(), localBounds.centerY());

    int j = 0;
    float pts[] = new float[2*vertices.size()];
    for (Vertex vertex : vertices) {
      pts[j++] = vertex.getPosition().x;
      pts[j++] = vertex.getPosition().y;
    }

    transform.mapPoints(pts);

    j = 0;
    for (Vertex vertex : vertices) {
      vertex.getPosition().x = pts[j++];
      vertex.getPosition().y = pts[j++];
    }
  }

  protected abstract void measureBounds();
  protected abstract void initVertices();

  public Matrix getTransform() {
    return transform;
  }

  public float getScale() {
    return scale;
  }

  /**
   * Replaces the whole matrix with a pure translation, so any rotation or scale is lost; the
   * vertices and path are not remapped here.
   */
  @Override
  public void setPosition(float x, float y) {
    clearDirty();
    transform.setTranslate(x, y);
  }

  @Override
  public void transform(Matrix matrix) {
    // postConcat applies matrix after the existing transform; rebuild then refreshes scale,
    // vertices and path.
    transform.postConcat(matrix);
    rebuild();
  }

  @Override
  public void applyStyle(StrokeStyle style) {

  }

  @Override
  public StrokeStyle getStyle() {
    return new StrokeStyle();
  }

  /**
   * Dragging any vertex moves the whole slab by that vertex's offset.
   */
  @Override
  public void moveVertex(Vertex vertex, float x, float y) {
    translate(x - vertex.getPosition().x, y - vertex.getPosition().y);
  }

  @Override
  public void setVertices(List<Vertex> vertices) {
    // measureBounds runs first so updateTransform starts from current localBounds; only vertices 1
    // and 3 are read.
    measureBounds();
    updateTransform(vertices);
    updateVertices();
    markDirty();
    rebuildPath();
  }

  @Override
  public void setMatrix(float[] values) {
    // Shorter arrays are ignored; the nine values are the 3x3 matrix in row order.
    if (values != null && values.length >= 9) {
      transform.setValues(values);
      updateScale();
      markDirty();
      measureBounds();
      updateVertices();
      rebuildPath();
    }
  }

  @Override
  public boolean hitTest(Point2D coord, float threshold, ArrayList<Shape> cache) {
    return false;
  }

  @Override
  public void moveEnd(float x, float y) {
    transform.setTranslate(x, y);
  }

  @Override
  public float[] getMatrix() {
    float[] m = new float[9];
    transform.getValues(m);
    return m;
  }

  @Override
  public void translate(float dx, float dy) {
    super.translate(dx, dy);
    // Besides the base-class move, the offset is appended to the matrix so later rebuilds keep it.
    transform.postTranslate(dx, dy);
  }

  @Override
  public void refresh() {
    markDirty();
  }

  @Override
  public void flipHorizontal(float x, float y) {
    super.flipHorizontal(x, y);
  }

  @Override
  public void rebuildPath() {
    strokePath.reset();
    strokePath.addRect(localBounds, Path.Direction.CW);
    strokePath.transform(transform);
    // Bounds come from the transformed path, so they cover rotation as well.
    strokePath.computeBounds(bounds, false);
  }

  @Override
  public void flipVertical(float x, float y) {
    super.flipVertical(x, y);
  }

  @Override
  public void rebuild() {
    // Each step reads only the matrix and localBounds, scale first, then vertices, then the path.
    updateScale();
    updateVertices();
    rebuildPath();
  }


  @Override
  public String toString() {
    return describe("Slab");
  }
}
