/*
 * Paints editing overlays over a sketch through the view matrix passed to draw: a see-through
 * marker under the selected vertex, guide handles, the selection box with its handles, and a
 * dashed preview of the current shape. The setters only store references; draw copies them into
 * locals while holding the sketch's monitor and draws from those copies. buildPathPoints packs
 * visible vertices into flat screen-space arrays, and drawHandles draws them as circles or, for
 * sharp vertices, as diamonds whose shape setHandleSize builds.
 */
package com.evritia.skedio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import com.evritia.skedio.sketch.SelectionBox;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.util.Vertex;

import java.util.List;

public class SketchPainter {
    /**
     * diamondPath is the handle shape centred on the origin; handlePath receives a translated copy
     * for each sharp vertex.
     */
    private Path handlePath, diamondPath;
    /**
     * Scratch matrix that drawHandles uses to place diamonds, separate from the view matrix given
     * to draw.
     */
    private Matrix matrix;
    private Context context;
    private SketchDocument sketch;

    private Paint boxPaint;
    private Paint handlePaint;
    private Paint markerPaint;
    private Paint shapePaint;

    private Shape shape, guide;
    private SelectionBox selectionBox;
    private Vertex selected;

    private boolean closed;
    private float handleRadius;
    private float markerRadius;
    private int handleColor;
    private int selectedColor;
    private int guideColor;
    private PathEffect dashEffect;
    private final int maxHandles = 100;

    public SketchPainter(Context context, SketchDocument sketch) {
        boxPaint = new Paint();
        handlePaint = new Paint();
        markerPaint = new Paint();
        shapePaint = new Paint();

        this.context = context;
        this.sketch = sketch;

        int color = sketch.getStyle().getAccentColor();
        boxPaint.setColor(color);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeJoin(Paint.Join.MITER);
        boxPaint.setStrokeCap(Paint.Cap.SQUARE);
        boxPaint.setStrokeWidth(2.f);
        boxPaint.setAntiAlias(true);
        // Enable setting path dash pattern
        dashEffect = new DashPathEffect(new float[]{4.f, 4.f}, 0.f);

        handleColor = sketch.getStyle().getHandleColor();
        selectedColor = sketch.getStyle().getSelectedHandleColor();
        guideColor = 0xffff8c00;
        handlePaint.setAntiAlias(true);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(handleColor);
        // The emboss mask filter shades the filled handles so they look raised.
        handlePaint.setMaskFilter(new EmbossMaskFilter(new float[] { 2, 2, 2 }, 0.6f, 8, 1));
        // Marker for selected vertex
        markerPaint.setColor(sketch.getStyle().getVertexMarkerColor());
        // Alpha 100 of 255 keeps the marker see-through over the vertex beneath it.
        markerPaint.setAlpha(100);
        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.FILL);
        // Shape path paint
        shapePaint.setColor(color);
        shapePaint.setStrokeJoin(Paint.Join.ROUND);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(2.f);
        shapePaint.setAntiAlias(true);
        // 12-on/8-off dashes set the shape preview apart from the selection box's 4/4 pattern.
        shapePaint.setPathEffect(new DashPathEffect(new float[]{12.f, 8.f}, 0.f));

