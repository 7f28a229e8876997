package com.evritia.skedio.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;

import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.util.DbFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The sketch table: one row a sketch, with its name, style and the view state that the editor
 * left.
 */
public class SketchDao {

    private SQLiteDatabase database;

    private final String selectQuery = "SELECT * FROM sketch ORDER BY id";
    private final String selectOneQuery = "SELECT * FROM sketch WHERE id = ?";
    /**
     * Column order must match the sketch table. The leading 1 takes the place of the id, as the
     * other tables' exports write 1 for the sketch_id.
     */
    private final String exportQuery =
            "SELECT 1, quote(name), style_id, active_layer_id, quote(view_left), quote(view_top), " +
            "quote(view_right), quote(view_bottom) FROM sketch WHERE id = ?";
    /**
     * The row of the new sketch exists already: it takes every column but the id from the source.
     */
    private final String copyQuery =
            "UPDATE sketch SET (name, style_id, active_layer_id, view_left, view_top, view_right, " +
            "view_bottom) = (SELECT name, style_id, active_layer_id, view_left, view_top, " +
            "view_right, view_bottom FROM %s.sketch WHERE id = ?) WHERE id = ?";

    public SketchDao(SQLiteDatabase database) {
        this.database = database;
    }

    private SketchInfo readInfo(Cursor cursor) {
        return new SketchInfo(cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getInt(cursor.getColumnIndex("style_id")));
    }

    public ArrayList<SketchInfo> loadSketchInfos() {
        ArrayList<SketchInfo> sketches = new ArrayList<>();
        Cursor cursor = database.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            sketches.add(readInfo(cursor));
        }
        cursor.close();
        return sketches;
    }

    public SketchInfo loadSketchInfo(int sketchId) {
        Cursor cursor = database.rawQuery(selectOneQuery, new String[]{Integer.toString(sketchId)});
        SketchInfo info = cursor.moveToNext() ? readInfo(cursor) : null;
        cursor.close();
        return info;
    }

    /**
     * Returns null when the sketch does not exist. A sketch never saved has no view bounds.
     */
    public SketchDocument loadDocument(int sketchId) {
        Cursor cursor = database.rawQuery(selectOneQuery, new String[]{Integer.toString(sketchId)});
        SketchDocument document = null;
        if (cursor.moveToNext()) {
            RectF bounds = null;
            if (!cursor.isNull(cursor.getColumnIndex("view_left"))) {
                bounds = new RectF(cursor.getFloat(cursor.getColumnIndex("view_left")),
                        cursor.getFloat(cursor.getColumnIndex("view_top")),
                        cursor.getFloat(cursor.getColumnIndex("view_right")),
                        cursor.getFloat(cursor.getColumnIndex("view_bottom")));
            }
            document = new SketchDocument(readInfo(cursor), new SketchDocument.ViewState(bounds,
                    null, cursor.getInt(cursor.getColumnIndex("active_layer_id"))));
        }
        cursor.close();
        return document;
    }

    public int insertSketch(String name, int styleId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("style_id", styleId);
        values.put("active_layer_id", 0);
        return (int) database.insert("sketch", null, values);
    }

    public void updateSketchName(int sketchId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.update("sketch", values, "id = ?", new String[]{Integer.toString(sketchId)});
    }

    /**
     * Stores the view state: the active layer and the visible part of the sketch.
     */
    public void saveSketch(SketchDocument sketch) {
        SketchDocument.ViewState viewState = sketch.getViewState();
        ContentValues values = new ContentValues();
        values.put("active_layer_id", viewState.getActiveLayerId());
        if (viewState.bounds != null) {
            values.put("view_left", viewState.bounds.left);
            values.put("view_top", viewState.bounds.top);
            values.put("view_right", viewState.bounds.right);
            values.put("view_bottom", viewState.bounds.bottom);
        }
        database.update("sketch", values, "id = ?",
                new String[]{Integer.toString(sketch.getInfo().getId())});
    }

    public void deleteSketch(int sketchId) {
        database.delete("sketch", "id = ?", new String[]{Integer.toString(sketchId)});
    }

    public void exportSketches(File file, int sketchId) {
        DbFileUtils.writeCursorToCsv(
                database.rawQuery(exportQuery, new String[]{Integer.toString(sketchId)}), file);
    }

    public void copySketchesFrom(String schemaName, int sourceSketch, int newSketch) {
        database.execSQL(String.format(Locale.US, copyQuery, schemaName), new Object[]{sourceSketch, newSketch});
    }
}
