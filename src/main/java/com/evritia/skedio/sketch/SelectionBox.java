package com.evritia.skedio.sketch;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.evritia.skedio.util.GeometryUtils;
import com.evritia.skedio.util.Segment2D;
import com.evritia.skedio.util.Vect2D;
import com.evritia.skedio.util.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to display the selection box for entities.
 * 
 * This class applies to a list of entities. It makes it possible to apply global
 * operations to every entity on the list. This class manages rotation of groups
 * whether or not the entities themselves have an intrinsic rotation.
 */
public class SelectionBox implements VertexContainer
{
	// Bounding rect of entities (angle = 0 is the current rotation)
	private RectF bounds;
	
	// Displayed bounding rect - expanded from bounds to make handles of the
	// bounding region.
	private RectF handleBounds;

	// Shapes in this group (or whose boundaries are being manipulated).
	private ArrayList<Shape> shapes;

	// Handles for the selection box: four corners, four edge midpoints, the
	// rotation handle and the center, all in rotated coordinates.
	private ArrayList<Vertex> handles;

	// This records the current rotation of the selection box in degrees. It is
	// also the rotation that the group as a whole should be rotated by.
	private float rotation;

	/**
	 * Center of the box. Handles and shapes are rotated about this point.
	 */
	private float centerX;
	private float centerY;

	// Slightly modify bounds to display handles and rotated bounds.
	private float handleSize;

	// The transformation is reused in several methods; here it is to avoid
	// repeated object allocations.
	private Matrix transform = new Matrix();
	
	private Path outline = new Path();

	/**
	 * Selection box constructed from the handle size only. Data values are
	 * set to all zeros.
	 * 
	 * @param handleSize
	 */
	private SelectionBox( float handleSize ) 
	{
		this();
		this.handleSize = handleSize;

		bounds = new RectF();
		handleBounds = new RectF();

		// Ten handles, indexed as laid out in updateHandles. Only the center handle, 9, is
		// hidden.
		handles = new ArrayList<Vertex>( 10 );
		
		for( int i = 0; i < 10; i++ ) 
		{
			handles.add( new Vertex( 0, 0 ) );
		}
		handles.get( 9 ).setHidden( true );
	}
	
	
	private SelectionBox() 
	{
		shapes = new ArrayList<Shape>();
	}

	/**
	 * Constructor building a SelectionBox from the data of a Shape.
	 * 
	 * @param shape
	 * @param handleSize
	 */
	public SelectionBox( Shape shape, float handleSize ) 
	{
		this( handleSize );
		this.shapes = new ArrayList<Shape>();
		this.shapes.add( shape );

		fitToShape( shape );
		updateHandles();
	}

	/**
	 * Constructor creating an instance from the given shapes, bounds and
	 * rotation.
	 * 
	 * @param shapes
	 * @param bounds
	 * @param rotation
	 */
	public SelectionBox( ArrayList<Shape> shapes, RectF bounds, float rotation ) 
	{
		// Handles stay at (0, 0) and handleSize at 0 until setHandleSize or refresh runs
		// updateHandles.
		this( 0.0f );
		this.shapes = new ArrayList<Shape>( shapes );
		this.bounds = new RectF( bounds );
		this.rotation = rotation;

		centerX = bounds.centerX();
		centerY = bounds.centerY();
	}
	
	
	public void refresh()
	{
		fitToShapes();
		updateHandles();
	}
	
	
	public void setHandleSize( float size, float h )
	{
		this.handleSize = size;
		
		updateHandles();
	}
	
	
	/**
	 * Adding a shape resets the box to axis-aligned bounds. With one shape present, they first
	 * restart from its plain bounds, dropping the rotation fitToShape took over. A box of more
	 * shapes that was turned restarts from the union of their plain bounds.
	 */
	public void addShape( Shape shape )
	{
		// See if we need to set the original bounding rect.
		if( shapes.size() == 1 )
			// If this is the new shape of two, then the current bounds are 
			// that of the previous shape. 
			bounds.set( shapes.get( 0 ).getBounds() );
		else if( rotation != 0.0f )
			// The bounds lie in the turned frame of the box.
			fitToShapes();
		
		// Now, add this bounds to the original shape.
		RectF rect = shape.getBounds();
		bounds.union( rect.left, rect.top );
		bounds.union( rect.right, rect.bottom );
		
		// Assume this new combination will be rotated fresh.
		rotation = 0.0f;

		centerX = bounds.centerX();
		centerY = bounds.centerY();
		
		shapes.add( shape );
		updateHandles();
	}

