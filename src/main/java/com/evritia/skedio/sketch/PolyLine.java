package com.evritia.skedio.sketch;

import android.graphics.Path;

import com.evritia.skedio.util.GeometryUtils;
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
 * A PolyLine is a sequence of vertices joined by straight segments. When it
 * is closed, the last vertex is joined back to the first.
 */
public class PolyLine extends PolySegment 
{
	public PolyLine(PolyLine polyLine) 
	{
		super(polyLine);
	}
	
	
	/**
	 * Create a new PolyLine.
	 */
	public PolyLine( int id ) 
	{
		super( id );
	}
	
	
	/**
	 * Has no effect on a PolyLine.
	 */
	@Override
	public void setPosition( float x, float y ) 
	{
	}
	
	
	/**
	 * Inserts at index rather than replacing, so later vertices shift up by one. An index equal to
	 * the vertex count appends.
	 */
	@Override
	public void insertVertex( int index, Vertex vertex )
	{
		vertices.add( index, vertex );
		rebuildPath();
	}
	
	
	/**
	 * x and y are taken as the vertex's new absolute position, not an offset.
	 */
	@Override
	public void moveVertex( Vertex vertex, float x, float y ) 
	{
		vertex.setPosition( x, y );
		rebuildPath();
	}
	
	
	/**
	 * Append the SVG path data attribute of this PolyLine to the StringBuilder
	 * passed in, offset by x and y.
	 */
	@Override
	protected void appendPathData( StringBuilder sb, float x, float y ) 
	{
		sb.append( "d=\"" );
		
		// Locale.US keeps '.' as the decimal separator whatever the device locale. Example: vertex
		// (1, 2) with offset (10, 0) gives "M11.000 2.000L".
		Formatter formatter = new Formatter( sb, Locale.US );
		boolean start = true;
		// Runs last to first when reversed, the same order rebuildPath draws in.
		Iterator<Vertex> i = reversed ? vertices.descendingIterator() : vertices.iterator();
		
		while( i.hasNext() ) 
		{
			Vertex v = i.next();
			if( start ) 
			{
				formatter.format( "M%.3f %.3fL",
						v.getPosition().x + x,
						v.getPosition().y + y
				);
				start = false;
			}
			else 
			{
				formatter.format( "%.3f,%.3f ",
						v.getPosition().x + x,
						v.getPosition().y + y
				);
			}
		}
		if( this.closed )
			sb.append( "Z" );
		// Closing the Formatter leaves sb usable, because a StringBuilder is not Closeable.
		formatter.close();
		sb.append( '"' );
	}
	
	
	/**
	 * Splits this PolyLine at the given circle and adds the pieces outside of
	 * it to shapes. Returns whether any segment touched the circle.
	 */
	@Override
	public boolean hitTest( Point2D position, float radius, ArrayList<Shape> shapes ) 
	{
		// Quick reject: if the circle's bounding square misses the line's bounds, shapes is left
		// untouched.
		if( !bounds.intersects( 
				position.x - radius, position.y - radius, // left, top
				position.x + radius, position.y + radius  // right, bottom
		) )
			return false;
		
		
		PolyLine firstLine = new PolyLine( 0 );
		PolyLine pl = firstLine;
		
		LinkedList<Vertex> vl = new LinkedList<Vertex>();
		Iterator<Vertex> i = vertices.iterator();
		Segment2D segment = new Segment2D();
		Point2D clipA = new Point2D(), clipB = new Point2D();
		float[] t = new float[ 2 ];
		
		boolean result = false;
		Vertex prev = null;
		for( boolean start = true; i.hasNext(); ) 
		{
			Vertex vertex = i.next();
			if( start ) 
			{
				start = false;
				prev = vertex;
				continue;
			}
			
			segment.setStart( prev.getPosition() );
			segment.setEnd( vertex.getPosition() );
			
			// Clip codes as handled here: 0 is no contact. 2 or 3 ends the current outside piece
			// at clipA. 1 or 2 starts a new piece at clipB, so 2 crosses the whole circle. Any
			// other non-zero value only marks a hit.
			int clip = GeometryUtils.clipCircleToSegment(
					position, radius*radius, // Circle parameters
					segment,           // Line parameters
					clipA, clipB, t    // Out parameters
			);
			if( clip == 0 ) 
			{    // outside
				// The first segment of a piece also contributes its start vertex.
				if( vl.isEmpty() )
					vl.add( new Vertex( prev ) );
				vl.add( new Vertex( vertex ) );
			}
			else 
			{
				result = true;
				if( clip == 2 || clip == 3 ) 
				{  // leaving
					if( vl.isEmpty() )
						vl.add( new Vertex( prev ) );
					vl.add( new Vertex( clipA ) );
					if( vl.size() > 0 ) 
					{
						pl.attachTo( owner );
						pl.applyColor( getFill() );
						pl.applyStyle( getStyle() );
						pl.setRotation( this.getRotation() );
						pl.setVertices( vl );
						shapes.add( pl );
						pl = new PolyLine( 0 );
						vl = new LinkedList<Vertex>();
					}
				}
				if( clip == 1 || clip == 2 ) 
				{  // entering
					vl.add( new Vertex( clipB ) );
					vl.add( new Vertex( vertex ) );
					result = true;
				}
			}
			prev = vertex;
		}
		
		// A closed line also tests the segment from the last vertex back to the first.
		if( this.closed == true ) 
		{
			// Last segment, from last point to first point (closing it)
			segment.setStart( vertices.getLast().getPosition() );
			segment.setEnd( vertices.getFirst().getPosition() );
			int clip = GeometryUtils.clipCircleToSegment(
					position, radius*radius, segment, clipA, clipB, t
			);
			if( clip == 0 ) 
			{    // outside
				if( vl.isEmpty() )
					vl.add( new Vertex( vertices.getLast() ) );
			}
			else 
			{
				result = true;
				if( clip == 2 || clip == 3 ) 
				{  // leaving
					if( vl.isEmpty() )
						vl.add( new Vertex( vertices.getLast() ) );
					vl.add( new Vertex( clipA ) );
					pl.attachTo( owner );
					pl.applyColor( getFill() );
					pl.applyStyle( getStyle() );
					pl.setRotation( this.getRotation() );
					pl.setVertices( vl );
					shapes.add( pl );
					vl = new LinkedList<Vertex>();
				}
				if( clip == 1 || clip == 2 ) 
				{  // entering
					vl.addFirst( new Vertex( clipB ) );
					result = true;
				}
			}
		}
		
		// Without a hit the line stays whole and no pieces are added.
		if( result && vl.size() > 0 ) 
		{
			if( this.closed == false ) 
			{
				pl.attachTo( owner );
				pl.applyColor( getFill() );
				pl.applyStyle( getStyle() );
				pl.setRotation( this.getRotation() );
				pl.setVertices( vl );
				shapes.add( pl );
			}
			else 
			{
				// Join the remaining vertices to the front of the first piece.
				LinkedList<Vertex> pVerts = firstLine.getVertexList();
				
				// The piece still open at the end of a closed line wraps past vertex 0. Walking vl
				// backwards with addFirst keeps its order: vl [a, b] and first piece [c, d] become
				// [a, b, c, d].
				ListIterator<Vertex> f = vl.listIterator( vl.size() );
				while( f.hasPrevious() ) 
				{
					pVerts.addFirst( f.previous() );
				}
				firstLine.setVertices( pVerts );
			}
		}
		
		return result;
	}
	
	
	/**
	 * Removes the vertex if more than two vertices remain. Returns its former
	 * index, or -1 if nothing was removed.
	 */
	@Override
	public int removeVertex( Vertex pt ) 
	{
		int result = -1;
		// With two or fewer vertices nothing is removed and -1 is returned even if pt is present.
		// Otherwise an absent pt also gives -1 and changes nothing.
		if( vertices.size() > 2 ) 
		{
			int index = vertices.indexOf( pt );
			if( index != -1 ) 
			{
				vertices.remove( index );
				this.rebuildPath();
			}
			result = index;
		}
		return result;
	}
	
	
	@Override
	protected boolean isFilled() 
	{
		return false;
	}
	
	
	@Override
	public SketchItem copy() 
	{
		return clonePolyLine();
	}
	
	
	/**
	 * Get a copy of this PolyLine.
	 */
	public PolyLine clonePolyLine() 
	{
		return new PolyLine( this );
	}
	
	
	@Override
	public void moveEnd( float x, float y ) 
	{
		
	}
	
	
	@Override
	public void refresh() 
	{
		this.markDirty();
	}
	
	
	/**
	 * Get the modifiable vertex list of the PolyLine.
	 */
	public LinkedList<Vertex> getVertexList() 
	{
		return vertices;
	}
	
	
	@Override
	public List getVertices() 
	{
		return this.getVertexList();
	}
	
	
	@Override
	public void rebuildPath()
	{
		// With fewer than two vertices the previous path, bounds and markers are kept.
		if( vertices.size() >= 2 )
		{
			if( strokePath == null )
				strokePath = new Path();
			else
				strokePath.reset();
			
			boolean start = true;
			Iterator<Vertex> i = reversed ? vertices.descendingIterator() : vertices.iterator();
			while( i.hasNext() )
			{
				Vertex vertex = i.next();
				if( start )
				{
					strokePath.moveTo( vertex.getPosition().x, vertex.getPosition().y );
					start = false;
				}
				else
					strokePath.lineTo( vertex.getPosition().x, vertex.getPosition().y );
			}
			if( this.closed )
				strokePath.close();
			
			// Bounds and path are taken from the centre line before getFillPath replaces
			// strokePath with the outline of the stroke, so this order must stay.
			strokePath.computeBounds( bounds, true );
			path.set( strokePath );
			
			paint.getFillPath( strokePath, strokePath );
			
			this.buildMarkers();
		}
	}
	
	
	@Override
	public float markerAngle( Vertex pt, int index )
	{
		Vect2D v;
		Iterator<Vertex> i;
		
		// Index 0 measures from the second-to-last vertex, and any other index from the second
		// vertex.
		if( index == 0 ) 		// looking backward
			i = vertices.descendingIterator();
		else					// looking forward
			i = vertices.iterator();
		
		// Skip the end vertex itself
		if( i.hasNext() )
			i.next();
		
		v = new Vect2D( pt.getPosition() );
		// direction from the neighbouring vertex to pt
		if( i.hasNext() ) 
		{
			Vertex a = i.next();
			v.subtract( a.getPosition() );
		}
		
		// Degrees from atan2, in -180..180. Example: pt at (10, 10) with its neighbour at (0, 0)
		// gives 45.
		return (float)Math.toDegrees( Math.atan2( v.y, v.x ) );
	}
	
	
	/**
	 * Finds the closest point on any segment within radius and writes it into vertex, with the
	 * mean weight of that segment's ends. Returns the index of the segment's end vertex, the place
	 * a new vertex would go, or -1 if nothing is within radius. Example: vertices A, B, C with the
	 * closest point on B-C give 2.
	 */
	@Override
	public int findInsertPosition( Vertex vertex, float x, float y, float radius )
	{
		Point2D center = new Point2D( x, y );
		float distance = Float.MAX_VALUE, weight = 0;
		
		Point2D closest = null;
		
		int index = 0, result = 0;
		Vertex prev = null;
		Segment2D segment = new Segment2D();
		for( Vertex vert : vertices )
		{
			if( prev != null )
			{
				segment.setStart( prev.getPosition() );
				segment.setEnd( vert.getPosition() );
				Point2D cp = GeometryUtils.clampedProjection( center, segment );
				if( cp != null )
				{
					float dist = (float)Math.hypot( cp.x - x, cp.y - y );
					if( dist < distance )
					{
						closest = cp;
						distance = dist;
						result = index;
						weight = 0.5f * (prev.getWeight() + vert.getWeight());
					}
				}
			}
			prev = vert;
			++index;
		}
		
		if( closed && (vertices.size() > 1))
		{
			// Last segment, from last point to first point (closing it)
			segment.setStart( prev.getPosition() );
			segment.setEnd( vertices.get( 0 ).getPosition() );
			Point2D cp = GeometryUtils.clampedProjection( center, segment );
			if( cp != null )
			{
				float dist = (float)Math.hypot( cp.x - center.x, cp.y - center.y );
				if( dist < distance )
				{
					closest = cp;
					distance = dist;
					// For the closing segment this is the vertex count, so an insert there goes
					// after the last vertex.
					result = index;
					weight = 0.5f * (prev.getWeight() + vertices.get( 0 ).getWeight());
				}
			}
		}
		
		if( (closest == null) || (distance > radius) )
			return -1;
		
		vertex.setPosition( closest );
		vertex.setWeight( weight );
		
		return result;
	}
	
	
	@Override
	public String toString() 
	{
		return describe( "PolyLine" );
	}
}
