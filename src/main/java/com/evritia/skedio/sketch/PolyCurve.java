package com.evritia.skedio.sketch;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.evritia.skedio.util.CurvePoint;
import com.evritia.skedio.util.GeometryUtils;
import com.evritia.skedio.util.PathBuilder;
import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.Segment2D;
import com.evritia.skedio.util.Vect2D;
import com.evritia.skedio.util.Vertex;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * A freehand curve. Points are recorded while drawing; refresh then turns them into Bézier
 * vertices, keeping only the points that shape and weight need.
 */
public class PolyCurve extends PolySegment {

    /**
     * The largest weight deviation allowed before subdivideByWeight keeps an extra point.
     */
    final float tolerance = 0.1f;
    final float defaultWeight = 1.0f;
    private ArrayList<CurvePoint> curvePoints;
    private CurvePoint lastPoint;
    /**
     * Exists only during refresh, with one flag per recorded point.
     */
    private boolean[] keep;

    //--------------------------------------------------------------

    public PolyCurve( int ord ) {
        super( ord );
        curvePoints = new ArrayList<CurvePoint>( 256 );
    }

    //--------------------------------------------------------------

    public PolyCurve( PolyCurve other ) {
        // The copy gets no recording list, so addWeightedPoint and appendWeightedPoint need an
        // instance made with the int constructor.
        super( other );
    }

    //--------------------------------------------------------------

    private void updatePath() {
        // Scaled curves get an outline built from the weighted points, with half the stroke width
        // passed to PathBuilder.
        if ( scaled ) {
            strokePath = new PathBuilder( paint.getStrokeWidth() / 2).
                    toPath( curvePoints );
        } else {
            if ( strokePath == null ) {
                strokePath = new Path();
            } else {
                strokePath.reset();
            }
            boolean first = true;
            for ( CurvePoint pt : curvePoints ) {
                if ( first ) {
                    strokePath.moveTo( pt.x, pt.y );
                    first = false;
                } else {
                    strokePath.lineTo( pt.x, pt.y );
                }
            }
            // Replaces the polyline with the outline of its stroke, written back into the same
            // path, so strokePath is filled afterwards.
            paint.getFillPath( strokePath, strokePath );
        }
        buildMarkers();
    }

    //--------------------------------------------------------------
    /**
     * Appends the SVG path data, offset by dx and dy.
     *
     * @param      svg       builder the path data is appended to
     * @param      dx        x offset
     * @param      dy        y offset
     */

    @Override
    protected void appendPathData( StringBuilder svg, float dx, float dy ) {
        svg.append( "d=\"" );
        if ( isFilled() ) {
            svg.append( new PathBuilder( paint.getStrokeWidth() / 2 ).
                    toSvgString( vertices, true, dx, dy ) );
        } else {
            // Locale.US keeps '.' as the decimal separator whatever the device locale, as SVG
            // requires.
            Formatter f = new Formatter( svg, Locale.US );
            Iterator<Vertex> vx;
            // When reversed, the vertices are walked last to first, so front and back handles swap
            // roles compared with forward order.
            if ( reversed ) {
                vx = vertices.descendingIterator();
            } else {
                vx = vertices.iterator();
            }
            Point2D back = null, front;
            boolean first = true;
            while ( vx.hasNext() ) {
                Vertex v = vx.next();
                if ( first ) {
                    // A single C is written. Each following coordinate triple repeats it under SVG
                    // path syntax, e.g. two vertices give "M x0 y0C b0 f1 p1 ".
                    f.format( "M%.3f %.3fC", v.getPosition().x + dx,
                              v.getPosition().y + dy );
                    first = false;
                } else {
                    if ( reversed ) {
                        front = v.getFrontHandle();
                    } else {
                        front = v.getBackHandle();
                    }
                    f.format( "%.3f,%.3f %.3f,%.3f %.3f,%.3f ",
                              back.x + dx, back.y + dy,
                              front.x + dx, front.y + dy,
                              v.getPosition().x + dx, v.getPosition().y + dy );
                }
                back = reversed ?  v.getBackHandle() : v.getFrontHandle();
            }
            // When closed, one more segment runs from the last visited vertex back to the starting
            // one.
            if ( closed ) {
                Vertex v;
                if ( reversed ) {
                    v = vertices.getLast();
                } else {
                    v = vertices.getFirst();
                }
                if ( reversed ) {
                    front = v.getFrontHandle();
                } else {
                    front = v.getBackHandle();
                }
                f.format( "%.3f,%.3f %.3f,%.3f %.3f,%.3f",
                          back.x + dx, back.y + dy,
                          front.x + dx, front.y + dy,
                          v.getPosition().x + dx, v.getPosition().y + dy );
            }
            f.close();
        }
        svg.append( '"' );
    }

