/*
 * Base for outline items built from a linked list of vertices, each carrying a back handle, a
 * position and a front handle, and drawn with one Android Paint. Geometry edits such as transform,
 * the flips, rotate and setVertices update the vertices and then call rebuildPath, while translate
 * offsets the cached paths and bounds directly. Style and color come in as StrokeStyle and IntPair
 * values whose null fields leave the current setting alone, and writeStroke, writeFill and
 * writeOpacity emit the matching SVG attribute text. The path and strokePath fields may be the
 * same object, and the methods that offset or copy them keep that sharing intact.
 */
package com.evritia.skedio.sketch;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;

import com.evritia.skedio.symbols.ArrowHead;
import com.evritia.skedio.symbols.DashPattern;
import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.Vertex;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * An outline item that can appear in a sketch.
 */
public abstract class Shape extends SketchItem 
implements VertexContainer {
    
    protected transient DashPattern dashStyle;
    protected transient ArrowHead endMarker;
    protected transient ArrowHead startMarker;
    
    protected transient RectF bounds;
    protected transient Path path;
    /**
     * Starts out as the same object as path; code that offsets or copies the two checks for that
     * sharing so the geometry is moved only once.
     */
    protected transient Path strokePath;
    protected transient Paint paint;
    
    protected LinkedList<Vertex> vertices;
    
    protected transient Path endMarkerPath;
    protected transient Path startMarkerPath;
    protected transient boolean scaled;
    protected boolean reversed;
    protected boolean closed;
    /**
     * When set, applyStyle rebuilds the markers and the path after changing the style; setVertices
     * sets it.
     */
    protected boolean dirty;
    protected float rotation;
    
    private void initPaint() {
        this.path = new Path();
        // Both fields name one Path until strokePath is given an object of its own.
        this.strokePath = path;
        // A width of 0 is Android's hairline stroke, one pixel wide whatever the scale.
        paint.setStrokeWidth(0);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }
    
    protected void writeStroke(Appendable target) {
        
        // Locale.US keeps the decimal separator a dot in numbers such as 1.50, as SVG attribute
        // values need.
        Formatter out = new Formatter(target, Locale.US);
        
        final float lineWidth = paint.getStrokeWidth();
        
        // The alpha byte is masked off so only six hex digits of RGB are written; transparency is
        // written separately by writeOpacity.
        out.format("stroke=\"#%06X\" ", 
                opaqueColor() & 0xffffff);

        out.format("stroke-width=\"%.2f\" ", lineWidth);
        out.format("stroke-linecap=\"round\" ");
        out.format("stroke-linejoin=\"round\" ");
        
        if (dashStyle != null && dashStyle.getIntervals() != null) {
            float [] intervals = dashStyle.getIntervals();
            out.format("stroke-dasharray=\"");
            // Dash intervals are kept relative to the line width, so each is scaled by it.
            // Example: intervals 2 and 1 at width 3 give stroke-dasharray="6.00 3.00 ".
            for (float interval : intervals) {
                out.format("%.2f ", interval * lineWidth);
            }
            out.format("\" ");
        }

        out.close();
    }

    protected void writeFill(Appendable target) {
        
        Formatter out = new Formatter(target, Locale.US);
        
        out.format("fill=\"#%06X\" ", 
                opaqueColor() & 0xffffff);
        
        out.close();
    }
    
    protected void writeOpacity(Appendable target) {
        
        int alpha = alpha();
        // A fully opaque item gets no opacity attribute; otherwise an alpha of 128 yields
        // opacity="0.50".
        if (alpha == 255) return;
        
        Formatter out = new Formatter(target, Locale.US);

        out.format("opacity=\"%.2f\" ", alpha / 255f);
        
        out.close();
    }
    
    /**
     * Forces the alpha byte to 0xff, so the result is the paint's RGB as an opaque color.
     */
    private int opaqueColor() { return paint.getColor() | 0xff000000; }
    private int alpha() { return paint.getAlpha(); }
    
    public void flipHorizontal(float x, float y) {
        Matrix theMatrix = new Matrix();
        theMatrix.setScale(-1, 1, x, y);
        // Mirroring left to right negates the angle, kept as 360 minus it. Example: 30 becomes
        // 330, and -30 becomes 390, which is wrapped to 30.
        rotation = 360f - rotation;
        if (rotation > 360) rotation -= 360f;
        transform(theMatrix);
    }
    
    public void flipVertical(float x, float y) {
        Matrix theMatrix = new Matrix();
        theMatrix.setScale(1, -1, x, y);
        // Mirroring top to bottom turns an angle a into 180 minus a. Example: 30 becomes 150, and
        // -200 becomes 380, which is wrapped to 20.
        rotation = 180f - rotation;
        if (rotation > 360) rotation -= 360f;
        transform(theMatrix);
    }
    
    public void rotate(float degree, float x, float y) {
        Matrix theMatrix = new Matrix();
        theMatrix.setRotate(degree, x, y);
        // The angle accumulates without wrapping, so 350 plus 20 is stored as 370.
        rotation += degree;
        transform(theMatrix);
    }
    
    public abstract void setPosition(float x, float y);
    
    public abstract void moveEnd(float x, float y);
    
    public void setVertices(List<Vertex> vertices) {
        // The list is kept as given, not copied, and must be a LinkedList or the cast throws
        // ClassCastException.
        this.vertices = (LinkedList<Vertex>) vertices;
        dirty = true;
        rebuildPath();
    }
    
    public void transform(Matrix theMatrix) {
        // Six floats per vertex: back handle, position and front handle, each as x then y. Two
        // vertices give 12 floats, all mapped in one call.
        final int length = 3 * 2 * vertices.size();
        
        float [] coords = new float [length];
        int index = 0;
        
        for (Vertex p2d : vertices) {
            coords[index++] = p2d.getBackHandle().x;
            coords[index++] = p2d.getBackHandle().y;
            coords[index++] = p2d.getPosition().x;
            coords[index++] = p2d.getPosition().y;
            coords[index++] = p2d.getFrontHandle().x;
            coords[index++] = p2d.getFrontHandle().y;
        }

        theMatrix.mapPoints(coords);
        
        index = 0;
        // The values are read back in the same order the loop above wrote them, so each lands on
        // the point it came from.
        for (Vertex p2d : vertices) {
            p2d.getBackHandle().x = coords[index++];
            p2d.getBackHandle().y = coords[index++];
            p2d.getPosition().x = coords[index++];
            p2d.getPosition().y = coords[index++];
            p2d.getFrontHandle().x = coords[index++];
            p2d.getFrontHandle().y = coords[index++];
        }
        
        // rebuild calls rebuildPath, so the cached path follows the moved vertices.
        rebuild();
    }

    public abstract void rebuildPath();

    public abstract String toSvgPath(float x, float y);
    
    public abstract void refresh();
    
    public void setReversed(boolean reversed) { this.reversed = reversed; }
    
    /**
     * The base angle is 0 for both ends; index 0 is passed for the end marker and 1 for the start
     * marker.
     */
    public float markerAngle(Vertex vertex, int index) { return 0f; }
    
    public abstract boolean hitTest(Point2D clickPoint, float tolerance,
            ArrayList<Shape> hitList);
    
    @Override
    public boolean isPickable() { return false; }

    /**
     * Constructs a new empty outline item.
     */
    public Shape(int idIn) {
        super(idIn);
        this.vertices = new LinkedList<>();
        this.bounds = new RectF();
        this.paint = new Paint();
        initPaint();
    }
    
    public void rebuild() {
        rebuildPath();
    }
    
    @Override
    public void accept(ShapeListener listener, SketchDocument doc) {
        listener.visitShape(doc, this);
    }
    
    
    /**
     * Computes the bounds of this outline's path transformed by a matrix.
     * @param r receives the bounds
     * @param aMatrix the matrix for determining the bounds
     */
    public void computeBounds(RectF r, Matrix aMatrix) {
        // Works on a copy so the stored path stays untransformed.
        Path smoothPath = new Path(path);
        smoothPath.transform(aMatrix);
        smoothPath.computeBounds(r, false);
    }
    
    public boolean isClosed() { return closed; }
  
    /**
     * Construct an Outline item from another item.
     * @param otherShape the item used to construct
     */
    public Shape(Shape otherShape) {
        
        super(otherShape);
        this.vertices = new LinkedList<>();
        this.bounds = new RectF();
        this.paint = new Paint();
        initPaint();
        
        // The list gets a new Vertex built from each of the other shape's vertices, in the same
        // order, by the loop at the end.
        this.vertices = new LinkedList<>();
        this.path = new Path(otherShape.path);
        // Keeps the source's path and strokePath sharing, so translate later offsets a shared path
        // once rather than twice.
        if (otherShape.strokePath == otherShape.path) {
            this.strokePath = this.path;
        } else {
            this.strokePath = new Path(otherShape.strokePath);
        }
        this.bounds = new RectF(otherShape.bounds);
        this.paint = new Paint(otherShape.paint);
        // The dash pattern and arrow heads are shared by reference; the marker paths, which hold
        // placed geometry, get Path objects of their own.
        this.dashStyle = otherShape.dashStyle;
        this.endMarker = otherShape.endMarker;
        this.startMarker = otherShape.startMarker;
        this.endMarkerPath = otherShape.endMarkerPath != null ? 
                new Path(otherShape.endMarkerPath) : null;
        this.startMarkerPath = otherShape.startMarkerPath != null ?
                new Path(otherShape.startMarkerPath) : null;
        this.reversed = otherShape.reversed;
        this.closed = otherShape.closed;
        this.dirty = otherShape.dirty;
        this.selected = otherShape.selected;
        this.rotation = otherShape.rotation;
        this.scaled = otherShape.scaled;
        // The copy reports the same owner, although nothing here adds it to that owner's children.
        this.owner = otherShape.owner;

        for (Vertex p2d : otherShape.vertices) {
            vertices.add(new Vertex(p2d));
        }
    }

    /**
     * Translates this item by the given x,y values.  All points are translated
     * by the supplied values.
     * @param x the x translation
     * @param y the y translation
     */
    public void translate(float x, float y) {
        for (Vertex p2d : vertices) {
            p2d.translate(x, y);
        }
        path.offset(x, y);
        // Skipped when both fields name one Path, which would otherwise be moved twice.
        if (path != strokePath) strokePath.offset(x, y);
        bounds.offset(x, y);
        
        if (startMarkerPath != null) startMarkerPath.offset(x, y);
        if (endMarkerPath != null) endMarkerPath.offset(x, y);
    }
    
    public void setClosed(boolean closed) { this.closed = closed; }
 
    
    /**
     * Applies style to a shape.
     * @param paintStyle apply paint style to a shape.
     */
    public void applyStyle(StrokeStyle paintStyle) {
        
        // Each null field of the style leaves the matching current setting unchanged.
        Float strokeWidth = paintStyle.getStrokeWidth();
        
        if (strokeWidth != null) {
            paint.setStrokeWidth(strokeWidth);
        }
    
        final Paint.Cap cap = paintStyle.getCap();
        if (cap != null) {
            paint.setStrokeCap(cap);
        }
        
        final Paint.Join join = paintStyle.getJoin();
        if (join != null) {
            paint.setStrokeJoin(join);
        }
        
        DashPattern pattern = paintStyle.getOutlineSymbol();
        if (pattern != null) dashStyle = pattern;
        
        ArrowHead sym = paintStyle.getStartSymbol();
        // The style's start symbol is stored as endMarker and its end symbol as startMarker;
        // getStyle maps them back the same way, so a round trip keeps each symbol in its slot.
        if (sym != null) this.endMarker = sym;
        
        sym = paintStyle.getEndSymbol();
        if (sym != null) this.startMarker = sym;
        
        final Boolean scaled = paintStyle.getScaled();
        if (scaled != null) {
            this.scaled = scaled;
        }
           
        // The dash effect depends on both the pattern and the width, so it is rebuilt when either
        // one changes. Example: intervals 4 and 2 at width 1.5 become 6 and 3.
        if (strokeWidth != null || pattern != null) {
            if (dashStyle == null || dashStyle.getIntervals() == null) 
                paint.setPathEffect(null);
            else {
                // The array is cloned so the scaling works on a copy, not on the array
                // getIntervals returned.
                float [] intervals = dashStyle.getIntervals().clone();
                float lineWidth = paint.getStrokeWidth();
                for (int i = 0; i < intervals.length; ++i)
                    intervals[i] *= lineWidth;
                PathEffect effect = new DashPathEffect(intervals, 0);
                paint.setPathEffect(effect);
            }
 
        }
        
        // Markers are built first, from the width, caps and symbols set above; both are rebuilt
        // only when the shape is marked dirty.
        if (dirty) {
            buildMarkers();
            rebuildPath();
        }
        
    }

    public void applyColor(IntPair colors) {
        
        // Alpha is set first, and the color below keeps the paint's current alpha byte, so a new
        // alpha survives the color change. Example: paint 0x80FF0000 given color 0x1200FF00
        // becomes 0x8000FF00.
        final Integer alpha = colors.getSecond();
        if (alpha != null) {
            paint.setAlpha(alpha);
        }
        
        final Integer fillColor = colors.getFirst();
        if (fillColor != null) {
            int alphaByte = paint.getColor() & 0xff000000;
            int newColor = alphaByte | (fillColor & 0xffffff);
            paint.setColor(newColor);
        }
        
    }
    
    public IntPair getFill() {
        // Returns the opaque RGB and the alpha separately, the same split applyColor reads.
        IntPair colors = new IntPair();
        colors.setFirst(opaqueColor());
        colors.setSecond(alpha());
        return colors;
    }
    
    public void clearDirty() { dirty = false; }
    
    public void markDirty() { dirty = true; }
    
    protected void placeEndMarker(Matrix theMatrix) {
        // place it at the back of the outline
        Vertex aVertex = vertices.getLast();
        Point2D p = aVertex.getPosition();
        // The marker shape is scaled by the stroke width, turned by markerAngle and then moved
        // onto the last vertex; the post calls apply in that order.
        theMatrix.setScale(paint.getStrokeWidth(), paint.getStrokeWidth());
        theMatrix.postRotate(markerAngle(aVertex, 0));
        theMatrix.postTranslate(p.x, p.y);
    }
    
    protected void placeStartMarker(Matrix theMatrix) {
        // place it at the front of the outline
        Vertex aVertex = vertices.getFirst();
        Point2D p = aVertex.getPosition();
        // setScale resets the matrix, so a placement left in it by the end marker does not carry
        // over.
        theMatrix.setScale(paint.getStrokeWidth(), paint.getStrokeWidth());
        theMatrix.postRotate(markerAngle(aVertex, 1));
        theMatrix.postTranslate(p.x, p.y);
    }

    public Path getPath() {return strokePath; }
    
    public Paint getPaint() { return paint; }
    
    public StrokeStyle getStyle() {
        StrokeStyle result = new StrokeStyle();
        result.setStrokeWidth(paint.getStrokeWidth());
        result.setCap(paint.getStrokeCap());
        result.setJoin(paint.getStrokeJoin());
        result.setOutlineSymbol(dashStyle);
        result.setStartSymbol(endMarker);
        result.setEndSymbol(startMarker);
        result.setScaled(scaled);
        return result;
    }
    
    public boolean isReversed() { return reversed; }
    
    public Path getEndMarkerPath() { return endMarkerPath; }
    
    public Path getStartMarkerPath() { return startMarkerPath; }
    
    protected void buildMarkers() {
        
        // Closed outlines and those with fewer than two vertices get no markers, and their
        // existing marker paths are left as they were.
        if (closed || vertices.size() < 2) return;
        
        PathEffect markerPathEffect = paint.getPathEffect();
        // The dash effect is removed for now so getFillPath traces a solid outline of each marker;
        // it is put back at the end.
        paint.setPathEffect(null);
        Matrix theTransform = new Matrix();
        if (endMarker == null || endMarker.getPath() == null) {
            endMarkerPath = null;
        } else {
            // An existing Path is reused through set rather than replaced.
            if (endMarkerPath != null)
                endMarkerPath.set(endMarker.getPath());
            else
                endMarkerPath = new Path(endMarker.getPath());
            placeEndMarker(theTransform);
            endMarkerPath.transform(theTransform);
            // Unless the marker is drawn filled, its stroked outline is turned into a fill area
            // and written back into the same path.
            if (endMarker.getPaintStyle() != Paint.Style.FILL) {
                paint.getFillPath(endMarkerPath, endMarkerPath);
            }
        }
        if (startMarker == null || startMarker.getPath() == null )
            startMarkerPath = null;
        else {
            if (startMarkerPath != null)
                startMarkerPath.set(startMarker.getPath());
            else
                startMarkerPath = new Path(startMarker.getPath());
            // The same Matrix is reused; placeStartMarker starts with setScale, which clears the
            // end marker's placement.
            placeStartMarker(theTransform);
            startMarkerPath.transform(theTransform);
            if (startMarker.getPaintStyle() != Paint.Style.FILL) {
                paint.getFillPath(startMarkerPath, startMarkerPath);
            }
        }
        paint.setPathEffect(markerPathEffect);
    }
    
    @Override
    public String toString() {
        return String.format(Locale.US, "Shape %d", id);
    }

    @Override
    public List<Vertex> getVertices() { return vertices; }

    public RectF getBounds() { return bounds; }

    public float getRotation() { return rotation; }
    
    public void setRotation(float rotation) { this.rotation = rotation; }
    
    @Override
    public Group2 getOwner() { return owner; }

}
