/*
 * Persists a sketch's shape groups in shape_group, one row per sketch_id and id, forming a tree
 * through group_id. Because z_index orders a group only among siblings with the same group_id,
 * every z_index update here filters on that parent: shiftZIndex moves all children,
 * shiftZIndexFrom those at or above a start, shiftZIndexInRange an inclusive slice. moveToGroup
 * re-parents all children of one parent at once and adds an offset to their z_index.
 * getZIndexRange and maxGroupId report bounds for planning such moves, and copy and export follow
 * the same formatted-SQL and CSV routes as the layer table.
 */
package com.evritia.skedio.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.evritia.schedios.geometry.Span;
import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.util.DbFileUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rows of shape_group describe groups: the parent id in group_id, z_index within that parent, and
 * a rotation column that maps to the Group2 rotation.
 */
public class ShapeGroupDao {

    /**
     * Assigned only in the constructor and shared by all methods.
     */
    private SQLiteDatabase database;

    /**
     * Read by column name in loadGroups.
     */
    private final String selectQuery = "SELECT * FROM shape_group " +
            "WHERE sketch_id = ?";

    private final String maxIdQuery = "SELECT max(id) FROM shape_group WHERE sketch_id = ?";

    /**
     * An aggregate query returns one row even for a parent without children; min and max are then
     * NULL, which Android's SQLite cursor reads as 0.
     */
    private final String zRangeQuery = "SELECT min(z_index), max(z_index) FROM shape_group " +
            "WHERE sketch_id = ? AND group_id = ?";

    /**
     * No column list on the INSERT, so this order must match the table; the first %d becomes the
     * new sketch_id and %s must name an attached schema.
     */
    private final String copyQuery =
            "INSERT INTO shape_group SELECT %d, id, group_id, z_index, rotation " +
                    "FROM %s.shape_group WHERE sketch_id = %d";

    /**
     * Every exported column is numeric, so no quote() is applied; the constant 1 stands where the
     * copy query puts the sketch id.
     */
    private final String exportQuery =
            "SELECT 1, id, group_id, z_index, rotation " +
            "FROM shape_group WHERE sketch_id = ?";

    public ShapeGroupDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Builds one Group2 per row, keyed and ordered by group id; the tree is not linked here, only
     * the parent id is set.
     */
    public Map<Integer, Group2> loadGroups(int sketchId) {
        Map<Integer, Group2> groups = new TreeMap<>();
        Cursor cursor = database.rawQuery(selectQuery,
                new String[]{Integer.toString(sketchId)});
        for (; cursor.moveToNext();) {
            int groupId = cursor.getInt(cursor.getColumnIndex("id"));
            int parentId = cursor.getInt(cursor.getColumnIndex("group_id"));
            int order = cursor.getInt(cursor.getColumnIndex("z_index"));
            float rotation = cursor.getFloat(cursor.getColumnIndex("rotation"));
            Group2 group = new Group2(groupId);
            group.setParentId(parentId);
            group.setOrder(order);
            group.setRotation(rotation);
            groups.put(groupId, group);
        }
        cursor.close();
        return groups;
    }

    /**
     * Removes only this row; rows whose group_id names this group keep it.
     */
    public void deleteGroup(int sketchId, int groupId) {
        String[] whereArgs = {Integer.toString(sketchId), Integer.toString(groupId)};
        database.delete("shape_group",
                "sketch_id = ? AND id = ?", whereArgs);

    }

