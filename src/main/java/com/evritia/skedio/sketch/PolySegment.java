/*
 * Turns a segment shape into SVG markup; subclasses supply the path data and whether the body is
 * filled. Without a marker that has a path, one plain path is written. Otherwise the body path and
 * each marker's arrow path go inside one group that carries opacity and stroke, so the children
 * inherit them. Each marker is placed by its own placement step, then shifted by the same offset
 * the path data gets.
 */
package com.evritia.skedio.sketch;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.evritia.skedio.symbols.ArrowHead;

/**
 * Base class of shapes made of segments, exported as an SVG path with
 * optional end and start markers.
 */
public abstract class PolySegment extends Shape implements VertexHandler
{
	public PolySegment( Shape shape ) 
	{
		super( shape );
	}
	/**
	 * Create a PolySegment.
	 */
	public PolySegment( int id ) 
	{
		super( id );
		
		strokePath = new Path();
	}
	
	
	protected abstract void appendPathData( StringBuilder sb, float x, float y );
	
	
	@Override
	public String toSvgPath( float x, float y ) 
	{
		StringBuilder sb = new StringBuilder( 1024 );
		
		// A marker without a path is treated as if it were absent.
		boolean hasEndMarker = this.endMarker != null && endMarker.getPath() != null;
		boolean hasStartMarker = this.startMarker != null && startMarker.getPath() != null;
		
		if( hasEndMarker || hasStartMarker )
		{
			sb.append("<g ");
			writeOpacity( sb );
			sb.append( "fill=\"none\" " );
			writeStroke( sb );
			sb.append( ">" );
			
			sb.append("<path ");
			
			// The group supplies the stroke, so a filled body must turn it off and add its own
			// fill.
			if( this.isFilled() )
			{
				sb.append( "stroke=\"none\" " );
				writeFill( sb );
			}
			
			this.appendPathData( sb, x, y );
			
			sb.append( "/>" );
			
			Matrix transform = new Matrix();
			
			if( hasEndMarker )
			{
				placeEndMarker( transform );
				// Applied after placement, so the offset moves the placed marker rather than its
				// local shape.
				transform.postTranslate( x, y );
				appendPathElement( sb, endMarker, transform );
			}
			
			if( hasStartMarker )
			{
				placeStartMarker( transform );
				transform.postTranslate( x, y );
				appendPathElement( sb, startMarker, transform );
			}
			
			sb.append( "</g>" );
		}
		else
		{
			sb.append("<path ");
			
			writeOpacity( sb );
			
			if( this.isFilled() )
			{
				sb.append( "stroke=\"none\" " );
				writeFill( sb );
			}
			else
			{
				sb.append( "fill=\"none\" " );
				writeStroke( sb );
			}
			
			this.appendPathData( sb, x, y );
			
			sb.append( "/>" );
		}
		
		return sb.toString();
	}
	
	
	private void appendPathElement( StringBuilder sb, ArrowHead arrow, Matrix transform )
	{
		sb.append( "<path " );
		
		// Stroked arrows keep the group's stroke but drop any dash pattern. Other arrows are
		// filled with the shape's fill and get no stroke.
		if( arrow.getPaintStyle() == Paint.Style.STROKE )
		{
			sb.append( "stroke-dasharray=\"none\" " );
		}
		else
		{
			sb.append( "stroke=\"none\" " );
			
			writeFill( sb );
		}
		
		
		sb.append( "d=\"" );
		sb.append( arrow.getPath().toSvgString( transform ) );
		sb.append( "\"/>" );
	}
	
	
	protected abstract boolean isFilled();
	
	
	@Override
	public String toString() 
	{
		return describe( "PolySegment" );
	}
}