	/**
	 * Move a handle to the given position, scaling, rotating or translating
	 * the shapes accordingly.
	 */
	@Override
	public void moveVertex( Vertex vertex, float x, float y ) 
	{
		// x and y are the handle's target position, not an offset. Each edge or corner handle is
		// paired with the opposite one, which stays fixed while scaling.
		switch( this.handles.indexOf( vertex ) )
		{
		case 0:
			moveHandle( 2, 0, vertex, x, y );
			break;
		case 1:
			moveHandle( 3, 1, vertex, x, y );
			break;
		case 2:
			moveHandle( 0, 2, vertex, x, y );
			break;
		case 3:
			moveHandle( 1, 3, vertex, x, y );
			break;
		case 4:
			moveHandle( 6, 4, vertex, x, y );
			break;
		case 5:
			moveHandle( 7, 5, vertex, x, y );
			break;
		case 6:
			moveHandle( 4, 6, vertex, x, y );
			break;
		case 7:
			moveHandle( 5, 7, vertex, x, y );
			break;
		case 8:		// rotation handle, moved to x, y
			// The angle from the center to the target, plus 90 because the rotation handle sits
			// straight above the center, minus the current rotation, gives the increment. Example:
			// rotation 0 and a target directly right of the center give 90.
			float roc = (float) Math.toDegrees( Math.atan2(
					y - centerY, x - centerX
			) ) + 90.0f - rotation;
			
			for( Shape si : shapes )
			{
				si.rotate( roc, centerX, centerY );
			}
			rotation += roc;
			break;
		case 9:
			// Returns here because translate has already updated the handles.
			translate( x - vertex.getPosition().x, y - vertex.getPosition().y );
			return;
		default:
			// Unsupported Handle!
			break;
		}
		
		updateHandles();
	}
	
	
	private void moveHandle( int baseHandle, int newHandle, Vertex handle, float x, float y )
	{
		float dx = 0;
		float dy = 0;
		
		// Handles lie handleSize outside bounds, and this offset points from the dragged handle
		// inward onto the edge it stands for. Handles 0, 3 and 4 get +x, and 0, 1 and 5 get +y.
		// Handles 5 and 7 have no x part, and 4 and 6 no y part.
		if( (newHandle != 5) && (newHandle != 7) )
		{
			dx = (newHandle == 4 || newHandle == 0 || newHandle == 3) ? handleSize : -handleSize;
		}
		if( (newHandle != 4) && (newHandle != 6) )
		{
			dy = (newHandle == 5 || newHandle == 0 || newHandle == 1) ? handleSize : -handleSize;
		}
		float[] offsets = new float[] { dx, dy };
		
		Matrix m = transform;
		m.setRotate( rotation );
		// Rotated, since the handles are in rotated coordinates.
		m.mapVectors( offsets );
		
		Vect2D offset = new Vect2D( offsets[0], offsets[1] );

		// Compute the base point of the scaling: the handle opposite the one
		// being dragged, moved back by the handle offset.
		Vect2D basePt = new Vect2D( handles.get( baseHandle ).getPosition() );
		// Subtracting the same offset from the opposite handle also lands on the bounds, on the
		// far side.
		basePt.subtract( offset );
		
		Vect2D destPt = new Vect2D( x, y );
		destPt.add( offset );

		Vect2D movedHandlePt = new Vect2D( handle.getPosition() );
		movedHandlePt.add( offset );

		// This is the line segment being scaled.
		Segment2D segment = new Segment2D( basePt, movedHandlePt );
		
		// A zero-length segment would divide by zero in scaleFactor.
		if( GeometryUtils.isNearZero( segment.length() ) )
			return;
		
		// Project the destination onto the segment, then measure the
		// destination and the moved handle from the base point.
		destPt.set( GeometryUtils.projectOntoLine( destPt, segment ) );
		destPt.subtract( basePt );
		movedHandlePt.subtract( basePt );

		// Bail out if the projection lies on the opposite side of the base.
		if( Vect2D.dot( movedHandlePt, destPt ) < 0 )
			return;

		// Lower limits of the scale, so the box cannot shrink to nothing.
		float limitScaleX = Math.min( handleSize / bounds.width() / 2.0f, 1.0f );
		float limitScaleY = Math.min( handleSize / bounds.height() / 2.0f, 1.0f );

		float scaleFactor = destPt.length() / movedHandlePt.length();
		float scaleX, scaleY;

		// If we are moving a handle at the top, bottom, left, or right, then
		// we'll choose a scale along the proper axis. If we are at a corner,
		// scale along both.
		if( (newHandle == 4) || (newHandle == 6) ) 
		{	// we scale in the X-dimension only
			scaleX = scaleFactor;
			scaleX = Math.max( scaleX, limitScaleX );
			scaleY = 1.0f;
		}
		else if( (newHandle == 5) || (newHandle == 7) ) 
		{ // we scale in the Y-dimension only
			scaleX = 1.0f;
			scaleY = scaleFactor;
			scaleY = Math.max( scaleY, limitScaleY );
		}
		else
		{  // else, we scale both
			scaleX = scaleY = scaleFactor;
			// Corners scale both axes alike, limited by the smaller of the two minimums.
			scaleX = Math.max(scaleX, Math.min( limitScaleX, limitScaleY ) );
			scaleY = scaleX;
		}

		// Rotate into the box's frame, scale about the fixed base, then rotate back, so scaling
		// follows the box axes rather than the screen axes.
		m.setRotate( -rotation, basePt.x, basePt.y);
		m.postScale( scaleX, scaleY, basePt.x, basePt.y);
		m.postRotate(  rotation, basePt.x, basePt.y);
		
		// Apply the scaling to every shape.
		for( Shape i : shapes )
		{
			i.transform( m );
		}
		
		// Update the unrotated bounds on the sides that were scaled.
		if( (newHandle != 5) && (newHandle != 7) )
		{
			// Left-side handles move the left edge and keep the right. The others move the right
			// edge.
			if( (newHandle == 4) || (newHandle == 0) || (newHandle == 3) )
				bounds.left = bounds.right - (bounds.right - bounds.left) * scaleX;
			else
				bounds.right = bounds.left + (bounds.right - bounds.left) * scaleX;
		}
		
		if( (newHandle != 4) && (newHandle != 6) )
		{
			if( (newHandle == 5) || (newHandle == 0) || (newHandle == 1) )
				bounds.top = bounds.bottom - scaleY * (bounds.bottom - bounds.top);
			else
				bounds.bottom = bounds.top + scaleY * (bounds.bottom - bounds.top);
		}
		
		// Scaling about the base moves the center, so the bounds are re-expressed about the new
		// one.
		recomputeBounds();
	}
	
