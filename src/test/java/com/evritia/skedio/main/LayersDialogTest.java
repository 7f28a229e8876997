/*
 * Robolectric tests that drive the layers dialog inside a running sketch editor activity and check
 * both the in-memory layer tree and what the sketch storage holds afterwards. Each test creates
 * and opens a new sketch, builds the editor, clicks its layers button and keeps the shown dialog
 * so its buttons can be clicked. The helpers click dialog buttons and drain the main looper, lay
 * out the list so row views exist, and place a pencil shape through the editor's touch calls.
 * Other helpers reload the stored sketch so that layer ids and contents can be compared with the
 * live objects.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evritia.schedios.Renderer;
import com.evritia.schedios.grid.SketchRenderer;
import com.evritia.skedio.R;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;
import com.evritia.skedio.sketch.SketchStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Runs Robolectric with real native graphics rather than stubbed drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersDialogTest {

    private SketchStorage storage;
    private int sketchId;
    /**
     * Kept so tearDown can destroy the activity it built.
     */
    private ActivityController<SketchEditorActivity> controller;
    private SketchEditorActivity editor;
    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        // A shared instance; tearDown closes the current sketch and releases it again after each
        // test.
        storage = SketchStorage.getInstance(RuntimeEnvironment.getApplication());
        sketchId = storage.createSketch("Layers", 0).getId();
        // The sketch is opened in storage before the activity is set up.
        assertTrue(storage.openSketch(sketchId));
        controller = Robolectric.buildActivity(SketchEditorActivity.class).setup();
        editor = controller.get();
        editor.findViewById(R.id.layersButton).performClick();
        // Draining the main looper runs the posted fragment transaction, so the dialog fragment
        // can be found by its "layersDialog" tag.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ((LayersDialog) editor.getSupportFragmentManager()
                .findFragmentByTag("layersDialog")).getDialog();
    }

    @After
    public void tearDown() {
        // The activity goes first, then the open sketch is closed and the storage released.
        controller.destroy();
        storage.closeCurrentSketch();
        storage.release();
    }

    /**
     * Idling after the click lets work posted by the dialog's handlers finish before the caller
     * asserts.
     */
    private void click(int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        ListView list = (ListView) dialog.findViewById(R.id.layerList);
        // Measuring with spec 0 (UNSPECIFIED) and laying out at 1000 by 2000 makes the ListView
        // create its row views; each call lays out again, so rows show the adapter's latest state.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Reads the adapter's Layer directly, without depending on row views.
     */
    private Layer row(int position) {
        return (Layer) list().getAdapter().getItem(position);
    }

    // A pencil tap, as SketchView hands it on: the shape goes to the current layer.
    private Shape tap(float x, float y) {
        // The tool is set on every call because a test may have switched it to EDIT_OBJECT.
        editor.setTool(SketchEditorActivity.Tool.PENCIL);
        editor.onTouchStart(x, y, 1, false);
        editor.onTap(x, y, 1);
        // Assumes the tap's new shape is the last child of the active layer.
        return lastShape(editor.getActiveLayer());
    }

    private static Shape lastShape(Layer layer) {
        return (Shape) layer.getChildren().last();
    }

    // The stored sketch, read back from the database.
    private SketchDocument reopen() throws Exception {
        // Each call loads a new document, so tests compare stored items by id, not by identity.
        return storage.loadSketch(sketchId);
    }

    /**
     * Root children in stored order; the move tests treat index 0 as the place Move down ends at.
     */
    private static ArrayList<Integer> layerIds(SketchDocument sketch) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (SketchItem item : sketch.getRoot().getChildren()) {
            ids.add(item.getId());
        }
        return ids;
    }

    /**
     * Returns null when no root child has the id.
     */
    private static Layer layer(SketchDocument sketch, int id) {
        for (SketchItem item : sketch.getRoot().getChildren()) {
            if (item.getId() == id) {
                return (Layer) item;
            }
        }
        return null;
    }

    @Test
    public void listsLayersMarksCurrentAndNewShapesGoToThePickedOne() throws Exception {
        Layer first = editor.getActiveLayer();
        // Adding makes the new layer the active one.
        click(R.id.addLayerButton);
        Layer added = editor.getActiveLayer();

        ListView list = list();
        assertEquals(2, list.getAdapter().getCount());
        // The list shows the newest layer in its first row.
        assertSame(added, row(0));
        assertTrue(list.getChildAt(0).isActivated());
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.layerPreview)).getDrawable());

        // Clicking row 1 picks the original layer.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertSame(first, editor.getActiveLayer());
        // Laid out again so the activated marks reflect the new pick.
        list = list();
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        // The shape lands only in the picked layer, and storage holds it under that layer's id.
        tap(40, 40);
        assertEquals(1, first.getChildren().size());
        assertEquals(0, added.getChildren().size());
        assertEquals(1, layer(reopen(), first.getId()).getChildren().size());
    }

    @Test
    public void addRemoveAndMoveAreStoredAndAddIsUndoable() throws Exception {
        int first = editor.getActiveLayer().getId();
        click(R.id.addLayerButton);
        int second = editor.getActiveLayer().getId();
        // The added layer is stored at once.
        assertEquals(2, layerIds(reopen()).size());

        // Undo removes the layer from storage and makes the first layer active again; redo brings
        // back the same id.
        editor.undo();
        assertEquals(1, layerIds(reopen()).size());
        assertEquals(first, editor.getActiveLayer().getId());
        editor.redo();
        assertEquals(second, editor.getActiveLayer().getId());
        assertEquals(2, layerIds(reopen()).size());

        // Move down puts the active second layer at stored index 0; Move up puts it back at index
        // 1.
        click(R.id.moveLayerDownButton);
        assertEquals(second, layerIds(reopen()).get(0).intValue());
        click(R.id.moveLayerUpButton);
        assertEquals(second, layerIds(reopen()).get(1).intValue());

        // Removing the active layer makes the remaining one active and leaves only it stored.
        click(R.id.removeLayerButton);
        assertEquals(first, editor.getActiveLayer().getId());
        assertEquals(1, layerIds(reopen()).size());
        assertEquals(first, layerIds(reopen()).get(0).intValue());

        // The only layer stays, and new shapes still go to it.
        click(R.id.removeLayerButton);
        assertEquals(first, editor.getActiveLayer().getId());
        tap(5, 5);
        assertEquals(1, layer(reopen(), first).getChildren().size());

        // Removing the layer that was merged into drops the history that refers to it.
        click(R.id.addLayerButton);
        tap(10, 10);
        click(R.id.addLayerButton);
        tap(20, 20);
        click(R.id.mergeLayerDownButton);
        click(R.id.removeLayerButton);
        // Nothing is left to undo, so the undo button is disabled.
        assertFalse(editor.findViewById(R.id.undoButton).isEnabled());
        // Undo changes nothing: only the first layer is stored, holding the single shape from the
        // earlier tap.
        editor.undo();
        assertEquals(first, editor.getActiveLayer().getId());
        assertEquals(Collections.singletonList(first), layerIds(reopen()));
        assertEquals(1, layer(reopen(), first).getChildren().size());
    }

    @Test
    public void moveStopsAtTheEndsAndKeepsTheOtherLayers() throws Exception {
        // Three layers, stored as [L0, L1, L2], with L2 active.
        click(R.id.addLayerButton);
        click(R.id.addLayerButton);
        ArrayList<Integer> before = layerIds(reopen());
        // L2 is already at the end Move up goes to, so the order is unchanged.
        click(R.id.moveLayerUpButton);
        assertEquals(before, layerIds(reopen()));

        // The first two moves take L2 to index 1 and then 0; the third stops there, giving [L2,
        // L0, L1].
        click(R.id.moveLayerDownButton);
        click(R.id.moveLayerDownButton);
        click(R.id.moveLayerDownButton);
        ArrayList<Integer> after = layerIds(reopen());
        assertEquals(before.get(2), after.get(0));
        assertEquals(before.get(0), after.get(1));
        assertEquals(before.get(1), after.get(2));
    }

    @Test
    public void mergeDownPutsTheUpperShapesAboveTheLowerOnesAndUndoes() throws Exception {
        Layer lower = editor.getActiveLayer();
        Shape a = tap(10, 10);
        Shape b = tap(20, 20);
        click(R.id.addLayerButton);
        Layer upper = editor.getActiveLayer();
        Shape c = tap(30, 30);

        // The lower layer keeps a and b, the merged c follows them, and the lower layer becomes
        // active.
        click(R.id.mergeLayerDownButton);
        assertSame(lower, editor.getActiveLayer());
        SketchDocument stored = reopen();
        assertEquals(1, layerIds(stored).size());
        Iterator<SketchItem> items = layer(stored, lower.getId()).getChildren().iterator();
        assertEquals(a.getId(), items.next().getId());
        assertEquals(b.getId(), items.next().getId());
        assertEquals(c.getId(), items.next().getId());
        assertFalse(items.hasNext());

        // Undo restores the upper layer as active, holding c, while the lower one keeps its two
        // shapes.
        editor.undo();
        assertSame(upper, editor.getActiveLayer());
        stored = reopen();
        assertEquals(2, layerIds(stored).size());
        assertEquals(c.getId(), layer(stored, upper.getId()).getChildren().first().getId());
        assertEquals(2, layer(stored, lower.getId()).getChildren().size());

        // The first merge leaves one layer; the second finds nothing below it and leaves that one
        // layer.
        click(R.id.mergeLayerDownButton);
        click(R.id.mergeLayerDownButton);
        assertEquals(1, layerIds(reopen()).size());
    }

    @Test
    public void hiddenIsNotDrawnLockedIsNotSelectableRenameIsStored() throws Exception {
        final Layer layer = editor.getActiveLayer();
        final Shape shape = tap(50, 50);
        editor.setTool(SketchEditorActivity.Tool.EDIT_OBJECT);
        final ArrayList<Shape> drawn = new ArrayList<>();
        // The renderer walks the whole sketch; the recorder keeps each shape it is asked to draw
        // and ignores lines.
        SketchRenderer renderer = new SketchRenderer(editor.getSketch(), editor.getSketch().getRoot());
        Renderer recorder = new Renderer() {
            public void drawLine(float sx, float sy, float ex, float ey, boolean o) { }
            public void draw(Shape s) { drawn.add(s); }
        };

        // Row 0 is the only layer, the one holding the shape.
        list().getChildAt(0).findViewById(R.id.layerHidden).performClick();
        renderer.render(recorder);
        assertTrue(drawn.isEmpty());
        assertTrue(layer(reopen(), layer.getId()).isHidden());
        editor.undo();
        // The list still holds nothing from the hidden render, so one entry means the shape is
        // drawn again.
        renderer.render(recorder);
        assertEquals(1, drawn.size());

        assertTrue(editor.selectAt(50, 50));
        editor.resetSelection();
        // Locking blocks selecting the shape but not drawing it, and the lock is stored.
        list().getChildAt(0).findViewById(R.id.layerLocked).performClick();
        assertFalse(editor.selectAt(50, 50));
        drawn.clear();
        renderer.render(recorder);
        assertEquals(1, drawn.size());
        assertTrue(layer(reopen(), layer.getId()).isLocked());

        // Renaming opens a second dialog; its text field is fileNameEditText.
        click(R.id.renameLayerButton);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.fileNameEditText)).setText("Ink");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the rename is stored and the list refreshed before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ink", layer(reopen(), layer.getId()).getTitle());
        assertEquals("Ink", ((TextView) list().getChildAt(0).findViewById(R.id.layerName)).getText().toString());
    }
}