    //--------------------------------------------------------------
    /**
     * Creates a path fit to the vertex list.
     *
     * 
     */

    private void buildOpenPath() {
        // Uses the same walk and handle choice as appendPathData.
        Iterator<Vertex> vx;
        if ( reversed ) {
            vx = vertices.descendingIterator();
        } else {
            vx = vertices.iterator();
        }
        Point2D back = null, front;
        boolean first = true;
        while ( vx.hasNext() ) {
            Vertex v = vx.next();
            if ( first ) {
                strokePath.moveTo( v.getPosition().x, v.getPosition().y );
                first = false;
            } else {
                if ( reversed ) {
                    front = v.getFrontHandle();
                } else {
                    front = v.getBackHandle();
                }
                strokePath.
                        cubicTo( back.x, back.y, front.x, front.y, 
                                 v.getPosition().x, v.getPosition().y );
            }
            back = reversed ?  v.getBackHandle() : v.getFrontHandle();
        }
        if ( closed ) {
            Vertex v;
            if ( reversed ) {
                v = vertices.getLast();
            } else {
                v = vertices.getFirst();
            }
            if ( reversed ) {
                front = v.getFrontHandle();
            } else {
                front = v.getBackHandle();
            }
            strokePath.
                    cubicTo( back.x, back.y, front.x, front.y, 
                             v.getPosition().x, v.getPosition().y );
        }
        // Bounds and path are taken from the centerline before strokePath is replaced by an
        // outline; in the other order they would describe the outline.
        strokePath.computeBounds( bounds, true );
        path.set( strokePath );
        if ( isFilled() ) {
            strokePath = new PathBuilder( paint.getStrokeWidth() / 2).
                    toPath( vertices, true );
        } else {
            paint.getFillPath( strokePath, strokePath );
        }
        buildMarkers();
    }

    //--------------------------------------------------------------
    /**
     * Creates a filled path for a dot.
     *
     *
     */

    private void buildDotPath() {
        Vertex v = vertices.getFirst();
        Point2D p = v.getPosition();
        // Half the stroke width, scaled by the weight only in scaled mode. Example: width 8 and
        // weight 1.5 give radius 6.
        float radius = paint.getStrokeWidth() / 2;    
        if ( scaled ) radius *= v.getWeight();
        strokePath.addCircle( p.x, p.y, radius, Path.Direction.CW );
        // Bounds collapse to the centre, not the circle's extent.
        bounds.set( p.x, p.y, p.x, p.y );
    }

    //--------------------------------------------------------------
    /**
     * Marks the points to keep between start and end, splitting at
     * the point farthest from the chord between them.
     *
     * @param      start     index of the first point
     * @param      end       index of the last point
     */

