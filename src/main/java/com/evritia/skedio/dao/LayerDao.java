/*
 * Persists a sketch's layers in the layer table, one row per sketch_id and id, holding a stacking
 * position z_index, a num, a name and a flags bitmask. flagsOf and applyFlags translate the hidden
 * and locked states to and from that bitmask on write and read. Stacking changes are split from
 * content changes: the shift methods move z_index for a block of rows in one UPDATE,
 * updateLayerZIndex writes one layer's z_index, and updateLayer never touches it. Copy and export
 * build SQL from format strings, the export handing its cursor to DbFileUtils for CSV output.
 */
package com.evritia.skedio.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.util.DbFileUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LayerDao {

    /**
     * Assigned only in the constructor and shared by all methods.
     */
    private SQLiteDatabase database;

    /**
     * Columns are read by name in loadLayers, so their order in the table does not matter here.
     */
    private final String selectQuery = "SELECT * FROM layer WHERE sketch_id = ?";
    private final String maxIdQuery = "SELECT max(id) FROM layer WHERE sketch_id = ?";
    /**
     * No column list on the INSERT, so the selected order must match the layer table; only
     * sketch_id is replaced, by the first %d.
     */
    private final String copyQuery =
            "INSERT INTO layer SELECT %d, id, z_index, num, name, flags " +
            "FROM %s.layer WHERE sketch_id = %d";
    /**
     * quote() turns the name into an SQL literal, for example O'Neil becomes 'O''Neil' and NULL
     * stays NULL; the constant 1 stands where the copy query puts the sketch id.
     */
    private final String exportQuery =
            "SELECT 1, id, z_index, num, quote(name), flags FROM layer " +
            "WHERE sketch_id = ?";

    /**
     * Bit 1 holds the hidden state and bit 2 the locked state.
     * flagsOf and applyFlags must keep the same mapping.
     */
    private final int flagHidden = 1;
    private final int flagLocked = 2;

    public LayerDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * A layer that is both hidden and locked is stored as 3.
     */
    private int flagsOf(Layer layer) {
        int flags = 0;
        if (layer.isHidden()) {
            flags |= flagHidden;
        }
        if (layer.isLocked()) {
            flags |= flagLocked;
        }
        return flags;
    }

    /**
     * Bits are only ever set here, never cleared, and bits other than 1 and 2 are ignored: flags 2
     * locks the layer, flags 4 changes nothing.
     */
    private void applyFlags(Layer layer, int flags) {
        if ((flags & flagHidden) != 0) {
            layer.setHidden(true);
        }
        if ((flags & flagLocked) != 0) {
            layer.setLocked(true);
        }
    }

    /**
     * The TreeMap returns layers in ascending id order, not z_index order.
     */
    public Map<Integer, Layer> loadLayers(int sketchId) {
        Map<Integer, Layer> layers = new TreeMap<>();
        Cursor cursor = database.rawQuery(selectQuery, new String[]{Integer.toString(sketchId)});
        for (; cursor.moveToNext();) {
            int layerId = cursor.getInt(cursor.getColumnIndex("id"));
            int layerOrder = cursor.getInt(cursor.getColumnIndex("z_index"));
            int layerNum = cursor.getInt(cursor.getColumnIndex("num"));
            String layerName = cursor.getString(cursor.getColumnIndex("name"));
            int flags = cursor.getInt(cursor.getColumnIndex("flags"));

            Layer layer = new Layer(layerId, layerNum);
            // The layer table has no parent column, so every loaded layer gets parent 0.
            layer.setParentId(0);
            layer.setOrder(layerOrder);
            layer.setTitle(layerName);
            applyFlags(layer, flags);
            layers.put(layerId, layer);
        }
        cursor.close();

        return layers;
    }

    /**
     * Other layers keep their z_index; shiftLayers can close the gap this leaves.
     */
    public void deleteLayer(int sketchId, int layerId) {
            String[] whereArgs = {Integer.toString(sketchId), Integer.toString(layerId)};
            database.delete("layer",
                    "sketch_id = ? AND id = ?",
                    whereArgs);
    }

    /**
     * Moves every layer at or above start: with start 3 and delta -1, z_index 3, 4, 5 become 2, 3,
     * 4, and layers below 3 stay put.
     */
    public void shiftLayers(int sketchId, int start, int delta) {
        final String query = "UPDATE layer SET z_index = z_index + ? " +
                "WHERE sketch_id = ? AND z_index >= ?";
        SQLiteStatement sqLiteStatement = database.compileStatement(query);
        sqLiteStatement.bindLong(1, delta);
        sqLiteStatement.bindLong(2, sketchId);
        sqLiteStatement.bindLong(3, start);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    /**
     * Both ends are inclusive: start 2, end 4, delta 1 turns 2, 3, 4 into 3, 4, 5, so a layer
     * already at 5 shares that value until another z_index is changed.
     */
    public void shiftLayersInRange(int sketchId, int start, int end, int delta) {
        final String query = "UPDATE layer SET z_index = z_index + ? " +
                "WHERE sketch_id = ? AND z_index >= ? AND z_index <= ?";
        SQLiteStatement sqLiteStatement = database.compileStatement(query);
        sqLiteStatement.bindLong(1, delta);
        sqLiteStatement.bindLong(2, sketchId);
        sqLiteStatement.bindLong(3, start);
        sqLiteStatement.bindLong(4, end);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    /**
     * A plain insert, so a row that already exists is not replaced.
     */
    public void insertLayer(int sketchId, Layer layer) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sketch_id", sketchId);
        contentValues.put("id", layer.getId());
        contentValues.put("z_index", layer.getOrder());
        // num is taken from getIndex and name from getTitle, the reverse of the mapping in
        // loadLayers.
        contentValues.put("num", layer.getIndex());
        contentValues.put("name", layer.getTitle());
        contentValues.put("flags", flagsOf(layer));

        database.insert("layer", null, contentValues);
    }

    /**
     * The query runs here and the open cursor is handed to DbFileUtils, which writes it into the
     * directory.
     */
    public void exportLayers(File directory, int sketchId) {
        DbFileUtils.writeCursorToCsv(
                database.rawQuery(exportQuery, new String[]{Integer.toString(sketchId)}), directory);
    }

    /**
     * Copies every layer of sourceSketch under newSketch with the same ids; %s must name an
     * attached schema.
     */
    public void copyLayersFrom(String schemaName, int sourceSketch, int newSketch) {

        final String query = String.format(Locale.US, copyQuery, newSketch,
                schemaName, sourceSketch);
        database.execSQL(query);
    }

    /**
     * simpleQueryForLong throws SQLiteDoneException when the layer does not exist; the finally
     * block closes the statement either way, and the long is cut to int.
     */
    public int getLayerZIndex(int sketchId, int layerId){
        String query = "SELECT z_index FROM layer WHERE sketch_id = ? AND id = ?";
        SQLiteStatement sqLiteStatement = database.compileStatement(query);
        sqLiteStatement.bindLong(1, sketchId);
        sqLiteStatement.bindLong(2, layerId);
        try {
            return (int)sqLiteStatement.simpleQueryForLong();
        } finally {
            sqLiteStatement.close();
        }
    }

    /**
     * Removes all layers of the sketch at once.
     */
    public void deleteLayers(int sketchId) {
        String[] whereArgs = {Integer.toString(sketchId)};
        database.delete("layer",
                "sketch_id = ?", whereArgs);
    }

    /**
     * Writes num, name and flags only; z_index is changed through updateLayerZIndex or the shift
     * methods.
     */
    public void updateLayer(int sketchId, Layer layer) {
        ContentValues values = new ContentValues();
        values.put("num", layer.getIndex());
        values.put("name", layer.getTitle());
        values.put("flags", flagsOf(layer));

        String[] whereArgs = {Integer.toString(sketchId), Integer.toString(layer.getId())};
        database.update("layer", values,
                "sketch_id = ? AND id = ?", whereArgs);
    }

    /**
     * Gives 0 when the sketch has no layers, since max() then yields NULL, which Android's SQLite
     * cursor reads as 0.
     */
    public int maxLayerId(int sketchId) {
        Cursor cursor = database.rawQuery(maxIdQuery, new String[]{Integer.toString(sketchId)});
        int maxId = 0;
        if (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    /**
     * Writes z_index alone, leaving num, name and flags as stored.
     */
    public void updateLayerZIndex(int sketchId, Layer layer) {
        ContentValues values = new ContentValues();
        values.put("z_index", layer.getOrder());
        String[] whereArgs = {Integer.toString(sketchId), Integer.toString(layer.getId())};
        database.update("layer", values,
                "sketch_id = ? AND id = ?", whereArgs);
    }
}
