package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.evritia.schedios.ScBitmap;
import com.evritia.skedio.R;
import com.evritia.skedio.reversibility.VertexAddAction;
import com.evritia.skedio.sketch.ImageElement;
import com.evritia.skedio.sketch.IntPair;
import com.evritia.skedio.sketch.Rectangle;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.sketch.SketchStorage;
import com.evritia.skedio.sketch.StrokeStyle;
import com.evritia.skedio.util.ShapeIterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /** Stands in for the editor and the sketch list: the two listeners the share side calls. */
    public static class HostActivity extends AppCompatActivity implements
            BaseShareHelper.ShareResultListener, ExportForShareDialog.OnExportForShareListener {
        final ArrayList<Boolean> shareResults = new ArrayList<>();
        String exported;
        String pending;

        @Override
        public void onShareResult(boolean allMediaFilesExported) {
            shareResults.add(allMediaFilesExported);
        }

        @Override
        public void onExport(SketchStorage.FileType fileType, boolean transparent) {
            exported = fileType + " " + transparent;
        }

        @Override
        public void onExportPending(SketchStorage.FileType fileType, boolean transparent) {
            pending = fileType + " " + transparent;
        }
    }

    private SketchStorage storage;
    private ActivityController<HostActivity> controller;
    private HostActivity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = SketchStorage.getInstance(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        storage.closeCurrentSketch();
        storage.release();
    }

    /** A new sketch holding one red rectangle from (10,10) to (60,40), drawn as the editor does. */
    private SketchDocument sketchWithRectangle(String name, int styleId) throws Exception {
        storage.closeCurrentSketch();
        SketchInfo info = storage.createSketch(name, styleId);
        assertTrue(storage.openSketch(info.getId()));
        SketchDocument sketch = storage.getCurrentSketch();
        drawRectangle(sketch, 10, 10, 60, 40);
        return sketch;
    }

    /** Begin, two drag moves and complete, then the undoable add, as the editor draws it. */
    private void drawRectangle(SketchDocument sketch, float x0, float y0, float x1, float y1) {
        Rectangle rect = new Rectangle(0);
        IntPair color = new IntPair();
        color.setFirst(Color.RED);
        color.setSecond(255);
        rect.applyColor(color);
        StrokeStyle style = new StrokeStyle();
        style.setStrokeWidth(4f);
        rect.applyStyle(style);
        rect.setPosition(x0, y0);
        rect.moveEnd(x1, y1);
        rect.moveEnd(x1, y1);
        rect.refresh();
        rect.attachTo(sketch.getViewState().activeLayer);
        new VertexAddAction(sketch, rect).execute();
    }

    private void addResolver(String action, String type, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = packageName;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Target";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        Intent intent = new Intent(action);
        intent.setType(type);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Reads a PNG (decodeFile of native graphics needs java.io opened to it). */
    private static Bitmap decode(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Clicks an entry of BaseShareHelper's target list. */
    private void clickShareTarget(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveToDeviceAsksPermissionFirst() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Plan", 0);
        ExportTask task = new ExportTask(activity, storage, sketch, SketchStorage.FileType.FT_SVG, false);
        File saved = new File(storage.getExportDir(), "Plan.svg");

        task.start();
        clickShareTarget(0);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(saved.exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        task.startAfterPermission();
        assertTrue(saved.length() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exported: 1"));
        assertEquals(Arrays.asList(true), activity.shareResults);
    }

    @Test
    public void galleryTargetWritesPictureAndScansIt() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Plan", 0);
        addResolver(Intent.ACTION_VIEW, "image/png", "com.android.gallery3d");

        new ExportTask(activity, storage, sketch, SketchStorage.FileType.FT_PNG, false).start();
        clickShareTarget(0);

        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File picture = new File(storage.getPicturesDir(), "Plan.png");
        assertEquals(Uri.fromFile(picture), scan.getData());
        assertTrue(picture.length() > 0);
    }

    @Test
    public void dialogHandsOnFileTypeAndTransparent() {
        ExportForShareDialog dialog = new ExportForShareDialog();
        dialog.setFileType(SketchStorage.FileType.FT_SVG);
        dialog.setViewAfterExport(true);
        dialog.show(activity.getSupportFragmentManager(), "exportForShareDialog");
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) dialog.getDialog();
        RadioGroup types = alert.findViewById(R.id.fileTypeGroup);
        CheckBox transparent = alert.findViewById(R.id.transparentCheckBox);
        assertEquals(R.id.fileTypeSvg, types.getCheckedRadioButtonId());
        assertTrue(transparent.isChecked());

        types.check(R.id.fileTypeSkedio);
        transparent.setChecked(false);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FT_SKEDIO false", activity.exported);
    }

    @Test
    public void leavingTheHostLeavesTheExportPending() {
        ExportForShareDialog dialog = new ExportForShareDialog();
        dialog.setFileType(SketchStorage.FileType.FT_PNG);
        dialog.setViewAfterExport(true);
        dialog.show(activity.getSupportFragmentManager(), "exportForShareDialog");
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FT_PNG true", activity.pending);
        assertNull(activity.exported);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("exportForShareDialog"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // importSketch's decodeFile needs java.io opened under NATIVE
    public void skedioFileHoldsTablesAndImportsBack() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Round trip", 2);
        ImageElement image = new ImageElement(0);
        image.attachTo(sketch.getViewState().activeLayer);
        image.setPosition(100, 100);
        image.setImage(new ScBitmap(0, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), ScBitmap.ImageFormat.PNG));
        new VertexAddAction(sketch, image).execute();
        SketchStorage.ExportResult result = storage.exportSketch(sketch, SketchStorage.FileType.FT_SKEDIO, false, true, false);

        Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(result.sketchFile))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.containsAll(Arrays.asList("schema.sql", "sketch.csv", "shape.csv", "shape_group.csv",
                "layer.csv", "img_001.png", ".properties", "preview.png")));
        assertNotNull(decode(result.previewFile.getPath()));

        SketchStorage.ImportResult imported = storage.importSketch(new FileInputStream(result.sketchFile));
        assertTrue(imported.status > sketch.getInfo().getId());
        SketchDocument copy = storage.loadSketch(imported.status);
        SketchDocument original = storage.loadSketch(sketch.getInfo().getId());
        assertEquals("Round trip", copy.getInfo().getName());
        assertEquals(2, copy.getInfo().getStyleIndex());
        assertEquals(original.getRoot().getChildren().size(), copy.getRoot().getChildren().size());
        ShapeIterator expected = new ShapeIterator(original.getRoot(), false, false);
        ShapeIterator shapes = new ShapeIterator(copy.getRoot(), false, false);
        while (expected.hasNext()) {
            Shape want = expected.nextShape();
            Shape shape = shapes.nextShape();
            assertEquals(want.getClass(), shape.getClass());
            assertEquals(want.getFill().getFirst(), shape.getFill().getFirst());
            assertEquals(want.getStyle().getStrokeWidth(), shape.getStyle().getStrokeWidth());
            assertEquals(want.getBounds(), shape.getBounds());
        }
        assertFalse(shapes.hasNext());
    }

    @Test
    public void pngHasBackgroundAndGridUnlessTransparent() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Picture", 0);
        Bitmap opaque = decode(storage.exportSketch(sketch, SketchStorage.FileType.FT_PNG,
                false, false, false).sketchFile.getPath());
        Bitmap clear = decode(storage.exportSketch(sketch, SketchStorage.FileType.FT_PNG,
                true, false, false).sketchFile.getPath());

        // The top margin row: paper crossed by grid lines, or nothing at all
        int paper = sketch.getStyle().getPaperColor(), gridPixels = 0;
        for (int x = 0; x < opaque.getWidth(); x++) {
            assertEquals(255, Color.alpha(opaque.getPixel(x, 1)));
            gridPixels += opaque.getPixel(x, 1) != paper ? 1 : 0;
            assertEquals(0, clear.getPixel(x, 1));
        }
        assertEquals(paper, opaque.getPixel(1, 1));
        assertTrue(gridPixels > 0);
        // The rectangle's left edge, 6 units of margin in: red on both
        int x = (int) (6 * 4.1666665f), y = clear.getHeight() / 2;
        assertEquals(Color.RED, clear.getPixel(x, y));
        assertEquals(Color.RED, opaque.getPixel(x, y));
    }

    @Test
    public void svgHoldsThePathInPointsWithMargins() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Vector", 0);
        File file = storage.exportSketch(sketch, SketchStorage.FileType.FT_SVG, true, false, false).sketchFile;
        String svg = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        RectF bounds = new RectF();
        sketch.computeBounds(bounds, sketch.getRoot());
        int width = (int) Math.ceil(bounds.right + 25) - (int) Math.floor(bounds.left - 25);
        int height = (int) Math.ceil(bounds.bottom + 25) - (int) Math.floor(bounds.top - 25);
        assertTrue(svg.contains("width=\"" + width + "pt\" height=\"" + height + "pt\" viewBox=\"0 0 " + width + " " + height + "\""));
        // The shape at (10,10) sits 25 units in from the frame's corner
        assertTrue(svg.contains("<path"));
        assertTrue(svg.contains("d=\"M25.000 25.000L75.000,25.000 75.000,55.000 25.000,55.000 Z\""));
        assertFalse(svg.contains("<rect"));
    }

    @Test
    public void pngSizeFollowsTheSketchUpToTheLimit() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Big", 0);
        RectF bounds = new RectF();
        sketch.computeBounds(bounds, sketch.getRoot());
        Bitmap small = decode(storage.exportSketch(sketch, SketchStorage.FileType.FT_PNG,
                false, false, false).sketchFile.getPath());
        assertEquals((int) (4.1666665f * (bounds.width() + 12)), small.getWidth());
        assertEquals((int) (4.1666665f * (bounds.height() + 12)), small.getHeight());

        drawRectangle(sketch, 0, 0, 2000, 500);
        Bitmap large = decode(storage.exportSketch(sketch, SketchStorage.FileType.FT_PNG,
                false, false, false).sketchFile.getPath());
        sketch.computeBounds(bounds, sketch.getRoot());
        assertEquals(2560, large.getWidth());
        assertEquals((int) (2560f / (bounds.width() + 12) * (bounds.height() + 12)), large.getHeight());
    }

    @Test
    public void fileNamesAreCleanedAndNumbered() throws Exception {
        assertEquals("My_plan_v2", storage.sanitizeName("My plan: v.2"));
        assertEquals("ab_c", storage.sanitizeName("a/b*?\"<>|\\% c"));
        assertEquals("_", storage.sanitizeName(""));

        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "names");
        dir.mkdirs();
        assertEquals("Plan", storage.uniqueFileName("Plan", ".png", null, dir));
        new File(dir, "Plan.png").createNewFile();
        new File(dir, "Plan_1.png").createNewFile();
        assertEquals("Plan_2", storage.uniqueFileName("Plan", ".png", null, dir));
        assertEquals("Plan", storage.uniqueFileName("Plan", ".skedio", null, dir));
        // A .skedio shared with its preview also needs a free preview name
        assertEquals("Plan_2", storage.uniqueFileName("Plan", ".skedio", ".png", dir));
        assertNull(storage.uniqueFileName("Plan", ".png", null, new File(dir, "missing")));
    }
}