    private void subdivideByShape( int start, int end ) {
        // With fewer than two points in the range, nothing is marked.
        if ( start < end ) {
            Segment2D seg = 
                    new Segment2D( curvePoints.get( start ), curvePoints.get( end ) );
            int midPoint = 0;
            float maxDistance = 0f;
            for ( int pt = start + 1; pt < end; ++pt ) {
                float dist = GeometryUtils.
                        distanceToLine( curvePoints.get( pt ), seg );
                if ( dist > maxDistance ) {
                    maxDistance = dist;
                    midPoint = pt;
                }
            }
            // A span is split at its farthest point while that point is more than 1 unit off the
            // chord. A straighter span keeps its ends and then refines by weight.
            if ( maxDistance > 1 ) {
                subdivideByShape( start, midPoint );
                subdivideByShape( midPoint, end );
            } else {
                keep[start] = true;
                keep[end] = true;
                subdivideByWeight( start, end );
            }
        }
    }

    //--------------------------------------------------------------
    /**
     * Marks the points whose weight deviates most from the weight
     * interpolated linearly along the distance between start and end.
     *
     * @param      start     index of the first point
     * @param      end       index of the last point
     */

    private void subdivideByWeight( int start, int end ) {
        if ( start < end ) {
            CurvePoint pt1 = curvePoints.get( start );
            CurvePoint pt2 = curvePoints.get( end );
            // Distances are cumulative along the stroke. Example: weights 1 at distance 0 and 2 at
            // 10 give slope 0.1 and intercept 1. A point at distance 5 with weight 1.8 then
            // deviates by 0.3, above tolerance, so it is kept.
            float dx = pt2.distance - pt1.distance;
            // Ends at the same distance give no slope, so the span keeps only its end points.
            if ( GeometryUtils.isNearZero( dx ) ) return;
            float slope = ( pt2.weight -  pt1.weight ) / dx;
            float yInt = pt1.weight - slope * pt1.distance;
            int midPoint = 0;
            float maxDeviation = 0f;
            for ( int pt = start + 1; pt < end; ++pt ) {
                CurvePoint curvePt = curvePoints.get( pt );
                float expectedWeight = slope * curvePt.distance + yInt;
                float deviation = Math.abs( expectedWeight - curvePt.weight );
                if ( deviation > maxDeviation ) {
                    maxDeviation = deviation;
                    midPoint = pt;
                }
            }
            // Each call keeps only the single worst point, then checks both halves again.
            if ( maxDeviation > tolerance ) {
                keep[midPoint] = true;
                subdivideByWeight( start, midPoint );
                subdivideByWeight( midPoint, end );
            }
        }
    }

    //--------------------------------------------------------------
    /**
     * The angle of the marker vector at the specified vertex.
     *
     * @param      v       the vertex
     * @param      index   0 for the first marker, otherwise the last
     * @return     the angle at the specified vertex
     */

    @Override
    public float markerAngle( Vertex v, int index ) {
        // The result is in degrees, from atan2, so it lies in -180..180.
        Vect2D vx = new Vect2D( v.getPosition() );
        Iterator<Vertex> iter;
        if ( index == 0 ) {                     // first marker
            iter = vertices.descendingIterator();
        } else {                                  // last marker
            iter = vertices.iterator();
        }
        // Skips the end vertex and takes its neighbour. With index 0 the walk starts from the last
        // vertex in list order. With fewer than two vertices nothing is subtracted.
        if ( iter.hasNext() ) iter.next();
        if ( iter.hasNext() ) {
            Vertex vex = iter.next();
            // While dirty, the direction comes from the neighbour's handle; otherwise from its
            // position.
            if ( dirty ) {
                if ( index == 0 ) {
                    vx.subtract( vex.getFrontHandle() );
                } else {
                    vx.subtract( vex.getBackHandle() );
                }
            } else {
                vx.subtract( vex.getPosition() );
            }
        }
        return (float) Math.toDegrees( Math.atan2( vx.y, vx.x ) );
    }

    //--------------------------------------------------------------
    /**
     * Finds the point of the curve nearest to x, y.  If it lies
     * within tolerance, v is set to it and the segment index is
     * returned, otherwise -1.
     */