	/**
	 * Get the unrotated bounding rect of the selection.
	 */
	public RectF getBounds() 
	{
		// Returns the live rect, so changes to it change the box.
		return bounds;
	}

	/**
	 * Translate the selection bounding box by a dimension.
	 * 
	 * @param dx float X Dimension of the translation.
	 * @param dy float Y Dimension of the translation.
	 */
	public void translate( float dx, float dy ) 
	{
		for( Shape si : shapes )
		{
			si.translate( dx, dy );
		}
		bounds.offset( dx, dy );

		centerX += dx;
		centerY += dy;
		
		updateHandles();
	}

	/**
	 * Remove the item from the selection and refit the box to the remaining
	 * shapes.
	 * 
	 * @param item The item to be removed.
	 */
	public void removeShape( Shape item ) 
	{
		shapes.remove( item );
		refresh();
	}

	/**
	 * Flip horizontally
	 */
	public void flipHorizontal() 
	{
		for( Shape si : shapes )
		{
			si.flipHorizontal( centerX, centerY );
		}

		// Example: 30 becomes 330. A negative rotation such as -30 becomes 390 and is brought back
		// to 30.
		rotation = 360.0f - rotation;
		if( rotation > 360 )
			rotation -= 360;	// one or zero times
		
		updateHandles();
	}

