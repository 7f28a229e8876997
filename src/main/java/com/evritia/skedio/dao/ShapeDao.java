/*
 * Reads and writes sketch shapes as rows of the "shape" table, keyed by sketch_id and id, with
 * group_id and z_index giving each shape's place in the drawing order. insertShape and updateShape
 * turn a shape into column values through putShapeValues. That method packs booleans, cap, join
 * and text style into one "flags" integer, colour and alpha into "color", and dash and arrow ids
 * into "line_type_id". It stores geometry either as a serialized vertex list or as a float matrix.
 * loadShapes undoes the same packing, so the bit layouts on both sides must stay in step. The
 * other methods shift z_index values within a group, move a group's rows, delete rows, or export
 * and copy a sketch's rows.
 */
package com.evritia.skedio.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;

import com.evritia.schedios.ScBitmap;
import com.evritia.schedios.geometry.Span;
import com.evritia.skedio.sketch.Ellipse;
import com.evritia.skedio.sketch.ImageElement;
import com.evritia.skedio.sketch.IntPair;
import com.evritia.skedio.sketch.PolyCurve;
import com.evritia.skedio.sketch.PolyLine;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.StrokeStyle;
import com.evritia.skedio.sketch.TextElement;
import com.evritia.skedio.sketch.TextStyle;
import com.evritia.skedio.sketch.Transformable;
import com.evritia.skedio.symbols.ArrowHead;
import com.evritia.skedio.symbols.DashPattern;
import com.evritia.skedio.symbols.FontFamily;
import com.evritia.skedio.util.DbFileUtils;
import com.evritia.skedio.util.Vertex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShapeDao {

	/**
	 * Alignment codes live in bits 20-21 of flags; 0 (left) is also the fallback on both the write
	 * and the read side.
	 */
	private final int ALIGN_LEFT = 0;
	private final int ALIGN_CENTER = 1;
	private final int ALIGN_RIGHT = 2;
	
	
	/**
	 * Cap codes are stored in bits 4-5 of flags.
	 */
	private final int CAP_BUTT = 0;
	private final int CAP_ROUND = 1;
	private final int CAP_SQUARE = 2;
	
	/**
	 * Join codes are stored in bits 6-7 of flags.
	 */
	private final int JOIN_BEVEL = 0;
	private final int JOIN_MITER = 1;
	private final int JOIN_ROUND = 2;
	
	private final int DEFAULT_CAP = 1;
	
	private final int NO_VALUE = -1;
	private final int NO_INDEX = -1;
	
	/**
	 * SELECT * is read by column name in loadShapes, so column order does not matter there.
	 */
	private final String SELECT_SHAPES_QUERY = "SELECT * FROM shape WHERE sketch_id = ?";
	
	private final String MAX_ID_QUERY =
		"SELECT max(id) FROM shape WHERE sketch_id = ?";
	
	/**
	 * As an aggregate, this query returns one row even when the group has no shapes.
	 */
	private final String Z_INDEX_RANGE_QUERY =
		"SELECT min(z_index), max(z_index) FROM shape WHERE sketch_id = ?" +
			" AND group_id = ?";
	/**
	 * The column list is positional and must match the shape table's layout. The first %d replaces
	 * sketch_id with the target sketch, and %s names the other database's schema; ids, z-order and
	 * groups are copied unchanged.
	 */
	private final String COPY_SHAPES_SQL =
		"INSERT INTO shape SELECT %d, id, z_index, group_id, type, bitmap_id," +
			" line_type_id,  font_typeface_id, color, width, font_size, flags," +
			" rotation, vertices, text, datum FROM %s.shape WHERE sketch_id = %d";
	
	/**
	 * The constant 1 takes the place of sketch_id. quote() turns the text and blob columns into
	 * SQL literals for the CSV output.
	 */
	private final String EXPORT_SHAPES_QUERY = "SELECT 1, id, z_index," +
		" group_id, quote(type), bitmap_id, line_type_id, font_typeface_id" +
		", color, width, font_size, flags, rotation, quote(vertices), quote(text)" +
		", quote(datum) FROM shape" +
		" WHERE sketch_id = ?";
	
	private final String SHIFT_Z_RANGE_SQL = "UPDATE shape SET" +
		" z_index = z_index + %d WHERE sketch_id = %d AND group_id = %d" +
		" AND z_index >= %d AND z_index <= %d";
	
	private final String SHIFT_Z_FROM_SQL = "UPDATE shape SET" +
		" z_index = z_index + %d WHERE sketch_id = %d AND group_id = %d" +
		" AND z_index >= %d";
	
	private SQLiteDatabase db;
	
	public ShapeDao(SQLiteDatabase db){
		super();
		this.db = db;
		
	}
	
	/**
	 * Any alignment other than CENTER or RIGHT is stored as left.
	 */
	private int alignToCode(Align align){
		int alignCode = ALIGN_LEFT;
		
		switch(align){
		case CENTER:
			alignCode = ALIGN_CENTER;
			break;
		case RIGHT:
			alignCode = ALIGN_RIGHT;
			break;
		}
		return alignCode;
		
	}
	
	/**
	 * Any cap other than BUTT or SQUARE is stored as round.
	 */
	private int capToCode(Cap cap){
		int capCode = CAP_ROUND;
		
		switch(cap){
		
		case BUTT:
			capCode = CAP_BUTT;
			break;
		case SQUARE:
			capCode = CAP_SQUARE;
			break;
			
		}
		
		return capCode;
		
	}
	
	/**
	 * Any join other than BEVEL or MITER is stored as round.
	 */
	private int joinToCode(Join join){
		int joinCode = JOIN_ROUND;
		
		switch (join){
		
		case BEVEL:
			joinCode = JOIN_BEVEL;
			break;
		
		case MITER:
			joinCode = JOIN_MITER;
			break;
		}
		
		return joinCode;
	}
	
	
	// Packs shape, line and text properties into the single "flags" column
	private int packFlags(boolean reversed, boolean closed, boolean scaled,
			int cap, int join, 
			boolean bold, boolean italic, boolean underlined, boolean strikethrough,
			int align){
		// Bit 0 is reversed, bit 1 closed, bit 2 scaled, bits 4-5 cap, bits 6-7 join, bits 16-19
		// bold, italic, underline and strikethrough, and bits 20-21 align. Example: a closed shape
		// with round cap (1) and miter join (1) gives 2 | 16 | 64 = 82.
		int flags = 0;

		if(reversed){
			flags |= 1;
		}

		if(closed){
			flags |= 2;
		}

		if(scaled){
			flags |= 4;
		}

		//lineproperties

		flags |= (cap << 4);


		flags |= (join << 6);

		//text
		if(bold){
			flags |= 1 << 16;
		}

		if(italic){
			flags |= 1 << 17;
		}

		if(underlined){
			flags |= 1 << 18;
		}

		if(strikethrough){
			flags |= 1 << 19;
		}

		flags |= (align << 20);


		return flags;
	}

	/**
	 * Transformable shapes store their matrix in datum and leave vertices null; all other shapes
	 * store serialized vertices and leave datum null. If that encoding yields null, the method
	 * returns before adding any column, so the caller writes only the values it put in beforehand.
	 */
	private void putShapeValues(ContentValues values, Shape shape){
		byte[] vertices = null;
		byte[] datum = null;

		if(shape instanceof Transformable){
			datum = floatsToBytes(((Transformable)shape).getMatrix());
			
			if(datum == null){
				return;
			}
		}else{
			vertices = serializeVertices(shape.getVertices());
			
			if(vertices == null){
				return;
			}
		}


		values.put("vertices", vertices);
		values.put("datum", datum);
		
		// Colour and alpha are packed together; loadShapes splits them apart again.
		values.put("color", packColor(shape.getFill().getFirst(), shape.getFill().getSecond()));
		values.put("rotation", shape.getRotation());

		if(shape instanceof TextElement){

			values.put("bitmap_id", 0);
			values.put("line_type_id", 0);
			values.put("width", 0);


			TextStyle textStyle = ((TextElement)shape).getTextStyle();

			float fontSize = textStyle.getSize();
			String text = ((TextElement)shape).getText();

			int typefaceId = textStyle.getFont().getId();
			values.put("font_typeface_id", typefaceId);
			values.put("font_size", fontSize);
			// Text rows pass cap and join as 0, so on reload their stroke style gets a butt cap
			// and a bevel join.
			values.put("flags", packFlags(shape.isReversed(), shape.isClosed(), false, 0, 0,
					textStyle.isBold(), textStyle.isItalic(), textStyle.isUnderline(),
					textStyle.isStrikethrough(),
					alignToCode(textStyle.getAlign())));
			values.put("text", text);

		}else if (shape instanceof ImageElement){

			ScBitmap image = ((ImageElement)shape).getImage();

			// Stores the bitmap's index, which loadShapes uses as the key into its bitmap map; 0
			// when there is no image.
			values.put("bitmap_id", image != null ? image.getIndex() : 0);
			values.put("line_type_id", 0);
			values.put("width", 0);
			values.put("font_typeface_id", 0);
			values.put("font_size", 0);
			values.put("flags", packFlags(shape.isReversed(), shape.isClosed(), false, 0, 0,
					false, false, false, false, 0));



		}else{

			StrokeStyle strokeStyle = shape.getStyle();

			DashPattern dashPattern = strokeStyle.getOutlineSymbol();
			int dashPatternId = dashPattern != null ? dashPattern.getId() : 0;

			ArrowHead arrowHead1 = strokeStyle.getStartSymbol();
			int arrowHead1Id = arrowHead1 != null ? arrowHead1.getId() : 0;

			ArrowHead arrowHead2 = strokeStyle.getEndSymbol();
			int arrowHead2Id =  arrowHead2 != null ? arrowHead2.getId() : 0;


			values.put("bitmap_id", 0);
			values.put("line_type_id", packLineType(dashPatternId, arrowHead1Id,
					arrowHead2Id));
			values.put("width", strokeStyle.getStrokeWidth());
			values.put("font_typeface_id", 0);
			values.put("font_size", 0);
			values.put("flags", packFlags(shape.isReversed(), shape.isClosed(), 
					strokeStyle.getScaled(), capToCode(strokeStyle.getCap()),
					joinToCode(strokeStyle.getJoin()),
					false, false, false, false, 0));
		}

	}
	
	/**
	 * Uses Java object serialization. loadShapes casts the result back to LinkedList, so a row
	 * only reloads if the list written here deserializes as a LinkedList. Any exception yields
	 * null.
	 */
	private byte[] serializeVertices(List<Vertex> vertices){
		try{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(vertices);
			oos.close();
			return os.toByteArray();
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Four big-endian bytes per float, the ByteBuffer default; for example, 9 matrix values become
	 * 36 bytes. bytesToFloats uses the same order, so the two round-trip.
	 */
	private byte[] floatsToBytes(float[] floats){
		ByteBuffer byteBuffer = ByteBuffer.allocate(floats.length * 4);
		FloatBuffer fb = byteBuffer.asFloatBuffer();
		fb.put(floats);
		return byteBuffer.array();
	}
	
	/**
	 * The float count is bytes.length / 4; leftover bytes beyond a multiple of four are ignored.
	 */
	private float[] bytesToFloats(byte[] bytes){
		FloatBuffer buffer = ByteBuffer.wrap(bytes).asFloatBuffer();
		float[] floats = new float[buffer.remaining()];
		buffer.get(floats);
		
		return floats;
		
		
	}
	
	/**
	 * Keeps the low 24 RGB bits and puts alpha in the top byte. Example: rgb 0xFF112233 with alpha
	 * 0x80 gives 0x80112233.
	 */
	private int packColor(int rgb, int alpha){
		return (rgb & 0x00ffffff) | (alpha << 24);
		
	}
	
	/**
	 * The dash pattern id is the low 16 bits written by packLineType.
	 */
	private int lineTypeId(int packedLineType){
		return (packedLineType & 0x0000ffff);
	}
	
	// Dash pattern id in the low 16 bits, arrow head ids in bits 16-23 and 24-31
	private int packLineType(int typeId, int startArrowTypeId,
			int endArrowTypeId){
		// Example: dash 3, start arrow 1 and end arrow 2 give 0x02010003. Arrow ids are masked to
		// 8 bits and dash ids to 16.
		return (typeId & 0x0000ffff) |
				((startArrowTypeId & 0x000000ff) << 16) |
				((endArrowTypeId & 0x000000ff) << 24);
	}
	
	private int unpackArrowStart(int packedLineType){
		return (packedLineType & 0x00ff0000) >> 16;
		
	}
	
	private int unpackArrowEnd(int packedLineType){
		return (packedLineType & 0xff000000) >> 24;
		
	}
	
	private boolean hasReversedFlag(int flags){
		return (flags & 1) == 1;
	}
	
	private boolean hasClosedFlag(int flags){
		return (flags & 2) == 2;
		
	}
	
	private boolean hasScaledFlag(int flags){
		return (flags & 4) == 4;
	}
	
	private boolean hasBoldFlag(int flags){
		return (flags & (1 << 16)) == (1 << 16);
	}
	
	private boolean hasItalicFlag(int flags){
		return (flags & (1 << 17)) == (1 << 17);
	}
	
	private boolean hasUnderlineFlag(int flags){
		return (flags & (1 << 18)) == (1 << 18);
	}
	
	private boolean hasStrikethroughFlag(int flags){
		return (flags & (1 << 19)) == (1 << 19);
	}
	
	private int getAlignCode(int flags){
		// Two bits give codes 0-3; code 3 reads back as left through alignFromCode.
		return (flags >> 20) & 3;
		
	}
	
	/**
	 * Unknown codes fall back to round, matching the default in capToCode.
	 */
	private Cap capFromCode(int capCode){
		return capCode == CAP_BUTT ? Cap.BUTT : capCode == CAP_SQUARE ? Cap.SQUARE : Cap.ROUND;
	}
	
	private Join joinFromCode(int joinCode){
		return joinCode == JOIN_BEVEL ? Join.BEVEL : joinCode == JOIN_MITER ? Join.MITER : Join.ROUND;
	}
	
	private Align alignFromCode(int alignCode){
		Align align = Align.LEFT;
		switch(alignCode){
		
		case ALIGN_CENTER:
			align = Align.CENTER;
			break;
		case ALIGN_RIGHT:
			align = Align.RIGHT;
			break;
		}
		
		return align;
		
	}
	
	/**
	 * Returns the lowest and highest z_index in the group, or (0,0) when the cursor has no row.
	 */
	public Span getZIndexRange(int sketchId, int groupId){
		Cursor c = db.rawQuery(Z_INDEX_RANGE_QUERY,
			new String[]{Integer.toString(sketchId), Integer.toString(groupId)});
		Span range = c.moveToNext() ? new Span(c.getInt(0),c.getInt(1)):
			new Span(0,0);
		c.close();
		return range;		
	}

	/**
	 * Builds shapes in cursor order; there is no ORDER BY, so drawing order comes from setOrder,
	 * not list position. A row is skipped if its image is missing from bitmapMap, if its type is
	 * UNKNOWN, or if its vertices fail to deserialize. A type string that is not a ShapeType name
	 * makes valueOf throw.
	 */
	public ArrayList<Shape> loadShapes(int sketchId, 
			Map<Integer, ScBitmap> bitmapMap){
		
		Cursor c = db.rawQuery(SELECT_SHAPES_QUERY,
				new String[]{Integer.toString(sketchId)});
		
		ArrayList<Shape> shapes = new ArrayList<Shape>(c.getCount());
		
		while(c.moveToNext()){
			int shapeId = c.getInt(c.getColumnIndex("id"));
			int groupId = c.getInt((c.getColumnIndex("group_id")));
			int zIndex = c.getInt(c.getColumnIndex("z_index"));
			
			ShapeType type = ShapeType.valueOf(c.getString(c.getColumnIndex("type")));
			int packedLineType = c.getInt(c.getColumnIndex("line_type_id"));
			int flags = c.getInt(c.getColumnIndex("flags"));
			int color = c.getInt(c.getColumnIndex("color"));
			float strokeWidth = c.getFloat(c.getColumnIndex("width"));
			float rotation = c.getFloat(c.getColumnIndex("rotation"));

			byte[] vertices = c.getBlob(c.getColumnIndex("vertices"));
			byte[] datum = c.getBlob(c.getColumnIndex("datum"));

			Shape shape = null;

			switch(type){

			case IMAGE:
				int bitmapId = c.getInt(c.getColumnIndex("bitmap_id"));

				ScBitmap image = bitmapMap.get(bitmapId);
				if(image == null){
					continue;
				}
				// Each image row that loads calls retain on its bitmap, so a bitmap shared by
				// several rows is retained once per row.
				image.retain();

				shape = new ImageElement(shapeId, image);

				break;

			// LINE and RECT rows are rebuilt as PolyLine, the same class as POLYLINE.
			case LINE:
			case ELLIPSE:
			case POLYCURVE:
			case POLYLINE:
			case RECT:
				if(type == ShapeType.ELLIPSE){
					shape = new Ellipse(shapeId);
				}else if(type == ShapeType.POLYCURVE){
					shape = new PolyCurve(shapeId);
				}else {
					shape = new PolyLine(shapeId);
				}


				break;

			case TEXT:
				String text = c.getString(c.getColumnIndex("text"));
				float fontSize = c.getFloat(c.getColumnIndex("font_size"));

				TextStyle textStyle = new TextStyle();
				textStyle.setSize(fontSize);
				textStyle.setFont(FontFamily.familiesById.get(c.getInt(
						c.getColumnIndex("font_typeface_id"))));

				textStyle.setBold(hasBoldFlag(flags));
				textStyle.setItalic(hasItalicFlag(flags));
				textStyle.setUnderline(hasUnderlineFlag(flags));
				textStyle.setStrikethrough(hasStrikethroughFlag(flags));
				textStyle.setAlign(alignFromCode(getAlignCode(flags)));

				shape = new TextElement(shapeId, text);

				((TextElement)shape).applyStyle(textStyle);

				
				break;

			default:
				continue;

			}

			shape.setParentId(groupId);
			shape.setOrder(zIndex);
			
			shape.setReversed(hasReversedFlag(flags));
			shape.setClosed(hasClosedFlag(flags));

			IntPair fill = new IntPair();
			// The stored top byte is alpha, so OR-ing with 0xff000000 gives the opaque colour and
			// Color.alpha gives the alpha. Example: 0x80112233 becomes first 0xFF112233 and second
			// 0x80.
			fill.setFirst(0xff000000 | color);
			fill.setSecond(Color.alpha(color));

			shape.applyColor(fill);
			shape.setRotation(rotation);

			// The matrix is applied only when datum is present; non-transformable rows have datum
			// null.
			if(shape instanceof Transformable){
				if(datum != null){
					((Transformable)shape).setMatrix(bytesToFloats(datum));
				}
			}

			try{

				if(vertices != null){
					ByteArrayInputStream is = new ByteArrayInputStream(vertices);
					ObjectInputStream ois = new ObjectInputStream(is);
					LinkedList<Vertex> verticesList = 
							(LinkedList<Vertex>)ois.readObject();
					ois.close();
					shape.setVertices(verticesList);

				}
			}catch(Exception ex){
				ex.printStackTrace();
				continue;
			}

			// Every loaded shape gets a stroke style, text and images included, built from the
			// zero width and ids those rows store.
			StrokeStyle strokeStyle = new StrokeStyle();
			
			strokeStyle.setStrokeWidth(strokeWidth);
			strokeStyle.setOutlineSymbol(DashPattern.patterns.get(lineTypeId(packedLineType)));
			strokeStyle.setStartSymbol(ArrowHead.arrowHeads.get(unpackArrowStart(packedLineType)));
			strokeStyle.setEndSymbol(ArrowHead.arrowHeads.get(unpackArrowEnd(packedLineType)));
			strokeStyle.setScaled(hasScaledFlag(flags));
			// Bits 4-5 hold the cap and bits 6-7 the join, as packed by packFlags.
			strokeStyle.setCap(capFromCode((flags >> 4) & 3));
			strokeStyle.setJoin(joinFromCode((flags >> 6) & 3));

			shape.applyStyle(strokeStyle);

			shapes.add(shape);

		}

		c.close();

		return shapes;
		
	}
	
	/**
	 * Removes every shape row of the sketch in a single delete.
	 */
	public void deleteSketchShapes(int sketchId){
		String[] args = new String[]{Integer.toString(sketchId)};
		db.delete("shape", "sketch_id = ?", args);
		
		
	}
	
	/**
	 * Deletes one row by sketch and id; the z_index values of the remaining shapes are left as
	 * they are.
	 */
	public void deleteShape(int sketchId, int shapeId, int zIndex){

		String[] params = new String[]{Integer.toString(sketchId),
				Integer.toString(shapeId)};

		db.delete("shape", "sketch_id = ? AND id = ?", params);


		
	}
	
	/**
	 * Adds shiftAmount to every z_index at or above bound within the group. Example: bound 5 and
	 * amount 1 turn 5, 6, 7 into 6, 7, 8, leaving 5 free.
	 */
	public void shiftZIndexFrom(int sketchId, int groupId, int bound,
			int shiftAmount){
		SQLiteStatement statement =
			db.compileStatement("UPDATE shape SET z_index = z_index + ?" +
					" WHERE sketch_id = ? AND group_id = ? AND z_index >= ?");
		
		statement.bindLong(1, shiftAmount);
		statement.bindLong(2, sketchId);
		statement.bindLong(3, groupId);
		statement.bindLong(4, bound);
		
		statement.executeUpdateDelete();
		statement.close();
		
		
	}
	
	/**
	 * Both bounds are inclusive, so the shift hits rows with bound1 <= z_index <= bound2.
	 */
	public void shiftZIndexRange(int sketchId, int groupId, int bound1, int bound2,
			int shiftAmount){
		
		SQLiteStatement statement =
				db.compileStatement("UPDATE shape SET z_index = z_index + ?" +
						" WHERE sketch_id = ? AND group_id = ? AND z_index >= ?" +
						" AND z_index <= ?");
			
		statement.bindLong(1, shiftAmount);
		statement.bindLong(2, sketchId);
		statement.bindLong(3, groupId);
		statement.bindLong(4, bound1);
		statement.bindLong(5, bound2);
		
		statement.executeUpdateDelete();
		statement.close();
		
		
	}
	
	/**
	 * Rewrites only the geometry, style and content columns; group_id, z_index and type keep their
	 * stored values.
	 */
	public void updateShape(int sketchId, Shape shape){

		ContentValues values = new ContentValues();
		putShapeValues(values, shape);
		
		
		String[] args = new String[]{Integer.toString(sketchId),
				Integer.toString(shape.getId())};
		db.update("shape", values, "sketch_id = ? AND id = ?", args);
		
		
		
	}
	
	public void insertShape(int sketchId, Shape shape, boolean replace){

		ShapeType type;
		// PolyCurve is tested before PolyLine, so a shape matching both is stored as POLYCURVE.
		if (shape instanceof PolyCurve){
			type = ShapeType.POLYCURVE;
		}else if(shape instanceof PolyLine){
			type = ShapeType.POLYLINE;
		}
		else if(shape instanceof Ellipse){
			type = ShapeType.ELLIPSE;	
		}
		else if(shape instanceof TextElement){
			type = ShapeType.TEXT;
		}else if(shape instanceof ImageElement){
			type = ShapeType.IMAGE;
		}else{
			type = ShapeType.UNKNOWN;
		}

		ContentValues values = new ContentValues();
		values.put("sketch_id", sketchId);
		values.put("id", shape.getId());
		values.put("group_id", shape.getParentId());
		values.put("z_index", shape.getOrder());
		values.put("type", type.toString());
		
		putShapeValues(values, shape);

		// With replace set, a row with the same key is overwritten; otherwise a conflict leaves
		// the existing row and no row is inserted.
		db.insertWithOnConflict("shape", null, values, replace ?
				SQLiteDatabase.CONFLICT_REPLACE : 
					SQLiteDatabase.CONFLICT_NONE);
		
		
	}

	public void exportShapes(File csvFile, int sketchId){
		String[] args = new String[]{Integer.toString(sketchId)};
		Cursor c = db.rawQuery(EXPORT_SHAPES_QUERY, args);
		
		DbFileUtils.writeCursorToCsv(c, csvFile);

	}
	
	/**
	 * schemaName must name a database attached to this connection. Locale.US keeps the formatted
	 * ids in plain ASCII digits.
	 */
	public void copyShapesFrom(String schemaName, int fromSketchId,
			int intoSketchId){
				
		db.execSQL(String.format(Locale.US, COPY_SHAPES_SQL, intoSketchId, 
				schemaName, fromSketchId));
		
		
	}
	
	public int getMaxId(int sketchId){
				
		Cursor c = db.rawQuery(MAX_ID_QUERY, 
				new String[]{Integer.toString(sketchId)});
		// As an aggregate, the query returns one row whether or not the sketch has shapes.
		int maxId = c.moveToNext() ? c.getInt(0) : 0;
		c.close();
		
		return maxId;		
	}


    /**
     * Shifts every shape in the group by the same amount, so their relative order is unchanged.
     */
    public void shiftZIndexInGroup(int sketchId, int groupId, int shiftAmount){
        SQLiteStatement statement = db.compileStatement("UPDATE shape SET z_index = z_index + ?" +
                " WHERE sketch_id = ? AND group_id = ?");

        statement.bindLong(1, shiftAmount);
        statement.bindLong(2, sketchId);
        statement.bindLong(3, groupId);

        statement.executeUpdateDelete();
        statement.close();

    }

    /**
     * Moves all rows of one group into another and adds offset to their z_index. Example: offset 5
     * turns orders 0-2 into 5-7 in the target group.
     */
    public void moveToGroup(int sketchId, int fromGroupId, int toGroupId, int offset){
        SQLiteStatement statement = db.compileStatement("UPDATE shape SET group_id = ?, z_index = " +
                "z_index + ? WHERE sketch_id = ? AND group_id = ?");

        statement.bindLong(1, toGroupId);
        statement.bindLong(2, offset);
        statement.bindLong(3, sketchId);
        statement.bindLong(4, fromGroupId);

        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * Names are stored as strings in the type column and read back with valueOf, so renaming a
     * constant stops older rows from loading.
     */
    private static enum ShapeType{
		POLYCURVE, POLYLINE, LINE, RECT, ELLIPSE,TEXT, IMAGE, UNKNOWN;
	}


    /**
     * Writes only group_id and z_index, leaving the shape's other columns untouched.
     */
    public void updateShapeOrder(int sketchId, Shape shape){
        ContentValues values = new ContentValues();
        values.put("group_id", shape.getParentId());
        values.put("z_index", shape.getOrder());
        String[] whereArgs = new String[]{Integer.toString(sketchId), Integer.toString(shape.getId())};

        db.update("shape", values,"sketch_id = ? AND id = ?", whereArgs );
    }

}