    @Override
    public int findInsertPosition( Vertex v, float x, float y, float tolerance ) {
        // The tolerance parameter hides the field of the same name. At least one vertex is
        // required, because getFirst throws on an empty list.
        float dist, minDist = Float.MAX_VALUE;
        Point2D min = null;
        float minWeight = 0;
        int closest = 0;
        int vex = 0;
        Vertex lastV = null;
        for ( Vertex curV : vertices ) {
            if ( lastV != null ) {
                final int nseg = 32;
                // Each segment is sampled at t = 1/32 .. 31/32; its end vertices are tested
                // separately below.
                for ( int knot = 1; knot < nseg; ++knot ) {
                    float t = (float) knot / nseg;
                    Point2D p = GeometryUtils.
                            bezierPoint( lastV.getPosition(),
                                         lastV.getFrontHandle(),
                                         curV.getBackHandle(),
                                         curV.getPosition(), t );
                    dist = (float) Math.hypot( p.x - x, p.y - y );
                    if ( dist < minDist ) {
                        minDist = dist;
                        min = p;
                        // The weight is linear in t between the segment's two vertices.
                        minWeight = lastV.getWeight() * ( 1 - t ) +
                                curV.getWeight() * t;
                        // vex is the index of the segment's end vertex, which is where a vertex
                        // inserted between the two would go.
                        closest = vex;
                    }
                }
            }
            lastV = curV;
            ++vex;
        }
        Vertex endPoints[] = 
                new Vertex[] { vertices.getFirst(), lastV };
        // 0 places a new vertex before the first one and vex, the vertex count, after the last.
        // With one vertex both entries test it, and 0 wins because only a strictly smaller
        // distance replaces.
        int endIndex[] = new int[] { 0, vex };
        for ( int pt = 0; pt < 2; ++pt ) {
            Vertex vx = endPoints[pt];
            Point2D point = vx.getPosition();
            dist = (float) Math.hypot( point.x - x, point.y - y );
            if ( dist < minDist ) {
                minDist = dist;
                // On an end vertex, the touched point itself is reported rather than the vertex
                // position.
                min = new Point2D( x, y );
                minWeight = vx.getWeight();
                closest = endIndex[pt];
            }            
        }
        if ( min == null || minDist > tolerance ) {
            closest = -1;
        } else {
            // v is written only on a hit.
            v.setPosition( min );
            v.setWeight( minWeight );
        }
        return closest;
    }

    //--------------------------------------------------------------

    @Override
    public SketchItem copy() {
        return clonePolyCurve();
    }

    //--------------------------------------------------------------
    /**
     * Starts the curve at the specified point with the default weight.
     *
     * @param      x        x position
     * @param      y        y position
     */

    @Override
    public void setPosition( float x, float y ) {
        // Starts recording; the path is not built yet.
        addWeightedPoint( x, y, defaultWeight );
    }

    //--------------------------------------------------------------
    /**
     * Adds the specified point.
     *
     * @param      x         x position
     * @param      y         y position
     * @param      weight    weight
     */

    public void addWeightedPoint( float x, float y, float weight ) {
        clearDirty();
        // The first point starts at distance 0 and becomes lastPoint, which appendWeightedPoint
        // requires.
        CurvePoint point = new CurvePoint( x, y, weight, 0 );
        curvePoints.add( point );
        lastPoint = point;
    }

    //--------------------------------------------------------------
    /**
     * Inserts the vertex at the specified index.
     *
     * @param      index        the vertex index
     * @param      v            the vertex
     */

    @Override
    public void insertVertex( int index, Vertex v ) {
        // Inserts: the vertex at index and those after it shift up by one.
        vertices.add( index, v );
        updateNeighbors( v );
    }

    //--------------------------------------------------------------
    /**
     * Compute the bounding rectangle of this shape after it is
     * transformed by the specified matrix.
     *
     * @param      result   rect for the result
     * @param      matrix   matrix to be applied
     */

