package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.Ellipse;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.Line;
import com.evritia.skedio.sketch.PolyCurve;
import com.evritia.skedio.sketch.Rectangle;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.sketch.SketchItem;
import com.evritia.skedio.sketch.SketchStorage;
import com.evritia.skedio.util.ShapeIterator;
import com.evritia.skedio.view.SketchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The editor's jobs as a user does them: a sketch is opened as the sketch list opens it, then the
 * toolbar buttons are pressed and the sketch view is touched.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    private SketchStorage storage;
    private ActivityController<SketchEditorActivity> controller;
    private SketchEditorActivity editor;
    private SketchView view;
    private long downTime;

    @Before
    public void setUp() {
        storage = SketchStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (view != null) {
            view.surfaceDestroyed(view.getHolder());
        }
        if (controller != null && !editor.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        storage.closeCurrentSketch();
        storage.release();
    }

    /** Opens a new sketch in the editor; the view's surface comes up as the window shows it. */
    private SketchInfo open(String name) throws Exception {
        SketchInfo info = storage.createSketch(name, 0);
        assertTrue(storage.openSketch(info.getId()));
        start();
        return info;
    }

    private void start() {
        controller = Robolectric.buildActivity(SketchEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SketchEditorActivity.class)).setup();
        editor = controller.get();
        view = (SketchView) ((FrameLayout) editor.findViewById(R.id.sketchFrame)).getChildAt(0);
        view.surfaceCreated(view.getHolder());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int id) {
        assertTrue(editor.findViewById(id).performClick());
        idle();
    }

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drawn across the view in screen pixels. */
    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static ArrayList<Shape> shapesOf(SketchItem group) {
        ArrayList<Shape> shapes = new ArrayList<Shape>();
        for (ShapeIterator i = new ShapeIterator((com.evritia.skedio.sketch.Group2) group, false, false); i.hasNext(); ) {
            shapes.add(i.nextShape());
        }
        return shapes;
    }

    /** The screen as the user sees it: the window, with the view's surface showing through. */
    private Bitmap screenshot(String name) throws Exception {
        View decor = editor.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // The surface is a canvas of its own, which drawFrame sets its matrix on
        Bitmap surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.drawFrame(new Canvas(surface));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        canvas.drawBitmap(surface, at[0], at[1], null);
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    @Test
    public void drawnShapesLandInTheCurrentLayerAreStoredAndShow() throws Exception {
        SketchInfo info = open("Drawing");
        SketchDocument sketch = editor.getSketch();
        Layer layer = sketch.getViewState().activeLayer;

        press(R.id.pencilToolButton);
        drag(40, 60, 120, 90);
        press(R.id.lineToolButton);
        drag(40, 150, 200, 150);
        press(R.id.rectangleToolButton);
        drag(60, 200, 160, 260);
        press(R.id.ellipseToolButton);
        drag(180, 200, 280, 280);
        // A tap with a shape tool makes no shape
        press(R.id.lineToolButton);
        tap(250, 100);

        ArrayList<Shape> shapes = shapesOf(layer);
        assertEquals(4, shapes.size());
        assertTrue(shapes.get(0) instanceof PolyCurve);
        assertTrue(shapes.get(1) instanceof Line);
        assertTrue(shapes.get(2) instanceof Rectangle);
        assertTrue(shapes.get(3) instanceof Ellipse);

        // Stored as drawn
        assertEquals(4, shapesOf(storage.loadSketch(info.getId()).getRoot()).size());

        // The screen shows the toolbars and, in the style's white, the line drawn across the view
        Bitmap screen = screenshot("editor-drawing");
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertEquals(Color.WHITE, screen.getPixel(at[0] + 120, at[1] + 150));
        editor.findViewById(R.id.editObjectToolButton).getLocationInWindow(at);
        assertEquals(0xFF1565C0, screen.getPixel(at[0] + 24, at[1] + 8));
        // Without a selection the contextual buttons show faded
        editor.findViewById(R.id.removeButton).getLocationInWindow(at);
        assertTrue(screen.getPixel(at[0] + 24, at[1] + 8) != 0xFF2E7D32);
    }
}
