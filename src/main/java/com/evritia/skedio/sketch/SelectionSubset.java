package com.evritia.skedio.sketch;

import java.util.Iterator;

/**
 * A ShapesSubset that marks the items it contains as selected while they are
 * in it, and clears that mark when they are removed or the subset is
 * cleared.
 */
public class SelectionSubset extends ShapesSubset 
{
	/**
	 * Mark the entity inserted into the node as selected.
	 */
	@Override
	protected void insertIntoNode( Node node, SketchItem entity ) 
	{
		// The selected flag serves as the selection mark while the item is in the subset.
		entity.setSelected( true );
		super.insertIntoNode( node, entity );
	}
	
	
	@Override
	protected void removeFromNode( Node node, SketchItem entity ) 
	{
		entity.setSelected( false );
		super.removeFromNode( node, entity );
	}
	
	
	@Override
	public void clear() 
	{
		// Marks are cleared before super.clear, while the entities can still be iterated.
		Iterator<SketchItem> i = super.entityIterator();
		SketchItem e;
		while( i.hasNext() ) 
		{
			e = i.next();
			if( e instanceof Group2 ) 
			{
				clearSelection( (Group2)e );
			} 
			else 
			{
				e.setSelected( false );
			}
		}
		super.clear();
	}
	
	
	private void clearSelection( Group2 e ) 
	{
		e.setSelected( false );
		for( SketchItem sketchItem : e.getChildren() ) 
		{
			// Children already cleared are skipped, along with everything under them.
			if( sketchItem.isSelected() == true ) 
			{
				if( sketchItem instanceof Group2 ) 
				{
					clearSelection( (Group2)sketchItem );
				}
				else 
				{
					sketchItem.setSelected( false );
				}
			}
		}
	}
}