    @Override
    public void computeBounds( RectF result, Matrix matrix ) {
        // One vertex gives a zero-size rect at the mapped point; no vertices give a zero rect at
        // the origin.
        if ( vertices.size() > 1 ) {
            super.computeBounds( result, matrix );
        } else if ( vertices.size() == 1 ) {
            Point2D p = vertices.getFirst().getPosition();
            float coords[] = { p.x, p.y };
            matrix.mapPoints( coords );
            result.set( coords[0], coords[1], coords[0], coords[1] );
        } else {
            result.set( 0, 0, 0, 0 );
        }
    }

    //--------------------------------------------------------------
    /**
     * Update the control handles for neighboring vertices both 
     * previous and following the specified one.
     *
     * @param      v        the vertex that changed
     */

    public void updateNeighbors( Vertex v ) {
        // Recomputes the handles of v and one neighbour on each side, fed by the vertices beyond
        // them. Example: v at index 5 updates vertices 4, 5 and 6, using 3 and 7.
        final int itemsToUpdate = 3;
        Vertex prevPt = null, thisPt, nextPt;
        ListIterator<Vertex> iter;
        int index = vertices.indexOf( v );
        if ( index >= 2 ) {
            iter = vertices.listIterator( index - 2 );
            prevPt = iter.next();
            // From here, index counts the updates done, so the loop stops after three.
            index = 0;
        } else {
            iter = vertices.listIterator( 0 );
            // Near the front, fewer vertices precede v. Index 0 starts the count at 1, giving two
            // updates; index 1 starts it at 0, giving three from vertex 0.
            index = 1 - index;
        }
        for ( thisPt = iter.next(); 
              iter.hasNext() && index < itemsToUpdate;
              ++index ) {
            nextPt = iter.next();
            thisPt.updateHandles( prevPt, nextPt );
            prevPt = thisPt;
            thisPt = nextPt;
        }
        // If the list ended early, the last vertex is updated with no next neighbour.
        if ( index < itemsToUpdate ) {
            thisPt.updateHandles( prevPt, null );
        }
        rebuildPath();
    }

    //--------------------------------------------------------------
    /**
     * Move the specified vertex.
     *
     * @param      v          the vertex to move
     * @param      x          new x position
     * @param      y          new y position
     *
     */

    @Override
    public void moveVertex( Vertex v, float x, float y ) {
        v.setPosition( x, y );
        updateNeighbors( v );
    }

    //--------------------------------------------------------------
    /**
     * Check to see if this shape intersects the specified circle.
     * If so, the pieces of this shape outside the circle are added
     * to the result.
     *
     * @param     pt     the point
     * @param     tolerance the distance away the point must 
     *            be to miss the line
     * @param     result list to which resulting shapes should be added.
     *            This list may be empty or have shapes in it.
     * @return    true if the circle touches this shape
     */

