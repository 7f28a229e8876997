/*
 * Robolectric tests that launch the sketch list and use it through its options menu, grid clicks
 * and dialogs, then check the result in its storage and in the preview files. Each test gets a
 * freshly set-up activity. Helpers share the controller, the activity and the grid: menu() clicks
 * an item and returns the dialog it opened, select() long-clicks a sketch by name, and add()
 * creates a sketch through the new-sketch dialog. Tests that recreate the activity must fetch list
 * and grid again. tearDown closes any sketch left open before the activity is destroyed.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.sketch.SketchStorage;
import com.evritia.skedio.symbols.SketchStyle;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * The sketch list's jobs, started as the launcher and used through its menu, grid and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchListTest {

    /**
     * The controller is kept so tests can recreate the activity; list and grid refer to the
     * current instance only.
     */
    private ActivityController<SketchListActivity> controller;
    private SketchListActivity list;
    private GridView grid;

    @Before
    public void setUp() {
        // setup() carries the activity through creation to resumed, so the grid and menu are
        // ready.
        controller = Robolectric.buildActivity(SketchListActivity.class).setup();
        list = controller.get();
        grid = list.findViewById(R.id.sketchGrid);
    }

    @After
    public void tearDown() {
        // Closes any sketch a test opened, such as one opened by a grid tap, before the activity
        // is torn down.
        list.getStorage().closeCurrentSketch();
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so work posted by clicks finishes before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog menu(int itemId) {
        // clickMenuItem returns true only if the item was handled.
        assertTrue(shadowOf(list).clickMenuItem(itemId));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ArrayList<SketchInfo> sketches() {
        return list.getStorage().getSketches();
    }

    private int position(String name) {
        // Linear search of the grid adapter by name. It returns the first match, or -1 when no
        // sketch has that name, which tests use to check renames and deletes.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((SketchInfo) grid.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void select(String name) {
        int i = position(name);
        // A long click at position i, with a null view and the position as id, marks that sketch
        // selected; calling it again with another name selects a second sketch.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, i, i);
    }

    private SketchInfo add(String name, int style) {
        // Creates a sketch through the new-sketch dialog with the given name and style index, then
        // finds it by name, so names must be unique within a test.
        AlertDialog dialog = menu(R.id.action_new);
        ((EditText) dialog.findViewById(R.id.fileNameEditText)).setText(name);
        ((android.widget.Spinner) dialog.findViewById(R.id.styleSpinner)).setSelection(style);
        ok(dialog);
        return (SketchInfo) grid.getAdapter().getItem(position(name));
    }

    @Test
    public void examplesAreInstalledOnceOnANewDatabase() {
        // A fresh database holds only the installed example, and recreating the activity does not
        // install it a second time.
        assertEquals(1, sketches().size());
        assertEquals("Example", sketches().get(0).getName());
        controller.recreate();
        list = controller.get();
        assertEquals(1, list.getStorage().getSketches().size());
    }

    @Test
    public void newSketchShowsWithItsPaperColouredPreview() {
        SketchInfo sketch = add("Plan", 2);
        assertEquals(2, sketch.getStyleIndex());
        // Each sketch's preview is "<id>.png" in the files directory, and a new sketch's preview
        // shows the paper colour of its style.
        File preview = new File(list.getFilesDir(), sketch.getId() + ".png");
        assertEquals(SketchStyle.styles.get(2).getPaperColor(),
                BitmapFactory.decodeFile(preview.getPath()).getPixel(1, 1));
    }

    @Test
    public void tapOpensTheSketchAndTheEditorsResultRefreshesIt() throws Exception {
        SketchInfo sketch = add("Open me", 0);
        int i = position("Open me");
        // A tap starts the editor for a result and makes the tapped sketch the storage's current
        // sketch.
        grid.performItemClick(grid.getChildAt(i), i, i);
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SketchEditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(sketch.getId(), list.getStorage().getCurrentSketch().getInfo().getId());

        list.getStorage().closeCurrentSketch();
        File preview = new File(list.getFilesDir(), sketch.getId() + ".png");
        preview.delete();
        // With the preview deleted, an OK result that carries the sketchId makes the list write
        // the preview again.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("sketchId", sketch.getId()));
        assertTrue(preview.exists());
    }

    @Test
    public void renameAndSaveACopy() {
        add("Draft", 0);
        select("Draft");
        AlertDialog rename = menu(R.id.action_rename);
        ((EditText) rename.findViewById(R.id.fileNameEditText)).setText("Final");
        ok(rename);
        assertEquals("Final", list.getStorage().getSketch(sketches().get(position("Final")).getId()).getName());

        select("Final");
        AlertDialog copy = menu(R.id.action_copy);
        ((EditText) copy.findViewById(R.id.fileNameEditText)).setText("Final copy");
        ok(copy);
        assertTrue(position("Final") >= 0);
        assertTrue(position("Final copy") >= 0);
    }

    @Test
    public void renameLeftOpenAcrossARotationRenamesTheSelectedSketch() {
        add("Draft", 0);
        select("Draft");
        menu(R.id.action_rename);
        controller.recreate();
        list = controller.get();
        grid = list.findViewById(R.id.sketchGrid);
        idle();
        AlertDialog rename = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("editSketch")).getDialog();
        ((EditText) rename.findViewById(R.id.fileNameEditText)).setText("Final");
        ok(rename);
        assertTrue(position("Final") >= 0);
        assertEquals(-1, position("Draft"));
    }

    @Test
    public void deleteSeveral() {
        SketchInfo a = add("A", 0);
        SketchInfo b = add("B", 1);
        int before = sketches().size();
        select("A");
        select("B");
        // Confirming the delete dialog removes both selected sketches and A's preview file.
        ok(menu(R.id.action_delete));
        assertEquals(before - 2, sketches().size());
        assertEquals(-1, position("A"));
        assertTrue(list.getStorage().getSketch(b.getId()) == null);
        assertFalse(new File(list.getFilesDir(), a.getId() + ".png").exists());
    }

    @Test
    public void shareSeveralSendsOneUriASketch() {
        // A mounted external storage and a target registered for ACTION_SEND_MULTIPLE of image/png
        // make that target show as a share choice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps each authority's roots in a static map; this test's app has new ones
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png");
        ComponentName target = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(list.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        try {
            filter.addDataType("image/png");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(list.getPackageManager()).addIntentFilterForActivity(target, filter);

        add("One", 0);
        add("Two", 3);
        select("One");
        select("Two");
        ok(menu(R.id.action_share));
        // the share targets follow "save to device" in the list
        android.app.AlertDialog targets = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = targets.getListView();
        // Row 0 is "save to device", so row 1 is the registered target.
        shadowOf(items).performItemClick(1);
        idle();

        Intent shared = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        ArrayList<Uri> uris = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One content URI is sent per selected sketch, served under the app's file provider
        // authority.
        assertEquals(2, uris.size());
        assertEquals("com.evritia.skedio.files", uris.get(0).getAuthority());
    }

    @Test
    public void importRefusesAFileThatIsNoSketchArchive() {
        // A stream that is not a zip archive is refused with status -2.
        SketchStorage.ImportResult result =
                list.getStorage().importSketch(new ByteArrayInputStream("not a zip".getBytes()));
        assertEquals(-2, result.status);
    }
}