    /**
     * Here groupId is the parent: every child of it moves, whatever its z_index, so children at 0,
     * 1, 2 with delta 3 end at 3, 4, 5.
     */
    public void shiftZIndex(int sketchId, int groupId, int delta) {
        final String query = "UPDATE shape_group SET z_index = z_index + ? " +
                             "WHERE sketch_id = ? AND group_id = ?";
        SQLiteStatement sqLiteStatement = database.compileStatement(query);
        sqLiteStatement.bindLong(1, delta);
        sqLiteStatement.bindLong(2, sketchId);
        sqLiteStatement.bindLong(3, groupId);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    /**
     * Moves all children of oldParentId under newParentId in one UPDATE; if the new parent already
     * has children at 0 to 2, offset 3 turns the moved children's 0 and 1 into 3 and 4.
     */
    public void moveToGroup(int sketchId, int oldParentId, int newParentId, int offset) {
        String query = "UPDATE shape_group SET group_id = ?, z_index = z_index + ? " +
                "WHERE sketch_id = ? AND group_id = ?";
        SQLiteStatement sqLiteStatement = database.compileStatement(query);
        sqLiteStatement.bindLong(1, newParentId);
        sqLiteStatement.bindLong(2, offset);
        sqLiteStatement.bindLong(3, sketchId);
        sqLiteStatement.bindLong(4, oldParentId);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    /**
     * Both ends inclusive and limited to one parent's children: start 1, end 2, delta -1 moves 1
     * and 2 to 0 and 1.
     */
    public void shiftZIndexInRange(int sketchId, int parentId, int start, int end,
                                   int delta) {
        final String query = "UPDATE shape_group SET z_index = z_index + ? " +
                "WHERE sketch_id = ? AND group_id = ? AND z_index >= ? AND z_index <= ?";
        SQLiteStatement sqLiteStatement = database.compileStatement(query);
        sqLiteStatement.bindLong(1, delta);
        sqLiteStatement.bindLong(2, sketchId);
        sqLiteStatement.bindLong(3, parentId);
        sqLiteStatement.bindLong(4, start);
        sqLiteStatement.bindLong(5, end);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    /**
     * A plain insert, so an existing row with the same key is not replaced.
     */
    public void insertGroup(int sketchId, Group2 group) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sketch_id", sketchId);
        contentValues.put("id", group.getId());
        // The parent id goes into group_id, which loadGroups reads back with setParentId.
        contentValues.put("group_id", group.getParentId());
        contentValues.put("z_index", group.getOrder());
        contentValues.put("rotation", group.getRotation());
        database.insert("shape_group", null, contentValues);
    }

    /**
     * The query runs here and its open cursor is handed to DbFileUtils for CSV output.
     */
    public void exportGroups(File directory, int sketchId) {
        DbFileUtils.writeCursorToCsv(database.rawQuery(exportQuery,
                        new String[]{Integer.toString(sketchId)}), directory);
    }

    public void copyGroupsFrom(String schemaName, int sourceSketch, int newSketch) {

        final String query = String.format(Locale.US, copyQuery, newSketch,
                schemaName, sourceSketch);
        database.execSQL(query);
    }

    /**
     * Returns the lowest and highest z_index among the children of parentId; with no children both
     * are 0.
     */
    public Span getZIndexRange(int sketchId, int parentId) {
        Cursor cursor = database.rawQuery(zRangeQuery,
                new String[]{Integer.toString(sketchId), Integer.toString(parentId)});

        Span span;
        if (cursor.moveToNext()) {
            int minZ = cursor.getInt(0);
            int maxZ = cursor.getInt(1);
            span = new Span(minZ, maxZ);
        } else {
            span = new Span(0, 0);
        }
        cursor.close();

        return span;
    }

    /**
     * Removes every group of the sketch in one statement.
     */
    public void deleteGroups(int sketchId) {
        String[] whereArgs = {Integer.toString(sketchId)};
        database.delete("shape_group",
                "sketch_id = ?", whereArgs);
    }

    /**
     * Opens or closes space at start among one parent's children: start 2, delta 1 turns 2, 3 into
     * 3, 4, leaving 2 free.
     */
    public void shiftZIndexFrom(int sketchId, int parentId, int start, int delta) {
        final String query = "UPDATE shape_group SET z_index = z_index + ? " +
                "WHERE sketch_id = ? AND group_id = ? AND z_index >= ?";
        SQLiteStatement sqLiteStatement = database.compileStatement(query);
        sqLiteStatement.bindLong(1, delta);
        sqLiteStatement.bindLong(2, sketchId);
        sqLiteStatement.bindLong(3, parentId);
        sqLiteStatement.bindLong(4, start);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    /**
     * Writes parent and z_index only; rotation is set by insertGroup and the copy query.
     */
    public void updateGroup(int sketchId, Group2 group) {
        ContentValues values = new ContentValues();
        values.put("group_id", group.getParentId());
        values.put("z_index", group.getOrder());

        String[] whereArgs = {Integer.toString(sketchId), Integer.toString(group.getId())};
        database.update("shape_group", values,
                "sketch_id = ? AND id = ?", whereArgs);
    }

    /**
     * Gives 0 when the sketch has no groups, since max() then yields NULL, read as 0.
     */
    public int maxGroupId(int sketchId) {
        Cursor cursor = database.rawQuery(maxIdQuery, new String[]{Integer.toString(sketchId)});
        int maxId = 0;
        if (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    /**
     * simpleQueryForLong throws SQLiteDoneException when no such group exists; the value is cut to
     * int.
     */
    public int getZIndex(int sketchId, int groupId) {
        String query = "SELECT z_index FROM shape_group WHERE sketch_id = ? AND id = ?";
        SQLiteStatement sqLiteStatement = database.compileStatement(query);
        sqLiteStatement.bindLong(1, sketchId);
        sqLiteStatement.bindLong(2, groupId);
        long first = sqLiteStatement.simpleQueryForLong();
        sqLiteStatement.close();
        return (int)first;
    }
}
