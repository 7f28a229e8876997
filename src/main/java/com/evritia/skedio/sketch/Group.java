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
	
	
	/**
	 * Copy constructor; the children are copied as Group2 copies them.
	 */
	public Group( Group template )
	{
		super( template );
	}
	
	
	@Override
	public Group2 duplicate()
	{
		return new Group( this );
	}
	
	
	@Override
	public boolean isClosed()
	{
		return true;
	}
	
	
	@Override
	public void accept( ShapeListener v, SketchDocument doc, int baseOrder, int upperOrder, int step ) 
	{
		// Hands itself to the listener's shiftLayerOrders, passing the range and step unchanged.
		v.shiftLayerOrders( doc, this, baseOrder, upperOrder, step );
	}
}
