/*
 * Robolectric tests that drive the sketch editor activity as a user would, using the helpers
 * inherited from EditorDriver (open, press, drag, tap, touch, idle, toScreen) and its editor,
 * view, storage and controller fields. After each action they check the sketch model, what storage
 * loads back, the view's zoom and clip, dialogs, toasts and screen pixels. A tool chosen with
 * press stays active for every later drag and tap in the same test, so the order of presses
 * matters. The private helpers turn sketch points into screen taps, list a group's shapes in
 * order, compose a screenshot of window plus surface, and build pinch and stylus hover events. The
 * last tests check the lower-level rules the editor relies on: zoom levels, dropping of degenerate
 * shapes, snapping and the undo stack's limit.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evritia.skedio.R;
import com.evritia.skedio.reversibility.Action;
import com.evritia.skedio.reversibility.ActionStack;
import com.evritia.skedio.sketch.Ellipse;
import com.evritia.skedio.sketch.ImageElement;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.Line;
import com.evritia.skedio.sketch.PolyCurve;
import com.evritia.skedio.sketch.Rectangle;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.sketch.SketchItem;
import com.evritia.skedio.sketch.TextElement;
import com.evritia.skedio.util.Vertex;
import com.evritia.skedio.util.ShapeIterator;
import com.evritia.skedio.view.SketchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The editor's jobs as a user does them: a sketch is opened as the sketch list opens it, then the
 * toolbar buttons are pressed and the sketch view is touched.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest extends EditorDriver {

    /**
     * Taps where a point given in sketch coordinates shows on screen, so it hits a shape at any
     * zoom or pan; tap itself takes screen coordinates.
     */
    private void tapAt(float x, float y) {
        // Index 0 is the screen x and index 1 the screen y.
        float[] p = toScreen(x, y);
        tap(p[0], p[1]);
    }

    /**
     * Returns the most recently shown dialog, so call it right after the press or tap that opens
     * one. The cast holds for the AlertDialogs these tests open.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the queued work after the click, so the dialog's result has reached the editor before
     * the caller asserts.
     */
    private void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Flattens a group into its shapes in iteration order, so index 0 is the first shape drawn.
     * Callers pass layers and sketch roots; an item that is not a Group2 fails the cast with
     * ClassCastException.
     */
    private static ArrayList<Shape> shapesOf(SketchItem group) {
        ArrayList<Shape> shapes = new ArrayList<Shape>();
        for (ShapeIterator i = new ShapeIterator((com.evritia.skedio.sketch.Group2) group, false, false); i.hasNext(); ) {
            shapes.add(i.nextShape());
        }
        return shapes;
    }

    /** The screen as the user sees it: the window, with the view's surface showing through. */
    private Bitmap screenshot(String name) throws Exception {
        // The decor view's draw covers the toolbars and window chrome; the sketch surface is
        // painted over it afterwards.
        View decor = editor.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // The surface is a canvas of its own, which drawFrame sets its matrix on
        Bitmap surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.drawFrame(new Canvas(surface));
        // The view's offset inside the window places the surface bitmap so that screen pixels line
        // up with window coordinates.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        canvas.drawBitmap(surface, at[0], at[1], null);
        // The PNG path is relative to the working directory and is only written for inspection;
        // the returned bitmap is what the assertions read.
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
        // Captured before drawing, because every new shape must land in this layer.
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

        // The order of the shapes follows the order of the drags, one shape for each tool.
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
        // at plus (120, 150) is the midpoint of the line dragged from (40,150) to (200,150), in
        // view coordinates moved into the window.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertEquals(Color.WHITE, screen.getPixel(at[0] + 120, at[1] + 150));
        editor.findViewById(R.id.editObjectToolButton).getLocationInWindow(at);
        // The pixel 24 right and 8 down inside the edit object button must show this blue.
        assertEquals(0xFF1565C0, screen.getPixel(at[0] + 24, at[1] + 8));
        // Without a selection the contextual buttons show faded
        editor.findViewById(R.id.removeButton).getLocationInWindow(at);
        // Only a colour other than this green is required, so any faded tint passes.
        assertTrue(screen.getPixel(at[0] + 24, at[1] + 8) != 0xFF2E7D32);
    }

    @Test
    public void textToolAddsTextThatEditTextRenames() throws Exception {
        open("Text");
        Layer layer = editor.getSketch().getViewState().activeLayer;
        // With the text tool a tap opens the input dialog instead of making a shape at once.
        press(R.id.textToolButton);
        tap(100, 100);

        AlertDialog dialog = latestDialog();
        // OK stays disabled while the input is empty, so empty text cannot be added.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.inputTextView)).setText("Hello");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        clickOk(dialog);
        // The first shape of the layer is the new text, since the layer started empty.
        TextElement text = (TextElement) shapesOf(layer).get(0);
        assertEquals("Hello", text.getText());

        press(R.id.editObjectToolButton);
        // With no selection the edit text button is disabled.
        assertFalse(editor.findViewById(R.id.editTextButton).isEnabled());
        RectF bounds = text.getBounds();
        // Tapping the centre of the text's bounds, given in sketch coordinates, selects it.
        tapAt(bounds.centerX(), bounds.centerY());
        assertTrue(editor.findViewById(R.id.editTextButton).isEnabled());
        press(R.id.editTextButton);
        dialog = latestDialog();
        // The dialog opened by edit text is filled with the current text.
        EditText input = dialog.findViewById(R.id.inputTextView);
        assertEquals("Hello", input.getText().toString());
        input.setText("Bye");
        clickOk(dialog);
        assertEquals("Bye", text.getText());
        // The whole rename is undone by a single undo.
        press(R.id.undoButton);
        assertEquals("Hello", text.getText());
    }

    /** Picks the file as the image chooser would, and waits for the import to finish. */
    private void pickImage(File file) throws Exception {
        // The image tool asks for a file on tap; the tap point decides where the image is placed.
        press(R.id.imageToolButton);
        tap(100, 120);
        // The started activity is a chooser, which carries the actual pick intent in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        // Delivers the picked file as the chooser's result, as the system would.
        shadowOf(editor).receiveResult(chooser.intent, SketchEditorActivity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The import runs in the background, so the loop polls up to 200 times with 10 ms sleeps
        // (about two seconds) until a toast appears or a shape exists. It never fails by itself on
        // timeout; the caller's asserts do.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null
                && shapesOf(editor.getSketch().getRoot()).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void imageToolImportsJpegOrPngOnly() throws Exception {
        SketchInfo info = open("Image");
        File gif = new File(editor.getCacheDir(), "dot.gif");
        // The bytes of a small GIF file; the import must refuse it because only JPEG and PNG are
        // accepted.
        Files.write(gif.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, '!', (byte) 0xF9, 4, 1, 0, 0, 0, 0,
                ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'});
        pickImage(gif);
        assertEquals(editor.getString(R.string.only_jpeg_png_files_are_supported), ShadowToast.getTextOfLatestToast());
        // A refused file adds nothing to the sketch.
        assertTrue(shapesOf(editor.getSketch().getRoot()).isEmpty());

        File png = new File(editor.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clears the earlier toast; otherwise pickImage would stop polling at once on the old
        // refusal toast before the PNG import finishes.
        ShadowToast.reset();
        pickImage(png);
        ImageElement image = (ImageElement) shapesOf(editor.getSketch().getViewState().activeLayer).get(0);
        // 40 is the width of the bitmap written above, so the image kept its size.
        assertEquals(40, image.getImage().getBitmap().getWidth());
        // The stored image comes back with its pixels
        ImageElement stored = (ImageElement) shapesOf(storage.loadSketch(info.getId()).getRoot()).get(0);
        // (20, 15) is the centre of the 40×30 red bitmap.
        assertEquals(Color.RED, stored.getImage().getBitmap().getPixel(20, 15));
    }

    @Test
    public void eraserSplitsAStrokeUndoablyWithTheSizeItsDialogSets() throws Exception {
        SketchInfo info = open("Eraser");
        Layer layer = editor.getSketch().getViewState().activeLayer;
        press(R.id.pencilToolButton);
        // One long horizontal stroke across the view.
        drag(20, 150, 300, 150);

        press(R.id.eraserPropertiesButton);
        AlertDialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.radiusSeekBar)).setProgress(10);
        clickOk(dialog);
        press(R.id.eraserPropertiesButton);
        assertEquals(10, ((SeekBar) latestDialog().findViewById(R.id.radiusSeekBar)).getProgress());
        // The check dialog is dismissed without OK so the radius is not set again.
        latestDialog().dismiss();

        press(R.id.eraserToolButton);
        // A vertical drag through the middle of the stroke cuts it into two pieces.
        drag(160, 100, 160, 200);
        assertEquals(2, shapesOf(layer).size());
        // The cut is stored as soon as it happens.
        assertEquals(2, shapesOf(storage.loadSketch(info.getId()).getRoot()).size());
        // One undo brings back the single stroke, both in memory and in storage.
        press(R.id.undoButton);
        assertEquals(1, shapesOf(layer).size());
        assertEquals(1, shapesOf(storage.loadSketch(info.getId()).getRoot()).size());
    }

    /**
     * Builds a two-finger spread: pointer 0 goes down alone with ACTION_DOWN, pointer 1 joins with
     * ACTION_POINTER_DOWN, then ten moves push the fingers apart diagonally. Each step moves them
     * by spread*step/10, so with spread 40, step 5 places pointer 0 at (x0-20, y0-20) and pointer
     * 1 at (x1+20, y1+20). Events are timed 20 ms apart.
     */
    private void pinch(float x0, float y0, float x1, float y1, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer needs an id of its own; both default to 0.
        properties[1].id = 1;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            float d = spread * step / 10;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = x0 - d; coords[0].y = y0 - d; coords[0].pressure = 1;
            coords[1].x = x1 + d; coords[1].y = y1 + d; coords[1].pressure = 1;
            // The pointer index 1 is shifted into the action so the view knows which pointer went
            // down.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // pointerCount 1 makes this event use only the first entry of the arrays.
                MotionEvent first = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
                view.dispatchTouchEvent(first);
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle();
    }

    @Test
    public void navigationZoomsThroughTheLevelsFitsCentresAndPans() throws Exception {
        open("Navigate");
        press(R.id.rectangleToolButton);
        drag(40, 60, 280, 200);
        RectF rect = shapesOf(editor.getSketch().getRoot()).get(0).getBounds();

        // A newly opened sketch shows at 100%.
        assertEquals(100, view.getZoom());
        press(R.id.zoomInButton);
        assertEquals(110, view.getZoom());
        // Each zoom press shows the new percentage in a tooltip popup.
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals("110%", ((TextView) tooltip.getContentView()).getText().toString());
        press(R.id.zoomOutButton);
        // Two steps out from 110 pass through 100 and land on 90.
        press(R.id.zoomOutButton);
        assertEquals(90, view.getZoom());

        press(R.id.zoomFitButton);
        RectF clip = view.getClip();
        // Widens the clip by 0.01 on each side to allow for float rounding in the containment
        // check.
        clip.inset(-0.01f, -0.01f);
        assertTrue(clip.contains(rect));
        // Fitting makes the rectangle fill the view's width, so the clip's width matches the
        // rectangle's.
        assertEquals(rect.width(), clip.width(), 0.05f);

        // A finger on empty paper pans the view by its own travel
        press(R.id.editObjectToolButton);
        clip = view.getClip();
        // Screen pixels per sketch unit at the current zoom.
        float scale = view.getWidth() / clip.width();
        drag(300, 300, 200, 250);
        // The finger moved 100 px left and 50 px up, so the clip moves 100/scale and 50/scale the
        // other way and the paper follows the finger; at a scale of 2 the left edge moves by 50
        // units.
        assertEquals(clip.left + 100 / scale, view.getClip().left, 0.5f);
        assertEquals(clip.top + 50 / scale, view.getClip().top, 0.5f);

        press(R.id.centerButton);
        // Centring puts the middle of the content, here only the rectangle, in the middle of the
        // clip.
        assertEquals(rect.centerX(), view.getClip().centerX(), 0.01f);
        assertEquals(rect.centerY(), view.getClip().centerY(), 0.01f);

        int zoom = view.getZoom();
        // Fingers moving apart zoom in.
        pinch(100, 120, 220, 260, 40);
        assertTrue(view.getZoom() > zoom);
    }

    @Test
    public void undoAndRedoButtonsFollowTheStacks() throws Exception {
        SketchInfo info = open("Undo");
        Layer layer = editor.getSketch().getViewState().activeLayer;
        // Both stacks are empty on a freshly opened sketch.
        assertFalse(editor.findViewById(R.id.undoButton).isEnabled());
        assertFalse(editor.findViewById(R.id.redoButton).isEnabled());
        press(R.id.rectangleToolButton);
        drag(60, 60, 120, 100);
        assertTrue(editor.findViewById(R.id.undoButton).isEnabled());

        press(R.id.undoButton);
        assertTrue(shapesOf(layer).isEmpty());
        // Undo also takes the shape out of storage.
        assertTrue(shapesOf(storage.loadSketch(info.getId()).getRoot()).isEmpty());
        assertFalse(editor.findViewById(R.id.undoButton).isEnabled());
        // The undone step moves onto the redo stack and enables redo.
        assertTrue(editor.findViewById(R.id.redoButton).isEnabled());

        press(R.id.redoButton);
        assertEquals(1, shapesOf(layer).size());
        assertEquals(1, shapesOf(storage.loadSketch(info.getId()).getRoot()).size());
        assertTrue(editor.findViewById(R.id.undoButton).isEnabled());
        // Redo empties the redo stack again.
        assertFalse(editor.findViewById(R.id.redoButton).isEnabled());
    }

    /**
     * Each coordinate divided by the grid must be within 1e-3 of a whole number: with grid 7.2, x
     * = 21.6 gives 3.0 and passes, while x = 22 gives about 3.06 and fails.
     */
    private static void assertOnGrid(Shape shape, float grid) {
        for (Vertex v : shape.getVertices()) {
            assertEquals(0, v.getPosition().x / grid - Math.round(v.getPosition().x / grid), 1e-3);
            assertEquals(0, v.getPosition().y / grid - Math.round(v.getPosition().y / grid), 1e-3);
        }
    }

    @Test
    public void snapDialogSnapsDrawnPointsToTheGridOfTheZoom() throws Exception {
        open("Snap");
        press(R.id.snapButton);
        AlertDialog dialog = latestDialog();
        ((Switch) dialog.findViewById(R.id.switchSnapGrid)).setChecked(true);
        clickOk(dialog);
        // The setting is kept in the preferences under isSnapToGrid.
        assertTrue(storage.getPreferences().getBoolean("isSnapToGrid", false));

        // The blueprint's grid cell of 72 is split in ten at 100%, in five at 50%
        press(R.id.lineToolButton);
        drag(33, 47, 171, 113);
        // The second line is drawn with the same screen drag at half the zoom, so only the grid
        // cell differs.
        view.zoomToPercent(50);
        idle();
        drag(33, 47, 171, 113);
        ArrayList<Shape> lines = shapesOf(editor.getSketch().getRoot());
        assertOnGrid(lines.get(0), 7.2f);
        // lines.get(1) is the line drawn at 50%.
        assertOnGrid(lines.get(1), 14.4f);
    }

    @Test
    public void editsAreStoredAndBackReturnsTheSketchToTheList() throws Exception {
        SketchInfo info = open("Saved");
        press(R.id.rectangleToolButton);
        drag(60, 60, 120, 100);
        press(R.id.ellipseToolButton);
        drag(150, 150, 250, 200);
        // Copies of the bounds taken before the editor closes, to compare with the reloaded
        // shapes.
        RectF rect = new RectF(shapesOf(editor.getSketch().getRoot()).get(0).getBounds());
        RectF ellipse = new RectF(shapesOf(editor.getSketch().getRoot()).get(1).getBounds());

        // Pausing stores the visible area
        controller.pause();
        assertEquals(view.getClip().centerX(), storage.loadSketch(info.getId()).getViewState().bounds.centerX(), 0.01f);
        // Resumed again so the back press is handled by a running activity.
        controller.resume();

        // Back finishes the editor with RESULT_OK and the sketch's id under sketchId, which is
        // what the caller needs to refresh its list.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(SketchEditorActivity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(info.getId(), shadowOf(editor).getResultIntent().getIntExtra("sketchId", -1));
        // Taking the activity through to destroy closes the sketch it had open.
        controller.pause().stop().destroy();
        assertNull(storage.getCurrentSketch());

        // The sketch is opened again, as the list would do, before a new editor starts on it.
        assertTrue(storage.openSketch(info.getId()));
        start();
        ArrayList<Shape> shapes = shapesOf(editor.getSketch().getViewState().activeLayer);
        assertEquals(2, shapes.size());
        // A line or rectangle comes back as the polyline it is stored as
        assertEquals(rect, shapes.get(0).getBounds());
        // Four vertices: the rectangle is reloaded as a polyline.
        assertEquals(4, shapes.get(0).getVertices().size());
        assertTrue(shapes.get(1) instanceof Ellipse);
        assertEquals(ellipse, shapes.get(1).getBounds());
    }

    @Test
    public void editorStateSurvivesTurningTheDevice() throws Exception {
        open("Recreated");
        press(R.id.rectangleToolButton);
        drag(60, 60, 120, 100);
        // The surface goes before the activity is recreated, in the order the system uses on
        // rotation.
        view.surfaceDestroyed(view.getHolder());
        // The land qualifier selects the landscape layout, whose sketch view sits in
        // sketchFrameLand.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        // The editor and view fields are replaced, since the driver's helpers act through them.
        editor = controller.get();
        view = (SketchView) ((FrameLayout) editor.findViewById(R.id.sketchFrameLand)).getChildAt(0);
        // The new view needs its surface before it can draw or take touches.
        view.surfaceCreated(view.getHolder());
        idle();

        // The chosen tool survives the recreation.
        assertTrue(((Checkable) editor.findViewById(R.id.rectangleToolButton)).isChecked());
        drag(150, 150, 250, 200);
        Shape rect = shapesOf(editor.getSketch().getRoot()).get(1);
        assertTrue(rect instanceof Rectangle);
        press(R.id.undoButton);
        // Two undos remove both rectangles, so the undo history from before the rotation was kept.
        press(R.id.undoButton);
        assertTrue(shapesOf(editor.getSketch().getRoot()).isEmpty());
    }

    @Test
    public void penHoverShowsTheToolsAirButtonMenuAndHandleIcons() throws Exception {
        open("Pen");
        press(R.id.rectangleToolButton);
        drag(60, 60, 160, 140);

        // Side button pressed while hovering: the rectangle tool's menu, whose first item is
        // edit object
        hover(200, 250, MotionEvent.BUTTON_SECONDARY);
        // performItemClick returns true when the item had a click handler.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0));
        idle();
        assertTrue(((Checkable) editor.findViewById(R.id.editObjectToolButton)).isChecked());

        Shape rect = shapesOf(editor.getSketch().getRoot()).get(0);
        RectF bounds = rect.getBounds();
        // A tap on the left edge selects the rectangle.
        tapAt(bounds.left, bounds.centerY());
        // The first vertex of the selection is a corner.
        Vertex corner = editor.getSelection().getVertices().get(0);
        float[] p = toScreen(corner.getPosition().x, corner.getPosition().y);
        hover(p[0], p[1], 0);
        // Hovering a corner handle shows the diagonal scale icon; sameAs compares pixels, not
        // bitmap identity.
        assertTrue(view.getPointerIcon().getBitmap().sameAs(BitmapFactory.decodeResource(editor.getResources(),
                R.drawable.ic_scale_diagonal_1_light)));
        // Over the middle of the selection the icon is the move icon.
        p = toScreen(bounds.centerX(), bounds.centerY());
        hover(p[0], p[1], 0);
        assertTrue(view.getPointerIcon().getBitmap().sameAs(BitmapFactory.decodeResource(editor.getResources(),
                R.drawable.ic_move_light)));
    }

    /**
     * Sends one stylus hover move at screen (x, y) with the given button state; hover events reach
     * the view through dispatchGenericMotionEvent, not dispatchTouchEvent.
     */
    private void hover(float x, float y, int buttons) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        long now = SystemClock.uptimeMillis();
        // The SOURCE_STYLUS source and the stylus tool type mark the event as a pen event.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, properties, coords,
                0, buttons, 1, 1, 0, 0, android.view.InputDevice.SOURCE_STYLUS, 0);
        view.dispatchGenericMotionEvent(event);
        idle();
    }

    @Test
    public void keyboardShortcutsPressButtonsAndLongPressShowsThem() throws Exception {
        open("Keys");
        // Shortcuts act on key up: R selects the rectangle tool.
        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_R, 0));
        idle();
        assertTrue(((Checkable) editor.findViewById(R.id.rectangleToolButton)).isChecked());
        drag(60, 60, 120, 100);
        assertEquals(1, shapesOf(editor.getSketch().getRoot()).size());

        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z, 0, KeyEvent.META_CTRL_ON));
        idle();
        // Ctrl+Z undoes the rectangle.
        assertTrue(shapesOf(editor.getSketch().getRoot()).isEmpty());
        // A disabled button's shortcut does nothing
        assertFalse(editor.onKeyUp(KeyEvent.KEYCODE_Z, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z, 0,
                KeyEvent.META_CTRL_ON)));

        assertTrue(editor.findViewById(R.id.undoButton).performLongClick());
        // A long press shows the button's label with its shortcut.
        assertEquals("Undo (Ctrl+Z)", ShadowToast.getTextOfLatestToast());

        // Keys other than letters and digits: Del removes the selection, Ctrl+Equals zooms in
        drag(60, 60, 120, 100);
        press(R.id.editObjectToolButton);
        // (60, 80) is on the left edge of the rectangle from (60,60) to (120,100), which selects
        // it.
        tap(60, 80);
        assertNotNull(editor.getSelection());
        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
        idle();
        assertTrue(shapesOf(editor.getSketch().getRoot()).isEmpty());
        int zoom = view.getZoom();
        // Ctrl with the equals key zooms in.
        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_EQUALS, 0, KeyEvent.META_CTRL_ON));
        idle();
        assertTrue(view.getZoom() > zoom);
    }

    // The rules the jobs rest on

    @Test
    public void zoomStepsFollowTheLevelsAndStopAtTheirEnds() throws Exception {
        open("Zoom");
        // Each row is {starting zoom, zoom after one step in, zoom after one step out}. A value
        // between levels steps to the neighbouring level: 7 goes to 10 or 5. At the ends a step
        // stays put: 500 cannot go higher and 5 cannot go lower.
        int[][] steps = {{7, 10, 5}, {95, 100, 90}, {100, 110, 90}, {500, 500, 400}, {5, 10, 5}};
        for (int[] step : steps) {
            view.zoomToPercent(step[0]);
            idle();
            editor.zoomIn();
            idle();
            assertEquals(step[1], view.getZoom());
            // The zoom is reset before stepping out so both steps start from the same value.
            view.zoomToPercent(step[0]);
            idle();
            editor.zoomOut();
            idle();
            assertEquals(step[2], view.getZoom());
        }
    }

    @Test
    public void shapesTooSmallInBothDimensionsAreDroppedButAPencilDotStays() throws Exception {
        open("Validity");
        Layer layer = editor.getSketch().getViewState().activeLayer;
        press(R.id.rectangleToolButton);
        // A drag 50 wide and 0 high is kept, since only a shape with no size in either dimension
        // is dropped.
        drag(100, 100, 150, 100);
        assertEquals(1, shapesOf(layer).size());
        // Out and back to where it began: no size left
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 160, 260);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        idle();
        assertEquals(1, shapesOf(layer).size());
        press(R.id.pencilToolButton);
        // A single pencil tap is kept as a curve of one vertex.
        tap(200, 300);
        assertEquals(2, shapesOf(layer).size());
        assertEquals(1, shapesOf(layer).get(1).getVertices().size());
    }

    @Test
    public void snappingPullsToTheNearestGridPointOnBothSidesOfZeroAndToDiagonals() throws Exception {
        // The preference is written before the sketch opens, so the editor starts with angle
        // snapping on.
        storage.getPreferences().edit().putBoolean("isSnapToAngle", true).commit();
        open("Snapping");
        press(R.id.lineToolButton);
        // The drag is 100 across and 90 down; angle snapping pulls it to the diagonal, so both
        // sides come out equal.
        drag(50, 50, 150, 140);
        Shape diagonal = shapesOf(editor.getSketch().getRoot()).get(0);
        float dx = diagonal.getVertices().get(1).getPosition().x - diagonal.getVertices().get(0).getPosition().x;
        float dy = diagonal.getVertices().get(1).getPosition().y - diagonal.getVertices().get(0).getPosition().y;
        assertEquals(dx, dy, 1e-3);

        // From here the next line is checked against the 7.2 grid.
        editor.onSnapPropertiesSet(true, false);
        press(R.id.editObjectToolButton);
        // Dragging empty paper with the edit object tool pans by 200 px each way, bringing
        // negative sketch coordinates into view.
        drag(20, 20, 220, 220);
        press(R.id.lineToolButton);
        RectF clip = view.getClip();
        float scale = view.getWidth() / clip.width();
        // The line starts at screen (31, 47), which now lies at negative sketch coordinates.
        drag(31, 47, 301, 213);
        Shape line = shapesOf(editor.getSketch().getRoot()).get(1);
        assertOnGrid(line, 7.2f);
        Vertex start = line.getVertices().get(0);
        // Checks that snapping works for negative values as well as positive ones.
        assertTrue(start.getPosition().x < 0 && start.getPosition().y < 0);
        // Half a grid cell of 7.2 is the furthest a nearest grid point can be from the touched
        // point.
        assertEquals(clip.left + 31 / scale, start.getPosition().x, 3.6f);
        assertEquals(clip.top + 47 / scale, start.getPosition().y, 3.6f);
    }

    /**
     * An action with empty apply and revert, so stack tests can push steps without touching a
     * sketch.
     */
    private static class Step extends Action {
        Step() {
            super(null, false);
        }

        @Override
        protected void apply() {
        }

        @Override
        protected void revert() {
        }
    }

    @Test
    public void undoStackDropsItsOldestStepPastItsLimitAndReportsEmptiness() {
        final ArrayList<Boolean> reports = new ArrayList<Boolean>();
        ActionStack stack = new ActionStack();
        stack.setStateListener(new ActionStack.StateListener() {
            @Override
            public void onStateChanged(ActionStack s, boolean empty) {
                reports.add(empty);
            }
        });
        ArrayList<Action> steps = new ArrayList<Action>();
        // 130 pushes against a limit of 128 drop the two oldest steps, 0 and 1.
        for (int i = 0; i < 130; i++) {
            steps.add(new Step());
            stack.pushAction(steps.get(i));
        }
        assertEquals(128, stack.size());
        // The newest step comes off first.
        assertEquals(steps.get(129), stack.popAction());
        // After the drops, step 2 is the oldest left.
        assertEquals(steps.get(2), stack.peekLast());
        stack.clear();
        // The listener reports only changes of emptiness: non-empty on the first push and empty on
        // clear; the further pushes and the pop report nothing.
        assertEquals(java.util.Arrays.asList(false, true), reports);
    }
}