	/**
	 * Flip vertically
	 */
	public void flipVertical() 
	{
		for( Shape si : shapes )
		{
			si.flipVertical( centerX, centerY );
		}

		// Example: 30 becomes 150.
		rotation = 180.0f - rotation;
		if( rotation > 360 )
			rotation -= 360;	// one or zero times
		
		updateHandles();
	}
	
	
	private void updateHandles() 
	{
		handleBounds.set( bounds );
		handleBounds.inset( -handleSize, -handleSize );
		
		// The order of these points fixes the handle indices used by moveVertex and moveHandle:
		// corners 0-3 clockwise from top-left, edges 4 left, 5 top, 6 right, 7 bottom, 8 rotation,
		// 9 center.
		float[] pp = {
				// corners clockwise about the box.
				handleBounds.left,			handleBounds.top,
				handleBounds.right,			handleBounds.top,
				handleBounds.right,			handleBounds.bottom,
				handleBounds.left,			handleBounds.bottom,
				// next, edge points clockwise about the box. start left and top.
				handleBounds.left,			handleBounds.centerY(),
				handleBounds.centerX(),		handleBounds.top,
				handleBounds.right,			handleBounds.centerY(),
				handleBounds.centerX(),		handleBounds.bottom,
				// A point above the top center for rotation.
				handleBounds.centerX(),		handleBounds.top - 2 * handleSize,
				// Center
				handleBounds.centerX(),		handleBounds.centerY()
		};
				
		// Rotate the handles about the center.
		transform.setRotate( rotation, centerX, centerY );
		transform.mapPoints( pp );
		for( int i = 0; i < handles.size(); i++ )
		{
			handles.get( i ).setPosition( pp[i*2], pp[i*2+1] );
		}
	}


	public boolean contains( float x, float y )
	{
		float[] pps = {
				x, y
		};
		// Test in the unrotated frame of the box.
		transform.setRotate(  - rotation, centerX, centerY );
		transform.mapPoints( pps );
		// Uses handleBounds, so the handle margin counts as inside. It is only as current as the
		// last updateHandles.
		return handleBounds.contains( pps[0], pps[1] );
	}


	@Override
	public List<Vertex> getVertices() 
	{
		return handles;
	}
	
	
	/**
	 * Fit the bounds around the shape in the shape's own rotation, so the
	 * box takes over the rotation of the shape.
	 * 
	 * @param i Shape we're computing to fit to.
	 */
	private void fitToShape( Shape i ) 
	{
		bounds.set( i.getBounds() );
		
		centerX = bounds.centerX();
		centerY = bounds.centerY();

		
		rotation = i.getRotation();
		if( rotation != 0 )
		{
			// Bounds are recomputed in the shape's unrotated frame, about the centre of its
			// axis-aligned bounds. recomputeBounds then recentres them.
			transform.setRotate( - rotation, centerX, centerY );

			i.computeBounds( bounds, transform );
			recomputeBounds();
		} 
	}

	/**
	 * Update the bounds, center and rotation to bound the shapes as they have
	 * been individually bounded.
	 */
	private void fitToShapes() 
	{
		// More than one shape, or none, gives the axis-aligned union with rotation 0. With none,
		// the bounds are kept and only the center is reset.
		if( shapes.size() == 1 )
		{
			fitToShape( shapes.get( 0 ) );
		}
		else
		{
			boolean first = true;
			for( Shape si : shapes )
			{
				RectF r = si.getBounds();
				if( first )
				{
					bounds.set( r );
					first = false;
				}
				else
				{
					bounds.union( r.left, r.top );
					bounds.union( r.right, r.bottom );
				}
			}
			rotation = 0.0f;

			centerX = bounds.centerX();
			centerY = bounds.centerY();
		}
	}
	
	
	/*
	 * Recompute the center from the rotated bounds, then store the bounds
	 * unrotated about the new center.
	 */
	private void recomputeBounds() 
	{
		float[] pp = {
				bounds.left, bounds.top,
				bounds.right, bounds.bottom
		};
		// The stored corners are mapped about the old center to their true positions. Their
		// midpoint is the new center, and mapping back about it gives unrotated bounds again.
		transform.setRotate( rotation, centerX, centerY );
		transform.mapPoints( pp );
		centerX = 0.5f * (pp[0] + pp[2]);
		centerY = 0.5f * (pp[1] + pp[3]);

		transform.setRotate( -rotation, centerX, centerY );
		transform.mapPoints( pp );
		bounds.set( pp[0], pp[1], pp[2], pp[3] );
	}

	/**
	 * The rotation of the selection box.
	 * 
	 * @return The angle of rotation in degrees.
	 */
	public float getRotation() 
	{
		return rotation;
	}
	
	/**
	 * Get the shapes in this selection rect.
	 */
	public ArrayList<Shape> getShapes() 
	{
		// Returns the live list.
		return shapes;
	}
}
