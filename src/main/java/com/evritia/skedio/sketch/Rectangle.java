package com.evritia.skedio.sketch;

import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.Vertex;

/**
 * A Rectangle is a closed PolyLine of four vertices, spanned by its first
 * vertex and the end position.
 */
public class Rectangle extends PolyLine
{
	/**
	 * Create a new Rectangle.
	 */
	public Rectangle( int id ) 
	{
		super( id );
		// Set to true so the last vertex is joined back to the first.
		this.closed = true;
	}
	
	
	public Rectangle( Rectangle rect ) 
	{
		super( rect );
	}
	
	
	/**
	 * Set the initial coordinate of this Shape.
	 */
	@Override
	public void setPosition( float x, float y ) 
	{
		// Must run before moveEnd, which reads vertex 0.
		clearDirty();
		vertices.add( new Vertex( x, y ) );
	}
	
	
	@Override
	public void moveEnd( float x, float y ) 
	{
		// Vertices run (x0, y0), (x, y0), (x, y), (x0, y). The first call adds the last three, and
		// later calls move them.
		Point2D pt = vertices.get( 0 ).getPosition();
		float x0 = pt.x, y0 = pt.y;
		
		if( vertices.size() > 1 ) 
		{
			vertices.get( 1 ).setPosition( x, y0 );
			vertices.get( 2 ).setPosition( x, y );
			vertices.get( 3 ).setPosition( x0, y );
			rebuildPath();
		}
		else 
		{
			vertices.add( new Vertex( x, y0 ) );
			vertices.add( new Vertex( x,  y ) );
			vertices.add( new Vertex( x0, y ) );
			rebuildPath();
		}
	}
	
	
	/**
	 * Get a copy of this Rectangle.
	 */
	@Override
	public PolyLine clonePolyLine() 
	{
		return cloneRectangle();
	}
	
	
	@Override
	public SketchItem copy()
	{
		return cloneRectangle();
	}
	/**
	 * Return a copy of the Rectangle.
	 */
	public Rectangle cloneRectangle() 
	{
		return new Rectangle( this );
	}
	
	
	@Override
	public String toString() 
	{
		return describe( "Rectangle" );
	}
}
