/*
 * Base class for editor tests that run SketchEditorActivity under Robolectric on a sketch created
 * and opened in SketchStorage. A subclass calls open, which creates and opens the sketch and then
 * calls start. start builds the activity, brings up the SketchView's surface and idles the looper.
 * press, tap and drag then send clicks and touch streams, and toScreen maps sketch points to view
 * pixels. closeEditor takes the surface down, ends the activity if it is still alive, closes the
 * sketch and releases the storage.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.sketch.SketchStorage;
import com.evritia.skedio.view.SketchView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the editor as a user does: a sketch is opened as the sketch list opens it, then the
 * toolbar buttons are pressed and the sketch view is touched.
 */
public abstract class EditorDriver {

    protected SketchStorage storage;
    protected ActivityController<SketchEditorActivity> controller;
    protected SketchEditorActivity editor;
    protected SketchView view;
    /**
     * Time of the last ACTION_DOWN; every event of one gesture is given it as its down time.
     */
    private long downTime;

    @Before
    public void openStorage() {
        storage = SketchStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeEditor() {
        if (view != null) {
            view.surfaceDestroyed(view.getHolder());
        }
        // controller is null when a test never opened the editor, and a test may have destroyed
        // the activity already, so neither case is torn down again.
        if (controller != null && !editor.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        storage.closeCurrentSketch();
        storage.release();
    }

    /** Opens a new sketch in the editor; the view's surface comes up as the window shows it. */
    protected SketchInfo open(String name) throws Exception {
        // Style index 0; openSketch must report true before the editor is started.
        SketchInfo info = storage.createSketch(name, 0);
        assertTrue(storage.openSketch(info.getId()));
        start();
        return info;
    }

    protected void start() {
        controller = Robolectric.buildActivity(SketchEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SketchEditorActivity.class)).setup();
        editor = controller.get();
        // The sketch view is taken as the first child of the sketch frame.
        view = (SketchView) ((FrameLayout) editor.findViewById(R.id.sketchFrame)).getChildAt(0);
        // The surface callback is called directly, and the looper is then idled so that the work
        // it posts runs.
        view.surfaceCreated(view.getHolder());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void press(int id) {
        // A disabled button fails the test instead of ignoring the click; performClick returns
        // true only when a click listener ran.
        assertTrue(editor.findViewById(id).isEnabled());
        assertTrue(editor.findViewById(id).performClick());
        idle();
    }

    protected void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drawn across the view through the given points, in screen pixels. */
    protected void drag(float... xy) {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        // Each segment from the point before to point p is split into 8 moves; e.g. from (60,60)
        // to (160,120) the moves land at (72.5,67.5), (85,75) and so on up to (160,120).
        for (int p = 2; p < xy.length; p += 2) {
            for (int i = 1; i <= 8; i++) {
                touch(MotionEvent.ACTION_MOVE, xy[p - 2] + (xy[p] - xy[p - 2]) * i / 8,
                        xy[p - 1] + (xy[p + 1] - xy[p - 1]) * i / 8);
            }
        }
        // The up event repeats the last point, where the last move already is.
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        idle();
    }

    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Where a sketch point shows on the view, in pixels. */
    protected float[] toScreen(float x, float y) {
        RectF clip = view.getClip();
        // Scale is view pixels per sketch unit along x, and it is used for y too; e.g. a clip with
        // left 0, top 0 and width 500 on a 1000-pixel view gives scale 2, so sketch point (10,20)
        // lands at (20,40).
        float scale = view.getWidth() / clip.width();
        return new float[] {(x - clip.left) * scale, (y - clip.top) * scale};
    }
}
