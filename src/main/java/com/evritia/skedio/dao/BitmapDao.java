/*
 * Keeps each sketch's images as blobs in the bitmap table, keyed by sketch_id and id, and moves
 * them between that table, an attached schema and image files on disk. loadBitmaps and
 * exportBitmaps first list rows with the blob length, then call readBitmapData, which fetches each
 * blob in pieces of at most chunkSize bytes through SUBSTR. saveBitmap and importBitmap write with
 * CONFLICT_REPLACE, so a conflicting row is replaced rather than rejected. exportBitmaps names
 * files img_NNN.png or img_NNN.jpeg, and importBitmap parses that pattern back into id and format.
 */
package com.evritia.skedio.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evritia.schedios.ScBitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class BitmapDao {

    /**
     * Shared by every method; the class never opens or closes it.
     */
    private final SQLiteDatabase database;

    /**
     * Returns the blob length instead of the blob itself, so readBitmapData can size its buffer
     * and no whole image has to fit in one cursor row.
     */
    private final String listQuery =
            "SELECT id, format, LENGTH(data) AS len FROM bitmap " +
                    "WHERE sketch_id = ?";

    /**
     * Filled in with String.format, not bound arguments, in the order start, length, sketch id,
     * bitmap id; the start is 1-based, so callers pass pos + 1.
     */
    private final String partialQuery =
            "SELECT SUBSTR(data,%d,%d) AS partial FROM bitmap " +
                    "WHERE sketch_id = %d AND id = %d";

    /**
     * exportBitmaps reads only id, format and len from this, by column name.
     */
    private final String exportQuery =
                    "SELECT 1, id, format, LENGTH(data) as len " +
                    "FROM bitmap WHERE sketch_id = ?";

    /**
     * INSERT has no column list, so the selected columns must follow the bitmap table's own order;
     * the first %d becomes the sketch_id of every copied row, and %s must name an attached schema.
     */
    private final String copyQuery =
            "INSERT INTO bitmap SELECT %d, id, format, data " +
                    "FROM %s.bitmap WHERE sketch_id = %d";

    private final String maxIdQuery =
            "SELECT max(id) FROM bitmap WHERE sketch_id = ?";

    /**
     * 524288 bytes; a 1,200,000-byte blob is read as 524288, 524288 and 151424 bytes.
     */
    private final int chunkSize = 512 * 1024;

    public BitmapDao(SQLiteDatabase database) {
        this.database = database;
    }

    // load bitmap data in chunks using SQLite's SUBSTR function
    private byte[] readBitmapData(int sketchId, int bitmapId, int len) throws Exception {

        // The do-while issues at least one query, even when len is 0.
        byte[] data = new byte[len];
        int pos = 0;
        do {
            // The last piece is whatever is left: with len 600000 and pos 524288 this gives 75712.
            int chunkLength = Math.min(len - pos, chunkSize);
            Cursor chunk = database.rawQuery(
                    String.format(Locale.US, partialQuery,
                            pos + 1, chunkLength, sketchId, bitmapId), null);
            if (chunk.moveToFirst()) {
                byte[] record = chunk.getBlob(0);
                // A piece of the wrong size means the stored blob is not len bytes long, so the
                // method throws instead of returning a buffer padded with zeros; every path closes
                // the cursor first.
                if (record.length == chunkLength) {
                    System.arraycopy(record, 0, data, pos, chunkLength);
                    pos += chunkLength;
                    chunk.close();
                } else {
                    chunk.close();
                    throw new Exception(String.format(Locale.US, "Failed to load partial bitmap " +
                            "data, %d bytes starting at %d (%d total)", chunkLength, pos, len));
                }
            } else {
                chunk.close();
                throw new Exception(String.format(Locale.US, "Failed to load partial bitmap data, "
                        + "%d bytes starting at %d (%d total)", chunkLength,pos, len));
            }
        } while (pos < len);
        return data;
    }

    /**
     * The TreeMap returns images in ascending id order; any failure in a row propagates and the
     * map built so far is discarded, while try-with-resources still closes the cursor.
     */
    public Map<Integer, ScBitmap> loadBitmaps(int sketchId) throws
            Exception {
        Map<Integer, ScBitmap> bitmaps = new TreeMap<>();
        try (Cursor cursor = database.rawQuery(listQuery, new String[] {Integer.toString(sketchId)})) {
            for (; cursor.moveToNext();) {

                int bitmapId = cursor.getInt(cursor.getColumnIndex("id"));
                int len = cursor.getInt(cursor.getColumnIndex("len"));
                byte[] data = readBitmapData(sketchId, bitmapId, len);

                String formatName = cursor.getString(cursor.getColumnIndex("format"));
                // valueOf throws IllegalArgumentException unless the stored text matches an
                // ImageFormat constant name exactly, as saveBitmap and importBitmap write it.
                ScBitmap.ImageFormat format = ScBitmap.ImageFormat.valueOf(formatName);
                ScBitmap bm = new ScBitmap(bitmapId, data, format);
                bitmaps.put(bitmapId, bm);
            }
        }
        return bitmaps;
    }

    /**
     * Removes a single image; nothing happens if no row matches.
     */
    public void deleteBitmap(int sketchId, int bitmapId) {
        String[] whereArgs = {Integer.toString(sketchId), Integer.toString(bitmapId)};
        database.delete("bitmap", "sketch_id = ? AND id = ?", whereArgs);
    }

    // export bitmap array to bunch of image files in a given directory; false if one fails
    public boolean exportBitmaps(File directory, int sketchId) {
        // valueOf sits outside the inner try, so an unknown format name escapes as an exception
        // instead of making the method return false.
        try (Cursor cursor = database.rawQuery(exportQuery, new String[] {Integer.toString(sketchId)})) {
            for (; cursor.moveToNext();) {
                int bitmapId = cursor.getInt(cursor.getColumnIndex("id"));
                String formatName = cursor.getString(cursor.getColumnIndex("format"));
                ScBitmap.ImageFormat format = ScBitmap.ImageFormat.valueOf(formatName);

                String ext;
                switch (format) {
                    case PNG -> ext = ".png";
                    case JPEG -> ext = ".jpeg";
                    // This continue applies to the row loop, so images in other formats produce no
                    // file and no failure.
                    default -> {continue;}
                }
                int len = cursor.getInt(cursor.getColumnIndex("len"));
                // %03d pads to at least three digits: id 7 gives img_007.png and id 1234 gives
                // img_1234.png; an existing file of that name is overwritten.
                File file = new File(directory, String.format(Locale.US,
                        "img_%03d%s", bitmapId, ext));
                // The first failing image stops the export with false, and files already written
                // stay in the directory.
                try {
                    byte[] data = readBitmapData(sketchId, bitmapId, len);
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies every image of sourceSketch, with its id, format and data, under newSketch; SQL
     * errors surface as exceptions from execSQL.
     */
    public void copyBitmapsFrom(String schemaName, int sourceSketch, int newSketch) {
        final String query = String.format(Locale.US, copyQuery, newSketch,
                schemaName, sourceSketch);
        database.execSQL(query);
    }

    /**
     * If encode yields null, nothing is written and false is returned; otherwise true is returned
     * after the insert is issued.
     */
    public boolean saveBitmap(int sketchId, ScBitmap bitmap) {
        byte[] bitmapData = bitmap.encode();
        if (bitmapData == null) {
            return false;
        }
        ContentValues values = new ContentValues();

        values.put("sketch_id", sketchId);
        values.put("id", bitmap.getIndex());
        // Stored as text so loadBitmaps can turn it back into the enum with valueOf.
        values.put("format", bitmap.getFormat().toString());
        values.put("data", bitmapData);
        database.insertWithOnConflict("bitmap", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /**
     * max() over no rows yields one NULL row, which Android's SQLite cursor reads as 0; ids 1, 4
     * and 9 give 9.
     */
    public int maxBitmapId(int sketchId) {
        Cursor cursor = database.rawQuery(maxIdQuery,
                new String[] {Integer.toString(sketchId)});
        int maxId = 0;
        if (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    /**
     * Returns silently on any name or extension it cannot parse; the check is case-sensitive, so
     * IMG_007.PNG is skipped, and the first four characters are not checked, so abcd5.png is read
     * as id 5.
     */
    public void importBitmap(File file, int sketchId) {
        String fname = file.getName();
        int dotPos = fname.indexOf('.');
        // Reverses the export name: it skips the 4-character "img_" prefix and reads up to the
        // first dot. img_007.png gives id "007" and extension "png"; a name without them is skipped.
        if (dotPos < 4) {
            return;
        }
        String id = fname.substring(4, dotPos);
        final String extension = fname.substring(dotPos + 1);
        ScBitmap.ImageFormat format;
        if (extension.equals("png")) {
            format = ScBitmap.ImageFormat.PNG;
        }
        else if (extension.equals("jpeg")) {
            format = ScBitmap.ImageFormat.JPEG;
        } else {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("sketch_id", sketchId);
        values.put("id", id);
        values.put("format", format.toString());

        // The buffer is sized from the file length at this moment.
        byte[] bytes = new byte[(int) file.length()];
        // A file that cannot be read is skipped, so no row is replaced without its data.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            inputStream.read(bytes);
            values.put("data", bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        database.insertWithOnConflict("bitmap", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes all images of the sketch in one statement.
     */
    public void deleteBitmaps(int sketchId) {
        String[] whereArgs = {Integer.toString(sketchId)};
        database.delete("bitmap",
                "sketch_id = ?",
                whereArgs);
    }
}
