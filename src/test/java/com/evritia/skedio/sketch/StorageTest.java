/*
 * Robolectric tests of what the app stores: sketches created, saved, closed and reopened through
 * the shared SketchStorage instance, and the table helpers run straight on a writable database.
 * Several tests first write rows with raw SQL or ContentValues to set up a state, such as two
 * shapes at one z_index, then check what the storage or a DAO makes of it. setUp takes the storage
 * instance; tearDown closes whatever sketch is open, then releases it.
 */
package com.evritia.skedio.sketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.widget.GridView;
import android.widget.TextView;

import com.evritia.skedio.R;
import com.evritia.skedio.dao.BitmapDao;
import com.evritia.skedio.dao.DatabaseHelper;
import com.evritia.skedio.dao.LayerDao;
import com.evritia.skedio.dao.ZIndexRepairer;
import com.evritia.skedio.main.SketchListActivity;
import com.evritia.skedio.reversibility.VertexAddAction;
import com.evritia.skedio.util.DbFileUtils;
import com.evritia.skedio.util.Vertex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Context context;
    private SketchStorage storage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        storage = SketchStorage.getInstance(context);
    }

    @After
    public void tearDown() {
        // This also runs after tests that never open a sketch, such as the launcher test.
        storage.closeCurrentSketch();
        storage.release();
    }

    @Test
    public void shapeAddedToSketchComesBackAfterReopening() throws Exception {
        // The second argument comes back as getStyleIndex after reopening.
        SketchInfo info = storage.createSketch("First", 1);
        assertTrue(storage.openSketch(info.getId()));
        SketchDocument sketch = storage.getCurrentSketch();
        // A line from (10, 20) to (110, 70) with square caps and miter joins is added through
        // VertexAddAction, saved, and the sketch closed, so the checks below run on a sketch
        // opened afresh.
        Line line = new Line(0);
        line.setPosition(10, 20);
        line.moveEnd(110, 70);
        line.refresh();
        StrokeStyle style = new StrokeStyle();
        style.setCap(Paint.Cap.SQUARE);
        style.setJoin(Paint.Join.MITER);
        line.applyStyle(style);
        line.attachTo(sketch.getViewState().activeLayer);
        new VertexAddAction(sketch, line).execute();
        storage.saveCurrentSketch();
        storage.closeCurrentSketch();

        assertTrue(storage.openSketch(info.getId()));
        SketchDocument reopened = storage.getCurrentSketch();
        assertEquals("First", reopened.getInfo().getName());
        assertEquals(1, reopened.getInfo().getStyleIndex());
        Layer layer = (Layer) reopened.getRoot().getChildren().first();
        assertEquals(1, layer.getChildren().size());
        Shape shape = (Shape) layer.getChildren().first();
        // The reloaded shape must be a PolyLine with the drawn line's id, and each vertex position
        // must match exactly, with a delta of 0.
        assertTrue(shape instanceof PolyLine);
        assertEquals(line.getId(), shape.getId());
        assertEquals(Paint.Cap.SQUARE, shape.getStyle().getCap());
        assertEquals(Paint.Join.MITER, shape.getStyle().getJoin());
        List<Vertex> drawn = ((Shape) line).getVertices();
        List<Vertex> vertices = shape.getVertices();
        assertEquals(drawn.size(), vertices.size());
        for (int i = 0; i < vertices.size(); i++) {
            assertEquals(drawn.get(i).getPosition().x, vertices.get(i).getPosition().x, 0);
            assertEquals(drawn.get(i).getPosition().y, vertices.get(i).getPosition().y, 0);
        }
    }

    /**
     * Adds a horizontal line at height y, from x 10 to 110, through VertexAddAction without
     * saving, and returns it so its id can be used in SQL.
     */
    private Line addLine(SketchDocument sketch, float y) {
        Line line = new Line(0);
        line.setPosition(10, y);
        line.moveEnd(110, y);
        line.refresh();
        line.attachTo(sketch.getViewState().activeLayer);
        new VertexAddAction(sketch, line).execute();
        return line;
    }

    /**
     * Closes the current sketch, reopens the given one and returns its first layer's child orders
     * in the set's iteration order.
     */
    private int[] reopenedOrders(int sketchId) throws Exception {
        storage.closeCurrentSketch();
        assertTrue(storage.openSketch(sketchId));
        Layer layer = (Layer) storage.getCurrentSketch().getRoot().getChildren().first();
        int[] orders = new int[layer.getChildren().size()];
        int i = 0;
        for (SketchItem item : layer.getChildren()) {
            orders[i++] = item.getOrder();
        }
        return orders;
    }

    @Test
    public void shapesStoredAtTheSameOrderAreBothPlacedAndTheRepairIsStored() throws Exception {
        SketchInfo info = storage.createSketch("Twins", 0);
        assertTrue(storage.openSketch(info.getId()));
        SketchDocument sketch = storage.getCurrentSketch();
        addLine(sketch, 10);
        Line second = addLine(sketch, 50);
        SQLiteDatabase db = database();
        // Forces the second line's stored z_index to 0, so both lines share one order in the
        // table.
        db.execSQL("UPDATE shape SET z_index = 0 WHERE sketch_id = ? AND id = ?",
                new Object[]{info.getId(), second.getId()});
        db.close();

        // another sketch was open last, as when the list opens one after another
        storage.closeCurrentSketch();
        assertTrue(storage.openSketch(storage.createSketch("Other", 0).getId()));

        // Both lines come back at distinct orders 0 and 1, and the query below shows the second
        // line's row now holds 1, so the repair reached the table too.
        assertArrayEquals(new int[]{0, 1}, reopenedOrders(info.getId()));
        db = database();
        Cursor c = db.rawQuery("SELECT z_index FROM shape WHERE sketch_id = ? AND id = ?",
                new String[]{Integer.toString(info.getId()), Integer.toString(second.getId())});
        assertTrue(c.moveToNext());
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void launcherListsStoredSketches() {
        storage.createSketch("Alpha", 0);
        storage.createSketch("Beta", 2);
        // setup drives the activity through create, start and resume before the grid is read;
        // pause, stop and destroy end it.
        ActivityController<SketchListActivity> controller =
                Robolectric.buildActivity(SketchListActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.sketchGrid);
        // the launcher adds the example sketch to the new database
        assertEquals(3, grid.getAdapter().getCount());
        TextView name = grid.getAdapter().getView(1, null, grid).findViewById(R.id.sketchName);
        assertEquals("Beta", name.getText().toString());
        controller.pause().stop().destroy();
    }

    /**
     * Opens a new helper on each call; each caller closes the database it gets.
     */
    private SQLiteDatabase database() {
        return new DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Takes column names and values in turn; each value is cast to Integer, so these rows can only
     * fill integer columns and leave the rest null.
     */
    private void insert(SQLiteDatabase db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], (Integer) columnsAndValues[i + 1]);
        }
        db.insert(table, null, values);
    }

    /**
     * Matches by id alone, which finds the right row while the groups of only one sketch are
     * stored.
     */
    private int groupZIndex(SQLiteDatabase db, int id) {
        Cursor c = db.rawQuery("SELECT z_index FROM shape_group WHERE id = ?", new String[]{Integer.toString(id)});
        c.moveToNext();
        int z = c.getInt(0);
        c.close();
        return z;
    }

    @Test
    public void zIndexRepairGivesGroupsTheLowestShapeAbove() {
        SQLiteDatabase db = database();
        // group 3 holds group 2, which holds shapes at 5 and 7; group 4 holds a shape at 9
        insert(db, "shape_group", "sketch_id", 1, "id", 2, "group_id", 3, "z_index", 0);
        insert(db, "shape_group", "sketch_id", 1, "id", 3, "group_id", 1, "z_index", 0);
        insert(db, "shape_group", "sketch_id", 1, "id", 4, "group_id", 1, "z_index", 0);
        insert(db, "shape", "sketch_id", 1, "id", 1, "group_id", 2, "z_index", 7);
        insert(db, "shape", "sketch_id", 1, "id", 2, "group_id", 2, "z_index", 5);
        insert(db, "shape", "sketch_id", 1, "id", 3, "group_id", 4, "z_index", 9);
        ZIndexRepairer.repairAllSketches(db);
        // Group 2 takes 5, the lower of its shapes' 5 and 7, and group 3, with no shape of its
        // own, takes the same 5 through group 2.
        assertEquals(5, groupZIndex(db, 2));
        assertEquals(5, groupZIndex(db, 3));
        // the last zero group left is placed above the shape that resolved the one before
        assertEquals(6, groupZIndex(db, 4));
        db.close();
    }

    @Test
    public void layerShiftsMoveOnlyTheirRange() {
        SQLiteDatabase db = database();
        for (int id = 1; id <= 4; id++) {
            insert(db, "layer", "sketch_id", 1, "id", id, "z_index", id - 1, "num", id, "flags", 0);
        }
        insert(db, "layer", "sketch_id", 2, "id", 1, "z_index", 0, "num", 1, "flags", 0);
        LayerDao layers = new LayerDao(db);
        layers.shiftLayersInRange(1, 1, 2, 10);
        layers.shiftLayers(1, 3, 1);
        // Rows come back by sketch then id: sketch 1's layers 1 to 4, then sketch 2's only layer.
        Cursor c = db.rawQuery("SELECT z_index FROM layer ORDER BY sketch_id, id", null);
        // Z 1, 2 and 3 end at 12, 13 and 4, which fits the range call adding 10 to z 1 and 2 of
        // sketch 1 and the second call adding 1 to each z from 3 up; z 0 and sketch 2 stay.
        int[] expected = {0, 12, 13, 4, 0};
        for (int z : expected) {
            assertTrue(c.moveToNext());
            assertEquals(z, c.getInt(0));
        }
        c.close();
        db.close();
    }

    @Test
    public void layerTableExportsAsSqlValues() throws Exception {
        SQLiteDatabase db = database();
        ContentValues values = new ContentValues();
        values.put("sketch_id", 7);
        values.put("id", 2);
        values.put("z_index", 0);
        values.put("num", 1);
        // The name holds a quote and a comma, so the export quotes it and doubles the inner quote
        // to keep one field.
        values.put("name", "It's a layer, named");
        values.put("flags", 2);
        db.insert("layer", null, values);
        // a row with empty columns writes them as NULL
        insert(db, "layer", "sketch_id", 7, "id", 3, "z_index", 1, "num", 2);
        File csv = new File(context.getCacheDir(), "layer.csv");
        new LayerDao(db).exportLayers(csv, 7);
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        // The sketch id is written as 1, not the 7 the rows were stored under, so the read-back
        // below looks under sketch_id 1.
        assertEquals("1,2,0,1,'It''s a layer, named',2\n1,3,1,2,NULL,NULL\n", text);
        // the rows read back through the import the .skedio files use
        db.delete("layer", null, null);
        // With every layer row deleted, the import refills the table from the file and the name
        // returns with one quote and its comma.
        DbFileUtils.importCsvToTable(db, "layer", csv);
        Cursor c = db.rawQuery("SELECT name FROM layer WHERE sketch_id = 1 AND id = 2", null);
        assertTrue(c.moveToNext());
        assertEquals("It's a layer, named", c.getString(0));
        c.close();
        // An id with no stored sketch gives null.
        assertNull(storage.getSketch(12345));
        db.close();
    }

    @Test
    public void bitmapImportSkipsFilesItCannotRead() throws Exception {
        SQLiteDatabase db = database();
        BitmapDao bitmaps = new BitmapDao(db);
        File dir = new File(context.getCacheDir(), "import");
        dir.mkdirs();
        // This first import is the one the final query expects: one row under sketch 1, id 1, with
        // these three bytes.
        File image = new File(dir, "img_001.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        bitmaps.importBitmap(image, 1);
        // a name with no extension is passed over
        File noExtension = new File(dir, "img_002");
        Files.write(noExtension.toPath(), new byte[]{4});
        bitmaps.importBitmap(noExtension, 1);
        // an unreadable file leaves the stored bytes as they are
        image.delete();
        // The file becomes a directory of the same name, so the name still fits but reading it
        // fails.
        image.mkdir();
        bitmaps.importBitmap(image, 1);
        Cursor c = db.rawQuery("SELECT id, data FROM bitmap WHERE sketch_id = 1", null);
        assertTrue(c.moveToNext());
        assertEquals(1, c.getInt(0));
        assertArrayEquals(new byte[]{1, 2, 3}, c.getBlob(1));
        assertFalse(c.moveToNext());
        c.close();
        db.close();
    }
}
