package com.evritia.skedio.sketch;

/**
 * Special class that exists as a special group of shapes supporting the
 * Visitor model.
 */
public class Group extends Group2
{
	/**
	 * Subclass constructor.
	 */
	public Group( ) 
	{
		super( 0 );
	}
	
	
	@Override
	public boolean isClosed()
	{
		return true;
	}
	
	
	@Override
	public void accept( ShapeListener v, SketchDocument doc, int fgc, int bgc, int mask ) 
	{
		// Hands itself to the listener's drawStyled, passing the colours and mask unchanged.
		v.drawStyled( doc, this, fgc, bgc, mask );
	}
}