    @Override
    public boolean hitTest( Point2D pt, float tolerance, 
                            ArrayList<Shape> result ) {
        boolean hit = false;
        // This quick test uses bounds, which buildOpenPath takes from the centerline, widened only
        // by tolerance.
        if ( bounds.intersects( pt.x - tolerance, pt.y - tolerance,
                                pt.x + tolerance, pt.y + tolerance ) ) {
            // A dot is only reported as hit; no pieces are added for it.
            if ( vertices.size() == 1 ) {
                Point2D vexPoint = vertices.get( 0 ).getPosition();
                float dist = (float) Math.
                        hypot( pt.x - vexPoint.x, pt.y - vexPoint.y );
                hit = dist < tolerance;
            } else {
                // newPoly is the first piece; the trailing piece of a closed curve is joined onto
                // it below.
                PolyCurve newPoly = new PolyCurve( 0 );
                LinkedList<Vertex> newVertices = new LinkedList<Vertex>();
                Iterator<Vertex> iter = vertices.iterator();

                Vertex lastV = null;
                boolean skipFirst = true;

                PolyCurve currentPoly = newPoly;
                LinkedList<Vertex> currentVertices = newVertices;
                float coords[] = new float[8];
                Point2D result1 = new Point2D();
                Point2D result2 = new Point2D();
                float weights[] = new float[2];
                while ( iter.hasNext() ) {
                    Vertex curV = iter.next();
                    if ( skipFirst ) {
                        skipFirst = false;
                    } else {
                        coords[0] = lastV.getPosition().x;
                        coords[1] = lastV.getPosition().y;
                        coords[2] = lastV.getFrontHandle().x;
                        coords[3] = lastV.getFrontHandle().y;
                        coords[4] = curV.getBackHandle().x;
                        coords[5] = curV.getBackHandle().y;
                        coords[6] = curV.getPosition().x;
                        coords[7] = curV.getPosition().y;

                        weights[0] = lastV.getWeight();
                        weights[1] = curV.getWeight();

                        // 0: no intersection; 2 and 3 end the piece at
                        // result1; 1 and 2 start a new piece at result2
                        int isect =  GeometryUtils.
                                clipCircleToCurve( pt, tolerance, 
                                                   coords, result1, result2,
                                                   weights );
                        if ( isect != 0 ) {
                            hit = true;
                            if ( isect == 2 || isect == 3 ) {
                                if ( currentVertices.isEmpty() ) {
                                    // Vertices are copied so pieces never share vertex objects
                                    // with this curve, and handle updates on a piece leave this
                                    // curve alone.
                                    Vertex nv = new Vertex( lastV );
                                    currentVertices.add( nv );
                                }
                                Vertex splitPoint = new Vertex( result1 );
                                // weights[0] and weights[1] are read after the call as the weights
                                // at result1 and result2.
                                splitPoint.setWeight( weights[0] );
                                currentVertices.add( splitPoint );
                                if ( currentVertices.size() > 0 ) {
                                    currentPoly.setOwner( owner );
                                    currentPoly.applyColor( getFill() );
                                    currentPoly.applyStyle( getStyle() );
                                    currentPoly.setRotation( getRotation() );
                                    currentPoly.setVertices( currentVertices );
                                    // Recomputes the piece's handles and path before it goes into
                                    // result.
                                    currentPoly.updateHandles();
                                    result.add( currentPoly );
                                    currentPoly = new PolyCurve( 0 );
                                    currentVertices = 
                                            new LinkedList<Vertex>();
                                }
                            }
                            if ( isect == 1 || isect == 2 ) {
                                Vertex splitPoint = new Vertex( result2 );
                                splitPoint.setWeight( weights[1] );
                                currentVertices.add( splitPoint );
                                Vertex nv = new Vertex( curV );
                                currentVertices.add( nv );
                                hit = true;
                            }
                        } else {
                            if ( currentVertices.isEmpty() ) {
                                Vertex nv = new Vertex( lastV );
                                currentVertices.add( nv );
                            }
                            Vertex nv = new Vertex( curV );
                            currentVertices.add( nv );
                        }
                    }
                    lastV = curV;
                }
                // When closed, the closing segment from the last vertex to the first is clipped
                // the same way.
                if ( closed ) {
                    lastV = vertices.getLast();
                    Vertex firstV = vertices.getFirst();
                    coords[0] = lastV.getPosition().x;
                    coords[1] = lastV.getPosition().y;
                    coords[2] = lastV.getFrontHandle().x;
                    coords[3] = lastV.getFrontHandle().y;
                    coords[4] = firstV.getBackHandle().x;
                    coords[5] = firstV.getBackHandle().y;
                    coords[6] = firstV.getPosition().x;
                    coords[7] = firstV.getPosition().y;
                    weights[0] = lastV.getWeight();
                    weights[1] = firstV.getWeight();
                    int isect =  GeometryUtils.
                            clipCircleToCurve( pt, tolerance, 
                                               coords, result1, 
                                               result2, weights );
                    if ( isect != 0 ) {
                        hit = true;
                        if ( isect == 2 || isect == 3 ) {
                            if ( currentVertices.isEmpty() ) {
                                Vertex nv = new Vertex( lastV );
                                currentVertices.add( nv );
                            }
                            Vertex splitPoint = new Vertex( result1 );
                            splitPoint.setWeight( weights[0] );
                            currentVertices.add( splitPoint );
                            currentPoly.setOwner( owner );
                            currentPoly.applyColor( getFill() );
                            currentPoly.applyStyle( getStyle() );
                            currentPoly.setRotation( getRotation() );
                            currentPoly.setVertices( currentVertices );
                            currentPoly.updateHandles();
                            result.add( currentPoly );
                            currentVertices = new LinkedList<Vertex>();
                        }
                        if ( isect == 1 || isect == 2 ) {
                            Vertex splitPoint = new Vertex( result2 );
                            splitPoint.setWeight( weights[1] );
                            currentVertices.add( splitPoint );
                            hit = true;
                        }
                    } else if ( currentVertices.isEmpty() ) {
                        Vertex nv = new Vertex( lastV );
                        currentVertices.add( nv );
                    }
                }
                if ( hit && currentVertices.size() > 0 ) {
                    if ( closed ) {
                        // the trailing piece joins the front of the first one
                        LinkedList<Vertex> firstVertices = newPoly.getVertexList();
                        ListIterator<Vertex> pvx = 
                        currentVertices.listIterator( currentVertices.size() );
                        while ( pvx.hasPrevious() ) {
                            firstVertices.addFirst( pvx.previous() );
                        }
                        newPoly.setVertices( firstVertices );
                        newPoly.updateHandles();
                    } else {
                        currentPoly.setOwner( owner );
                        currentPoly.applyColor( getFill() );
                        currentPoly.applyStyle( getStyle() );
                        currentPoly.setRotation( getRotation() );
                        currentPoly.setVertices( currentVertices );
                        currentPoly.updateHandles();
                        result.add( currentPoly );
                    }
                }
            }
        }
        return hit;
    }

