/*
 * Robolectric tests for exporting and importing sketches through the SketchStorage singleton. Most
 * of them create a sketch in storage holding one red rectangle added through a VertexAddAction,
 * then export it as a zipped .skedio archive, a PNG or an SVG and check the archive entries,
 * pixels, image sizes and path data. Others check the SVG path parser and writer, PathBuilder, and
 * how file names are cleaned and numbered. setUp marks external storage as mounted before getting
 * the storage; tearDown closes the current sketch and releases the storage after every test.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;

import com.evritia.schedios.ScBitmap;
import com.evritia.skedio.reversibility.VertexAddAction;
import com.evritia.skedio.sketch.ImageElement;
import com.evritia.skedio.sketch.IntPair;
import com.evritia.skedio.sketch.PolyCurve;
import com.evritia.skedio.sketch.Rectangle;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.sketch.SketchStorage;
import com.evritia.skedio.sketch.StrokeStyle;
import com.evritia.skedio.util.CurvePoint;
import com.evritia.skedio.util.PathBuilder;
import com.evritia.skedio.util.ShapeIterator;
import com.evritia.skedio.util.SvgPath;
import com.evritia.skedio.util.SvgUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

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

    private SketchStorage storage;

    @Before
    public void setUp() {
        // The external storage state is set before the storage instance is obtained.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = SketchStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        storage.closeCurrentSketch();
        storage.release();
    }

    /** A new sketch holding one red rectangle from (10,10) to (60,40), drawn as the editor does. */
    private SketchDocument sketchWithRectangle(String name, int styleId) throws Exception {
        // Closes any sketch still open so the new one can become the current sketch.
        storage.closeCurrentSketch();
        SketchInfo info = storage.createSketch(name, styleId);
        assertTrue(storage.openSketch(info.getId()));
        SketchDocument sketch = storage.getCurrentSketch();
        drawRectangle(sketch, 10, 10, 60, 40);
        return sketch;
    }

    /** Begin, two drag moves and complete, then the undoable add, as the editor draws it. */
    private void drawRectangle(SketchDocument sketch, float x0, float y0, float x1, float y1) {
        // The IntPair's first value carries the colour; the rectangle is stroked 4 wide.
        Rectangle rect = new Rectangle(0);
        IntPair color = new IntPair();
        color.setFirst(Color.RED);
        color.setSecond(255);
        rect.applyColor(color);
        StrokeStyle style = new StrokeStyle();
        style.setStrokeWidth(4f);
        rect.applyStyle(style);
        rect.setPosition(x0, y0);
        // moveEnd is called twice to match the two drag moves the editor sends.
        rect.moveEnd(x1, y1);
        rect.moveEnd(x1, y1);
        rect.refresh();
        // The shape is attached to the active layer before the add action runs, which adds it
        // undoably and stores it.
        rect.attachTo(sketch.getViewState().activeLayer);
        new VertexAddAction(sketch, rect).execute();
    }

    /** Reads a PNG (decodeFile of native graphics needs java.io opened to it). */
    private static Bitmap decode(String path) throws Exception {
        // The bytes are read with java.nio and decoded from memory.
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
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
        // The export writes the sketch file and a preview; both are read below.
        SketchStorage.ExportResult result = storage.exportSketch(sketch, SketchStorage.FileType.FT_SKEDIO, false, true, false);

        Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(result.sketchFile))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // The archive holds the schema, one CSV per table, the image's pixels as img_001.png, a
        // properties file and the preview.
        assertTrue(entries.containsAll(Arrays.asList("schema.sql", "sketch.csv", "shape.csv", "shape_group.csv",
                "layer.csv", "img_001.png", ".properties", "preview.png")));
        assertNotNull(decode(result.previewFile.getPath()));

        SketchStorage.ImportResult imported = storage.importSketch(new FileInputStream(result.sketchFile));
        // An import makes a new sketch, whose id is greater than the source's.
        assertTrue(imported.status > sketch.getInfo().getId());
        SketchDocument copy = storage.loadSketch(imported.status);
        SketchDocument original = storage.loadSketch(sketch.getInfo().getId());
        assertEquals("Round trip", copy.getInfo().getName());
        assertEquals(2, copy.getInfo().getStyleIndex());
        assertEquals(original.getRoot().getChildren().size(), copy.getRoot().getChildren().size());
        ShapeIterator expected = new ShapeIterator(original.getRoot(), false, false);
        ShapeIterator shapes = new ShapeIterator(copy.getRoot(), false, false);
        // Walks both sketches in parallel, comparing class, fill colour, stroke width and bounds
        // shape by shape.
        while (expected.hasNext()) {
            Shape want = expected.nextShape();
            Shape shape = shapes.nextShape();
            assertEquals(want.getClass(), shape.getClass());
            assertEquals(want.getFill().getFirst(), shape.getFill().getFirst());
            assertEquals(want.getStyle().getStrokeWidth(), shape.getStyle().getStrokeWidth());
            assertEquals(want.getBounds(), shape.getBounds());
        }
        // The copy has no extra shapes.
        assertFalse(shapes.hasNext());
    }

    @Test
    public void pngHasBackgroundAndGridUnlessTransparent() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Picture", 0);
        Bitmap opaque = decode(storage.exportSketch(sketch, SketchStorage.FileType.FT_PNG,
                false, false, false).sketchFile.getPath());
        // The second export is the transparent one.
        Bitmap clear = decode(storage.exportSketch(sketch, SketchStorage.FileType.FT_PNG,
                true, false, false).sketchFile.getPath());

        // The top margin row: paper crossed by grid lines, or nothing at all
        int paper = sketch.getStyle().getPaperColor(), gridPixels = 0;
        // Row 1 lies in the top margin above the rectangle.
        for (int x = 0; x < opaque.getWidth(); x++) {
            assertEquals(255, Color.alpha(opaque.getPixel(x, 1)));
            gridPixels += opaque.getPixel(x, 1) != paper ? 1 : 0;
            // The transparent export leaves the margin fully clear, alpha included.
            assertEquals(0, clear.getPixel(x, 1));
        }
        // The pixel at (1,1) shows plain paper, not a grid line.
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
        // A 25-unit margin on each side, rounded outward: for bounds from 8 to 62 this is ceil(87)
        // - floor(-17) = 104.
        int width = (int) Math.ceil(bounds.right + 25) - (int) Math.floor(bounds.left - 25);
        int height = (int) Math.ceil(bounds.bottom + 25) - (int) Math.floor(bounds.top - 25);
        assertTrue(svg.contains("width=\"" + width + "pt\" height=\"" + height + "pt\" viewBox=\"0 0 " + width + " " + height + "\""));
        // The shape at (10,10) sits 25 units in from the frame's corner
        assertTrue(svg.contains("<path"));
        // The path is moved so the margin's corner is the origin: the rectangle from (10,10) to
        // (60,40) moves by 15 to run from (25,25) to (75,55), and is written as a path, not as a
        // rect element.
        assertTrue(svg.contains("d=\"M25.000 25.000L75.000,25.000 75.000,55.000 25.000,55.000 Z\""));
        assertFalse(svg.contains("<rect"));
    }

    @Test
    public void svgKeepsADotAsACircle() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Dot", 0);
        PolyCurve dot = new PolyCurve(0);
        StrokeStyle style = new StrokeStyle();
        style.setStrokeWidth(4f);
        dot.applyStyle(style);
        dot.setPosition(100, 100);
        dot.refresh();
        dot.attachTo(sketch.getViewState().activeLayer);
        new VertexAddAction(sketch, dot).execute();
        File file = storage.exportSketch(sketch, SketchStorage.FileType.FT_SVG, true, false, false).sketchFile;
        String svg = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The single-point curve at (100,100) is moved by the same 15 and written as two arcs of
        // radius 2, half the stroke width, joined into a closed circle.
        assertTrue(svg.contains("d=\"M117.000,115.000A2.000 2.000 0.000 0 1 113.000,115.000 2.000 2.000 0.000 0 1 117.000,115.000Z\""));
    }

    @Test
    public void pathDataReadsBackAsWritten() {
        Matrix identity = new Matrix();
        // A smooth curve after a horizontal line starts at the current point
        assertEquals("M0.000,0.000 C0.000,10.000 10.000,10.000 10.000,0.000 L20.000,0.000 C20.000,0.000 30.000,10.000 30.000,0.000 ",
                SvgUtil.parsePath("M0,0 C0,10 10,10 10,0 H20 S30,10 30,0").toSvgString(identity));
        // A lone point is no number: the path stops there
        assertEquals("M0.000,0.000 L10.000,0.000 ", SvgUtil.parsePath("M0,0 L10,0 L.,5").toSvgString(identity));
        // A minus sign followed by a lone point is no number either, so only the move remains.
        assertEquals("M0.000,0.000 ", SvgUtil.parsePath("M0,0 L-.").toSvgString(identity));

        // Written again after more segments, with the letter of a line after a circle
        SvgPath path = new SvgPath();
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        assertEquals("M0.000,0.000 L10.000,0.000 ", path.toSvgString(identity));
        path.addCircle(20, 0, 5, Path.Direction.CW);
        path.lineTo(30, 0);
        // The circle closes with Z, and the line after it is written with its own L.
        assertTrue(path.toSvgString(identity).endsWith("ZL30.000,0.000 "));

        // An empty list after a stroke on the same builder draws nothing
        PathBuilder builder = new PathBuilder(5);
        assertFalse(builder.toPath(Arrays.asList(new CurvePoint(0, 0, 1, 0), new CurvePoint(10, 0, 1, 10))).isEmpty());
        // The earlier stroke leaves nothing behind in the builder, so an empty list gives an empty
        // path.
        assertTrue(builder.toPath(new ArrayList<CurvePoint>()).isEmpty());
    }

    @Test(timeout = 10000)
    public void pathDataWithNumbersAfterACloseEndsThere() throws Exception {
        // The timeout interrupts the wait, not a parse that never ends, so the parse has a thread
        SvgPath[] parsed = new SvgPath[1];
        // A daemon thread does not keep the JVM running if the parse never returns and the timeout
        // fails the test.
        Thread parse = new Thread(() -> parsed[0] = SvgUtil.parsePath("M0,0 L10,0 Z 5,5"));
        parse.setDaemon(true);
        parse.start();
        parse.join();
        // Numbers after Z are dropped and the path ends at the close.
        assertEquals("M0.000,0.000 L10.000,0.000 Z", parsed[0].toSvgString(new Matrix()));
    }

    @Test
    public void pngSizeFollowsTheSketchUpToTheLimit() throws Exception {
        SketchDocument sketch = sketchWithRectangle("Big", 0);
        RectF bounds = new RectF();
        sketch.computeBounds(bounds, sketch.getRoot());
        Bitmap small = decode(storage.exportSketch(sketch, SketchStorage.FileType.FT_PNG,
                false, false, false).sketchFile.getPath());
        // The +12 adds a 6-unit margin on each side of the bounds.
        assertEquals((int) (4.1666665f * (bounds.width() + 12)), small.getWidth());
        assertEquals((int) (4.1666665f * (bounds.height() + 12)), small.getHeight());

        // A far larger rectangle, so the PNG hits its size limit.
        drawRectangle(sketch, 0, 0, 2000, 500);
        Bitmap large = decode(storage.exportSketch(sketch, SketchStorage.FileType.FT_PNG,
                false, false, false).sketchFile.getPath());
        sketch.computeBounds(bounds, sketch.getRoot());
        // The width is capped at 2560 and the height scales in proportion: if width plus margin
        // were 2048 and height plus margin 512, the height would be 2560/2048 × 512 = 640.
        assertEquals(2560, large.getWidth());
        assertEquals((int) (2560f / (bounds.width() + 12) * (bounds.height() + 12)), large.getHeight());
    }

    @Test
    public void fileNamesAreCleanedAndNumbered() throws Exception {
        // Spaces and the colon become a single underscore, and the point is removed.
        assertEquals("My_plan_v2", storage.sanitizeName("My plan: v.2"));
        // Reserved characters are dropped and the space becomes an underscore.
        assertEquals("ab_c", storage.sanitizeName("a/b*?\"<>|\\% c"));
        // An empty name becomes a single underscore.
        assertEquals("_", storage.sanitizeName(""));

        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "names");
        dir.mkdirs();
        // A name that is free is returned unchanged, without the extension.
        assertEquals("Plan", storage.uniqueFileName("Plan", ".png", null, dir));
        new File(dir, "Plan.png").createNewFile();
        new File(dir, "Plan_1.png").createNewFile();
        // With Plan and Plan_1 taken, the next free number is 2.
        assertEquals("Plan_2", storage.uniqueFileName("Plan", ".png", null, dir));
        // Only files with the same extension count as taken.
        assertEquals("Plan", storage.uniqueFileName("Plan", ".skedio", null, dir));
        // A .skedio shared with its preview also needs a free preview name
        assertEquals("Plan_2", storage.uniqueFileName("Plan", ".skedio", ".png", dir));
        // A directory that does not exist gives null.
        assertNull(storage.uniqueFileName("Plan", ".png", null, new File(dir, "missing")));
    }
}