        diamondPath = new Path(); // Path that will be used for drawing handles
        handlePath = new Path(); // Path that will be used for drawing handles
        matrix = new Matrix();
    }

    // Class for storing information about vertex list that needs to be drawn into canvas
    private class PathPoints {
        public float[] points;
        public boolean[] flags;
        public int count;
        public int index;
    }

    /**
     * Hidden vertices are skipped, so positions are packed in visible order while the arrays stay
     * sized to the full list; the selected match compares with the painter's selected field, not
     * with the selected argument.
     */
    private PathPoints buildPathPoints(Matrix matrix, List<Vertex> vertices, Vertex selected) {
        PathPoints result = new PathPoints();

        float[] cache = new float[vertices.size()*2];
        boolean[] flagCache = new boolean[vertices.size()];
        int index = -1;
        int count = 0;

        for (Vertex v : vertices) {
            if (!v.isHidden()) {
                flagCache[count] = v.isSharp();
                cache[count*2] = v.getPosition().x;
                cache[count*2+1] = v.getPosition().y;
                if (v == this.selected) {
                    index = count;
                }
                count++;
            }
        }

        result.count = count;

        for (int i = count*2+1; i < cache.length; i++) {
            cache[i] = 0.f;
        }

        // Maps every slot in one call; slots past count are never read, because drawHandles stops
        // at count.
        matrix.mapPoints(cache);

        result.points = cache;
        result.flags = flagCache;
        result.index = index;
        return result;
    }

    private void drawHandles(Canvas canvas, PathPoints cache)
    {
        float[] points = cache.points;
        boolean[] flags = cache.flags;
        int index = cache.index;

        for (int i = 0; i < cache.count; i++) {
            float x = points[i*2];
            float y = points[i*2+1];
            // handlePaint is shared, so its colour is set again for every handle.
            handlePaint.setColor(i == index ? selectedColor : handleColor);
            if (flags[i]) {
                // setTranslate replaces the whole scratch matrix, so each diamond is an offset
                // copy of the template centred on the origin.
                matrix.setTranslate(x, y);
                diamondPath.transform(matrix, handlePath);
                canvas.drawPath(handlePath, handlePaint);
            } else {
                canvas.drawCircle(x, y, handleRadius, handlePaint);
            }
        }
    }

    public void setMarkerRadius(float radius) {
        markerRadius = radius;
    }

    public void draw(Canvas canvas, Matrix matrix)
    {
        // Each reference is read once into a local, so all checks and uses below see the same
        // objects.
        synchronized (sketch) {
            SelectionBox c = selectionBox;
            Vertex s = selected;
            Shape sh = shape;
            Shape g = guide;

            if (s != null) {
                float[] points = { s.getPosition().x, s.getPosition().y };
                matrix.mapPoints(points);
                // Only the centre goes through the matrix; markerRadius stays in screen units.
                canvas.drawCircle(points[0], points[1], markerRadius, markerPaint);
            }

            if (g != null) {
                PathPoints cache = buildPathPoints(matrix, g.getVertices(), s);
                // Draw guide handles
                drawHandles(canvas, cache);
            }

            if (c != null) {
                // The box outline uses the first four packed points as corners, so the box needs
                // at least four visible vertices.
                PathPoints cache = buildPathPoints(matrix, c.getVertices(), s);
                float[] points = cache.points;

                Path path = new Path();
                path.moveTo(points[0], points[1]);
                path.lineTo(points[2], points[3]);
                path.lineTo(points[4], points[5]);
                path.lineTo(points[6], points[7]);
                path.close();

                // When closed, a line runs from the sixth to the ninth packed point and the
                // handles are drawn, which needs at least nine visible vertices.
                if (closed) {
                    path.moveTo(points[10], points[11]);
                    path.lineTo(points[16], points[17]);
                }
                canvas.drawPath(path, boxPaint);

                if (closed) {
                    drawHandles(canvas, cache);
                }
            }

            if (sh != null) {
                Path path = new Path(sh.getPath());
                // Transform a copy so the shape's own path stays untouched
                path.transform(matrix);
                canvas.drawPath(path, shapePaint);
            }
        }
    }


    // Property methods
    public void setSelectionBox(SelectionBox c, boolean isFinished) {
        selectionBox = c;
        // A finished box is dashed; one still in progress is drawn solid.
        boxPaint.setPathEffect(isFinished ? dashEffect : null);
    }

    public void setShape(Shape s) {
        shape = s;
    }

    public void setSelected(Vertex s) {
        selected = s;
    }

    public void setClosed(boolean state) {
        closed = state;
    }

    /**
     * The diamond's half-diagonal is 1.2 × radius, so radius 10 puts its corners at (±12,0) and
     * (0,±12); until this runs, the diamond is empty and circle handles have radius 0.
     */
    public void setHandleSize(float radius) {
        handleRadius = radius;
        float size = 1.2f*radius;
        diamondPath.reset();
        diamondPath.moveTo(-size, 0.f);
        diamondPath.lineTo(0.f, -size);
        diamondPath.lineTo(size, 0.f);
        diamondPath.lineTo(0.f, size);
        diamondPath.close();
    }

    public void setGuide(Shape g) {
        guide = g;
    }
}