    //--------------------------------------------------------------
    /**
     * Removes the given vertex if more than one vertex remains.
     *
     * @return     the former index of the vertex, or -1
     */

    @Override
    public int removeVertex( Vertex v ) {
        // Removes v and returns its former index. Returns -1 when v is absent or is the only
        // vertex, so at least one vertex always remains.
        int index = -1;
        if ( vertices.size() > 1 ) {
            index = vertices.indexOf( v );
            if ( index != -1 ) {
                vertices.remove( index );
                updateHandles();
            }
        }
        return index;
    }

    //--------------------------------------------------------------
    /**
     * Extends the curve to the specified point with the default
     * weight.
     *
     * @param      x    x position
     * @param      y    y position
     */

    @Override
    public void moveEnd( float x, float y ) {
        appendWeightedPoint( x, y, defaultWeight );
    }

    //--------------------------------------------------------------
    /**
     * Draw a curve from the last point to the specified point.
     *
     * @param      x         x position
     * @param      y         y position
     * @param      weight    weight
     */

    public void appendWeightedPoint( float x, float y, float weight ) {
        // Distance grows by |dx| + |dy|, not the straight-line length. Example: (0,0) at distance
        // 0 to (3,4) gives 7.
        float distance = lastPoint.distance
                + Math.abs( x - lastPoint.x )
                + Math.abs( y - lastPoint.y );
        CurvePoint curPt = new CurvePoint( x, y, weight, distance );
        curvePoints.add( curPt );
        lastPoint = curPt;
        // The whole path is rebuilt from all recorded points on every append.
        updatePath();
    }

    //--------------------------------------------------------------
    /**
     * Translates the shape from the original.
     *
     * @param x X offset for translation
     * @param y Y offset for translation
     */

    @Override
    public void translate( float x, float y ) {
        super.translate( x, y );
    }

    //--------------------------------------------------------------
    /**
     * Resets the curve to just the first point.  The new vertex
     * gets the largest of the given and the existing weights.
     *
     * @param       x          new x start point for the curve
     * @param       y          new y start point for the curve
     * @param       weight     minimum weight of the point
     */

    public void resetToSinglePoint( float x, float y, float weight ) {
        // Example: a given weight of 1 with existing weights 0.5 and 2.5 gives the new vertex 2.5.
        for ( Vertex v : vertices ) {
            float vw = v.getWeight(); 
            if ( vw > weight ) weight = vw;
        }
        Vertex v = new Vertex( new Point2D( x, y ) );
        v.setWeight( weight );
        vertices.clear();
        vertices.add( v );
        // With one vertex, the rebuild draws a dot.
        updateHandles();
    }

    //--------------------------------------------------------------
    /**
     * Toggles a vertex's sharp flag and updates the handles of its
     * neighbours.
     *
     * @param      v        vertex to be toggled
     * @return     the new state of the vertex's sharp flag
     */

    public boolean toggleSharp( Vertex v ) {
        boolean result = false;
        // A null vertex changes nothing and returns false.
        if ( v != null ) {
            result = !v.isSharp();
            v.setSharp( result );
            updateNeighbors( v );
        }
        return result;
    }

    //--------------------------------------------------------------
    /**
     * Finalizes the curve, turning the recorded points into vertices.
     */

    @Override
    public void refresh() {
        markDirty();
        keep = new boolean[ curvePoints.size() ];
        // subdivideByShape marks nothing for a single point, so that point is kept directly.
        if ( curvePoints.size() != 1 ) {
            subdivideByShape( 0, curvePoints.size() - 1 );
        } else {
            keep[0] = true;
        }
        int index = 0;
        for ( CurvePoint point : curvePoints ) {
            if ( keep[index] ) { 
                Vertex nv = new Vertex( point );
                nv.setWeight( point.weight );
                // Kept points are appended to any existing vertices in recording order.
                vertices.add( nv );
            }
            ++index;
        }
        keep = null;
        // Recording ends here, and the point-recording methods cannot be used afterwards.
        curvePoints = null;
        lastPoint = null;
        updateHandles();
    }

    //--------------------------------------------------------------
    /**
     * Recomputes the control handles of all vertices and rebuilds
     * the path.
     */

    public void updateHandles() {
        // Runs one step behind the iteration so each vertex sees both neighbours. When closed the
        // walk wraps: the first vertex gets the last as previous, and the last gets the first as
        // next. At least one vertex is required.
        Vertex last, current;
        last = null;
        if ( closed ) {
            current = vertices.getLast();
        } else {
            current = null;
        }

        boolean first = true;
        for ( Vertex vx : vertices ) {
            if ( !first ) {
                current.updateHandles( last, vx );
            } else {
                first = false;
            }
            last = current;
            current = vx;
        }
        current.updateHandles( last, closed ? vertices.getFirst() : null );
        rebuildPath();
    }

    //--------------------------------------------------------------
    /**
     * Rebuild the path.
     */

    @Override
    public void rebuildPath() {
        if ( strokePath == null ) {
            strokePath = new Path();
        } else {
            strokePath.reset();
        }
        // With no vertices, the path stays empty.
        if ( vertices.size() > 1 ) {
            buildOpenPath();
        } else if ( vertices.size() == 1 ) {
            buildDotPath();
        }
    }

    //--------------------------------------------------------------

    @Override
    protected boolean isFilled() {
        // Dots are always filled. Other curves are filled only when scaled, not closed, and
        // without a path effect.
        return ( scaled && !closed && paint.getPathEffect() == null )
                || vertices.size() == 1;
    }

    //--------------------------------------------------------------

    public PolyCurve clonePolyCurve() {
        return new PolyCurve( this );
    }

    //--------------------------------------------------------------

    public LinkedList<Vertex> getVertexList() {
        // Returns the live list, not a copy; hitTest relies on this to extend newPoly.
        return vertices;
    }

    @Override
    public List getVertices() {
        return getVertexList();
    }

    @Override
    public String toString() {
        return describe( "PolyCurve" );
    }

} // class Polycurve
