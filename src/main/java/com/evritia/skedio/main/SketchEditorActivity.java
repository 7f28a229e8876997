/*
 * Runs the sketch editor screen. It turns touch, pen-hover and tap callbacks into drawing, lasso
 * selection, vertex editing, erasing and dragging on a SketchDocument shown in a SketchView, and
 * it opens dialogs whose callbacks change styles, snapping, colors and export. A gesture starts in
 * onTouchStart, moves through onTouchMove or dragSelectionPoint, and ends in onTouchEnd, which
 * posts endGesture. The tool captured at touch start is held in currentTool, and the gesture's
 * undoable step is held in pendingAction until finishAction records it. Edits become Actions on
 * the undo stack, with redo cleared. Selection changes are only marked dirty and are written to
 * storage later by flushPendingSelection.
 */
package com.evritia.skedio.main;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;
import com.evritia.schedios.ScBitmap;
import com.evritia.schedios.grid.GridLines;
import com.evritia.skedio.R;
import com.evritia.skedio.reversibility.AbstractRelink;
import com.evritia.skedio.reversibility.Action;
import com.evritia.skedio.reversibility.ActionStack;
import com.evritia.skedio.reversibility.ClockwiseRotation;
import com.evritia.skedio.reversibility.CounterRotation;
import com.evritia.skedio.reversibility.Eraser;
import com.evritia.skedio.reversibility.FillChange;
import com.evritia.skedio.reversibility.ImageChange;
import com.evritia.skedio.reversibility.LowerRelink;
import com.evritia.skedio.reversibility.NullRelink;
import com.evritia.skedio.reversibility.NullSelection;
import com.evritia.skedio.reversibility.PasteAction;
import com.evritia.skedio.reversibility.ReflowAction;
import com.evritia.skedio.reversibility.RemovalCollector;
import com.evritia.skedio.reversibility.RenameAction;
import com.evritia.skedio.reversibility.ShapeStateAction;
import com.evritia.skedio.reversibility.SkipSelection;
import com.evritia.skedio.reversibility.StrokeChange;
import com.evritia.skedio.reversibility.Translation;
import com.evritia.skedio.reversibility.VertexAddAction;
import com.evritia.skedio.reversibility.VertexIndexAction;
import com.evritia.skedio.reversibility.VertexMove;
import com.evritia.skedio.reversibility.VertexRestore;
import com.evritia.skedio.reversibility.VertexSwap;
import com.evritia.skedio.reversibility.VertexToggleAction;
import com.evritia.skedio.sketch.Ellipse;
import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.ImageElement;
import com.evritia.skedio.sketch.IntPair;
import com.evritia.skedio.sketch.Lasso;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.Line;
import com.evritia.skedio.sketch.PolyCurve;
import com.evritia.skedio.sketch.PolyLine;
import com.evritia.skedio.sketch.Rectangle;
import com.evritia.skedio.sketch.SelectionBox;
import com.evritia.skedio.sketch.SelectionSubset;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;
import com.evritia.skedio.sketch.SketchStorage;
import com.evritia.skedio.sketch.StrokeStyle;
import com.evritia.skedio.sketch.TextElement;
import com.evritia.skedio.sketch.TextStyle;
import com.evritia.skedio.sketch.VertexContainer;
import com.evritia.skedio.sketch.VertexHandler;
import com.evritia.skedio.symbols.ArrowHead;
import com.evritia.skedio.symbols.DashPattern;
import com.evritia.skedio.symbols.FontFamily;
import com.evritia.skedio.symbols.SketchStyle;
import com.evritia.skedio.util.GeometryUtils;
import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.Segment2D;
import com.evritia.skedio.util.ShapeIterator;
import com.evritia.skedio.util.Vect2D;
import com.evritia.skedio.util.Vertex;
import com.evritia.skedio.view.CursorDot;
import com.evritia.skedio.view.PointerIcon;
import com.evritia.skedio.view.SketchView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableSet;

/**
 * The activity implements the listener interfaces of its dialogs and of ActionStack, so dialog
 * results and stack changes arrive as method calls here. Each of those callbacks works on the
 * shared EditorState held in state.
 */
public class SketchEditorActivity extends StorageActivity  implements
        GridLines.ScaleListener, EraserRadiusDialog.OnEraserRadiusSetListener,
        ExportForShareDialog.OnExportForShareListener, SketchActionListener,
        BaseShareHelper.ShareResultListener, SnapPropertiesDialog.SnapPropertiesListener,
        LineDesignerDialog.LinePropertiesListener, TextPropertiesDialog.OnTextPropertiesSetListener,
        ActionStack.StateListener {

    /**
     * Carries a decoded image back to the UI thread with the slot that locates its drop point in
     * state.importPoints. A null bitmap or a null format means the decode produced nothing usable.
     */
    private class ImportResult {
        public int slot;
        public Bitmap bitmap;
        public ScBitmap.ImageFormat format;
        public boolean failed;
        public ImportResult(int slot, Bitmap image, ScBitmap.ImageFormat format, boolean failed) {
            this.slot = slot;
            this.bitmap = image;
            this.format = format;
            this.failed = failed;
        }
    }

    /**
     * Pairs the content URI the user picked with the slot number recovered from the activity
     * request code.
     */
    private class ImportRequest {
        public int slot;
        public Uri uri;
        public ImportRequest(int slot, Uri uri) {
            this.slot = slot;
            this.uri = uri;
        }
    }

    /**
     * Decodes the picked image off the UI thread in doInBackground and hands the result to
     * onImageImported from onPostExecute, which runs on the UI thread.
     */
    private class ImportTask extends AsyncTask<ImportRequest, Void, ImportResult> {
        /**
         * Reads the stream twice. The first pass decodes bounds only, to learn the MIME type and
         * size without allocating pixels. Only for PNG or JPEG does a second pass decode at the
         * sample size from computeSampleSize. An unsupported type yields format UNKNOWN, a header
         * BitmapFactory cannot read yields a null format, and an exception or OutOfMemoryError
         * leaves the bitmap null. onImageImported turns each of these cases into a different
         * toast.
         */
        protected ImportResult decodeImage(ImportRequest... params) {
            ImportRequest req = params[0];
            Bitmap bitmap = null;
            ScBitmap.ImageFormat imageFormat = null;
            try {
                // Query image type first
                ContentResolver resolver = getContentResolver();
                // If the provider cannot open the URI, the exception skips everything below, so
                // bitmap and format both stay null and the user sees the generic import failure.
                InputStream inputStream = resolver.openInputStream(req.uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, BitmapFactory only fills outMimeType, outWidth and
                // outHeight and returns no bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                // Check supported types
                if (options.outMimeType != null) {
                    // Only these two MIME types are accepted. Anything else is marked UNKNOWN and
                    // never reaches the full decode.
                    if (options.outMimeType.equals("image/png"))
                        imageFormat = ScBitmap.ImageFormat.PNG;
                    else if (options.outMimeType.equals("image/jpeg"))
                        imageFormat = ScBitmap.ImageFormat.JPEG;
                    else
                        imageFormat =  ScBitmap.ImageFormat.UNKNOWN;

                    if (imageFormat != ScBitmap.ImageFormat.UNKNOWN) {
                        // The bounds pass consumed the first stream, so a fresh one is opened for
                        // the real decode.
                        inputStream = resolver.openInputStream(req.uri);
                        options.inSampleSize = computeSampleSize(options);

                        // Now load to memory
                        options.inJustDecodeBounds = false;
                        try {
                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        } finally {
                            // Closed also when the decode throws or runs out of memory
                            inputStream.close();
                        }
                    }
                } else {
                    imageFormat = null;
                }
            } catch (OutOfMemoryError me) {
                // An image too large to decode even after sampling ends here. The result still
                // goes back with a null bitmap and with whatever format was already detected.
                me.printStackTrace();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new ImportResult(req.slot, bitmap, imageFormat,false);
        }

        /**
         * Drops the result when the activity has been destroyed or its sketch released, because
         * onImageImported needs both state and the sketch.
         */
        protected void onImageDecoded(ImportResult result) {
            if (sketch == null || destroyed)
                return;

            onImageImported(result);
        }

        @Override
        protected ImportResult doInBackground(ImportRequest... params) {
            return decodeImage(params);
        }

        @Override
        protected void onPostExecute(ImportResult result) {
            onImageDecoded(result);
        }
    }

    /**
     * EDIT_VERTEX, INS_VERTEX and REM_VERTEX switch on vertex mode in refreshTool. PENCIL, LINE,
     * RECT and ELLIPSE start a shape on touch down. TEXT and IMAGE act on tap. SELECTION draws a
     * lasso, and ERASER collects erase strokes into one action.
     */
    public enum Tool { EDIT_OBJECT, EDIT_VERTEX, INS_VERTEX, REM_VERTEX, PENCIL, LINE, RECT, ELLIPSE, TEXT, IMAGE, ERASER, SELECTION};
    public enum LayerActions {ADD, REMOVE, MOVE_UP, MOVE_DOWN, MERGE_DOWN};
    /**
     * Zoom percentages in ascending order. nextZoomUp and nextZoomDown step through them and rely
     * on that order.
     */
    public static final Integer ZOOM_LEVELS[] = new  Integer[] {5, 10, 25, 33, 50, 67, 75, 90, 100,
                                                          110, 125, 150, 175, 200, 250, 300, 400, 500};

    /**
     * Per-sketch editing state kept as the storage tag by onCreate. When a new activity instance
     * opens while the same sketch is still current, it picks up the selection, undo and redo
     * history, styles and active tool. saveAndExit clears the tag, so the next open starts fresh.
     */
    public static class EditorState {
        public SelectionBox selection;
        /**
         * setSelectedVertex toggles this field, so picking the same vertex again clears it.
         */
        public Vertex selectedVertex;
        /**
         * The container searched by the last successful findVertexNear: the single selected shape
         * while editing vertices, otherwise the selection box itself.
         */
        public VertexContainer editShape;
        public boolean editingVertices;
        /**
         * Mirrors the shapes in selection. handleShapeSelection and replaceSelection keep the two
         * in step, and the grouping, ordering and removal actions read this set.
         */
        public SelectionSubset selectedItems;
        public ActionStack undoStack;
        public ActionStack redoStack;
        /**
         * Fill used for new shapes. onColorSelected replaces it only when nothing is selected.
         * lastFillColor holds the color that onColorPickerPending saved, so onResume can reopen
         * the picker at it.
         */
        public IntPair fillColor;
        public IntPair lastFillColor;
        public StrokeStyle strokeStyle;
        public TextStyle textStyle;
        public float eraserSize;
        /**
         * activeTool is the tool chosen in the UI. previousTool and pendingTool are recorded by
         * setDrawMode and setTool and handed to the toolbar in onCreate.
         */
        public Tool activeTool;
        public Tool previousTool;
        public Tool pendingTool;

        public boolean snapToGrid;
        public boolean snapToAngle;
        /**
         * Grid spacing from onSpacingChanged. A value of zero turns off both grid and angle
         * snapping in snapPoint.
         */
        public float gridSize;

        /**
         * Set when an export dialog was interrupted, so onResume shows it again with
         * exportFileType and exportTransparent. colorPickerPending does the same for the color
         * picker.
         */
        boolean exportPending;
        boolean colorPickerPending;

        SketchStorage.FileType exportFileType;
        boolean exportTransparent;

        /**
         * Next of the eight importPoints slots that pickImage uses. Each slot holds the tap point
         * of one image request until onImageImported reads and clears it.
         */
        int nextImageSlot;
        Point2D importPoints[];
    }

    private final int ZERO_INDEX = 0;
    private final int ONE_INDEX = 1;
    /**
     * Set first in releaseSketch. The dialog openers, the tap and touch-start handlers and the
     * image task check it and do nothing once the sketch is gone.
     */
    private boolean destroyed;

    private SketchDocument  sketch;
    private EditorState state;
    private SketchView sketchView;
    private ToolbarController toolbar;
    private AirButtonController airButtons;
    /**
     * Set from the pen SDK in onCreate. The pointer icon is created only when this is true, and
     * the default stroke style's scaled flag copies it.
     */
    private boolean spenEnabled;
    private PointerIcon pointerIcon;

    private Tool currentTool;   // The tool of the gesture in progress
    private boolean pendingCommit; // A selection with uncommitted changes exists
    private boolean pointerDown; // There is a finger/pen down edit with valid action
    /**
     * The shape or lasso currently being drawn. The view shows it, but it is not part of the undo
     * history until committed.
     */
    private Shape activeShape;
    /**
     * Set once an object drag has translated the selection, so finishAction closes and records the
     * Translation.
     */
    private boolean dragMoved;
    private boolean objectDragging; // A non-vertex object is being moved
    private boolean vertexDragging; // A vertex is being moved
    private boolean transforming; // A transform is being executed
    private Point2D dragOrigin; // The origin of a drag event (to calculate delta)
    private Point2D dragCurrent; // Current drag position (after snap)
    /**
     * Drag movement accumulated since dragOrigin and not yet applied. dragSelectionPoint explains
     * how the unapplied remainder carries from one move to the next.
     */
    private Vect2D dragDelta;
    private boolean dragTargetIsSelection; // The drag offset is snapped before it is added to the origin
    private Vertex hoveredVertex; // The vertex found near the last touch
    private float hoverRadius; // Maximum distance from the vertex to the cursor for it to be found
    /**
     * The sketch's own style, read in onCreate for the eraser cursor colors and the pointer icon
     * set.
     */
    private SketchStyle style;
    private CursorDot eraserSpot;

    // Guide lines for snapping to angles
    private Segment2D horizontalGuide;
    /**
     * Guide lines through the start point of a line, rectangle or ellipse. startShape sets them
     * and setActiveShape(null) clears them. snapPoint pulls points onto the nearest guide that is
     * present.
     */
    private Segment2D verticalGuide;
    private Segment2D diagonalGuide;
    private Segment2D antiDiagonalGuide;

    /**
     * The undoable step of the gesture in progress: an Eraser, Translation, ShapeStateAction or
     * VertexMove. finishAction pushes it on the undo stack once it reports itself committed.
     */
    private Action pendingAction;
    /**
     * First child of the sketch root, set at the end of onCreate. detachActiveShape attaches every
     * finished shape to it before the shape is validated.
     */
    private Group2 rootLayer;

    private SharedPreferences preferences;


    /**
     * Looks the dialog up by tag and returns if a copy is already showing, so repeated taps do not
     * stack dialogs. The dialog starts from the merged style of the selected text elements, or
     * from the default text style when no text is selected.
     */
    public void showTextPropertiesDialog() {
        if (destroyed)
            return;

        // If there is an existing text properties dialog, just return
        TextPropertiesDialog dialog = (TextPropertiesDialog) getSupportFragmentManager().findFragmentByTag("textPropertiesDialog");
        if (dialog != null && dialog.getDialog() != null)
            return;

        // Create the new text properties dialog
        dialog = new TextPropertiesDialog();

        TextStyle ts = collectTextProperties();
        if (ts != null) {
            dialog.setTextProperties(ts);
        } else {
            dialog.setTextProperties(state.textStyle);
        }

        dialog.show(getSupportFragmentManager(), "textPropertiesDialog");
    }

    /**
     * Follows the same pattern as the text dialog. An open copy found by tag blocks a second one.
     * The starting style is merged from the selected non-text shapes, with the default stroke
     * style as fallback.
     */
    public void showStrokePropertiesDialog() {
        if (destroyed)
            return;

        // If there is an existing stroke properties dialog, just return
        LineDesignerDialog dialog = (LineDesignerDialog) getSupportFragmentManager().findFragmentByTag("strokePropertiesDialog");
        if (dialog != null && dialog.getDialog() != null)
            return;

        // Create the new stroke properties dialog
        dialog = new LineDesignerDialog();

        StrokeStyle ss = collectStrokeProperties();

        // See if we have a selection
        if (ss != null)
            dialog.setProperties(ss);
        else
            dialog.setProperties(state.strokeStyle);

        // Show the stroke picker dialog
        dialog.show(getSupportFragmentManager(), "strokePropertiesDialog");
    }

    /**
     * Opens the radius dialog at the current eraser size unless one is already showing. The chosen
     * radius comes back through onRadiusSet.
     */
    public void showEraserPropertiesDialog() {
        if (destroyed)
            return;

        // If there is an existing eraser properties dialog, just return
        EraserRadiusDialog dialog = (EraserRadiusDialog) getSupportFragmentManager().findFragmentByTag("eraserPropertiesDialog");
        if (dialog != null && dialog.getDialog() != null)
            return;

        // Create the new eraser properties dialog
        dialog = new EraserRadiusDialog();

        dialog.setRadius(state.eraserSize);

        // Show the eraser properties dialog
        dialog.show(getSupportFragmentManager(), "eraserPropertiesDialog");
    }

    /**
     * Opens the snap dialog with the current flags. onSnapPropertiesSet receives the choice and
     * stores it in preferences.
     */
    public void showSnapPropertiesDialog() {
        if (destroyed)
            return;

        // If there is an existing snap properties dialog, just return
        SnapPropertiesDialog dialog = (SnapPropertiesDialog) getSupportFragmentManager().findFragmentByTag("snapPropertiesDialog");
        if (dialog != null && dialog.getDialog() != null)
            return;

        // Create the new snap properties dialog
        dialog = new SnapPropertiesDialog();
        dialog.setSnapValues(state.snapToGrid, state.snapToAngle);

        // Show the snap properties dialog
        dialog.show(getSupportFragmentManager(), "snapPropertiesDialog");
    }

    // Create and show a dialog allowing the user to manage layers.
    public void showLayersDialog() {
        if (destroyed)
            return;

        // If there is an existing layers properties dialog, just return
        LayersDialog dialog = (LayersDialog) getSupportFragmentManager().findFragmentByTag("layersDialog");
        if (dialog != null && dialog.getDialog() != null)
            return;

        // Create the new layers properties dialog
        dialog = new LayersDialog();

        // Show the layer options dialog
        dialog.show(getSupportFragmentManager(), "layersDialog");
    }

    // Tree testing activity
    public void showShapesTree() {
        // The activity is looked up by class name, so this class holds no compile-time reference
        // to it. If the class cannot be found, the exception is printed and nothing opens.
        try {
            startActivity(new Intent(this, Class.forName("com.evritia.skedio.dev.ShapesTreeActivity")));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the text dialog in edit mode 1, but only when exactly one shape is selected and it is
     * a text element.
     */
    public void editSelectedText() {
        Shape shape = getSingleSelectedShape();
        if (shape instanceof TextElement) {
            showTextDialog((TextElement) shape, 1);
        }
    }

    public SketchDocument getSketch() {
        return sketch;
    }

    /**
     * The slot is freed before any check, so a rejected import does not keep its drop point. The
     * checks run in order: unsupported type, out of memory, then any other missing bitmap or
     * format. Only a complete result creates an image element at the snapped tap point in the
     * active layer, recorded as a VertexAddAction.
     */
    private void onImageImported(ImportResult result) {
        Point2D pos = state.importPoints[result.slot];
        state.importPoints[result.slot] = null;


        if (result.format == ScBitmap.ImageFormat.UNKNOWN) {
            Toast.makeText(this, R.string.only_jpeg_png_files_are_supported, Toast.LENGTH_SHORT).show();
            return;
        } else if (result.failed) {
            Toast.makeText(this, R.string.not_enough_memory_try_again, Toast.LENGTH_SHORT).show();
            return;
        } else if (result.bitmap == null || result.format == null) {
            Toast.makeText(this, R.string.unable_to_import_image, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reset any active selection
        resetSelection();

        // Create a new image element at the import point
        ImageElement ie = new ImageElement(0);
        ie.attachTo(sketch.getViewState().activeLayer);

        // Snap the image position
        float p[] = new float[] {pos.x, pos.y};
        // The tap point goes through the same snapping as drawn shapes. With grid snapping on a
        // 10-unit grid, a tap at (23, 47) places the image at (20, 50).
        snapPoint(p);
        ie.setPosition(p[0], p[1]);

        // Set the image
        ie.setImage(new ScBitmap(0, result.bitmap, result.format));

        Action action = new VertexAddAction(sketch, ie);
        action.execute();
        state.undoStack.pushAction(action);
        state.redoStack.clear();
    }

    // Inspect the image to determine the best shrink level without loading the entire image
    private static int computeSampleSize(BitmapFactory.Options options) {
        final int maxSize = 1280;
        final int width = options.outWidth;
        final int height = options.outHeight;

        // Keep doubling as long as the resulting size stays above the max pixel size
        int size = 1;
        int sampledWidth = width / size;
        int sampledHeight = height / size;

        // Halving continues only while both sides exceed 1280, so the result is always a power of
        // two. A 4000 x 3000 image goes to 2000 x 1500, then to 1000 x 750, and returns 4. A 3000
        // x 1000 image returns 1 because its height is already under the limit.
        while ((sampledHeight > maxSize && sampledWidth > maxSize)) {
            size *= 2;
            sampledWidth = width / size;
            sampledHeight = height / size;
        }

        return size;
    }


    // When the user completes selecting an image file, this function is called.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The low byte carries the request type, where 1 means an image pick, and the higher bits
        // carry the import slot. For example, 769 (0x301) decodes to type 1 and slot 3. A
        // cancelled pick is ignored, so its slot keeps its point until pickImage overwrites it.
        if ((requestCode & 0xFF) == 1 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            new ImportTask().execute(new ImportRequest(requestCode >> 8, uri));
        }
    }

    // Lets the user choose an image file to place at the given point.
    private void pickImage(float x, float y) {
        // Stores the drop point in the next of the eight slots and encodes that slot above the low
        // byte of the request code. This lets several picks be pending at once, each finding its
        // own point on return. For slot 3 the code is 1 | (3 << 8) = 769.
        int slot = state.nextImageSlot;
        state.importPoints[slot] = new Point2D(x, y);
        int requestCode = 1 | (slot << 8);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), requestCode);
            // The slot advances only after the chooser has started. After slot 7 it wraps to 0,
            // matching the eight-entry importPoints array.
            slot++;
            if (slot >= 8)
                slot = 0;
            state.nextImageSlot = slot;
        } catch (ActivityNotFoundException e) {
            // When no app can handle the pick, nextImageSlot does not move, so the next attempt
            // reuses the same slot. Any shape being drawn is released.
            Toast.makeText(this, R.string.install_file_manager, Toast.LENGTH_SHORT).show();
            setActiveShape(null);
        }
    }

    /**
     * Enables the selection commands only while a selection exists. Edit-text needs exactly one
     * selected text element, group needs selectedItems on a single branch, and ungroup needs
     * selected shapes.
     */
    private void updateToolbarState() {
        if (state.selection != null) {
            toolbar.setButtonEnabled(R.id.removeButton, true);
            toolbar.setButtonEnabled(R.id.duplicateToolButton, true);
            toolbar.setButtonEnabled(R.id.flipHorizontalToolButton, true);
            toolbar.setButtonEnabled(R.id.flipVerticalToolButton, true);
            toolbar.setButtonEnabled(R.id.arrangeButton, true);
            toolbar.setButtonEnabled(R.id.bringForwardButton, true);
            toolbar.setButtonEnabled(R.id.sendBackwardButton, true);
            toolbar.setButtonEnabled(R.id.bringToFrontButton, true);
            toolbar.setButtonEnabled(R.id.sendToBackButton, true);
            toolbar.setButtonEnabled(R.id.editTextButton, (getSingleSelectedShape() instanceof TextElement));
            toolbar.setButtonEnabled(R.id.groupButton, state.selectedItems.isSingleBranch());
            toolbar.setButtonEnabled(R.id.ungroupButton, state.selectedItems.hasShapes());
        } else {
            toolbar.setButtonEnabled(R.id.removeButton, false);
            toolbar.setButtonEnabled(R.id.duplicateToolButton, false);
            toolbar.setButtonEnabled(R.id.flipHorizontalToolButton, false);
            toolbar.setButtonEnabled(R.id.flipVerticalToolButton, false);
            toolbar.setButtonEnabled(R.id.arrangeButton, false);
            toolbar.setButtonEnabled(R.id.bringForwardButton, false);
            toolbar.setButtonEnabled(R.id.sendBackwardButton, false);
            toolbar.setButtonEnabled(R.id.bringToFrontButton, false);
            toolbar.setButtonEnabled(R.id.sendToBackButton, false);
            toolbar.setButtonEnabled(R.id.editTextButton, false);
            toolbar.setButtonEnabled(R.id.groupButton, false);
            toolbar.setButtonEnabled(R.id.ungroupButton, false);
        }
    }

    /**
     * The sharp toggle applies only to curve vertices. With a vertex selected on a PolyCurve, the
     * button is enabled and shows that vertex's sharpness. Other vertex handlers leave the button
     * as it was, and every remaining case unchecks and disables it.
     */
    private void updateSharpButton() {
        Vertex v = getSelectedVertex();
        Shape s = getSingleSelectedShape();

        // If a vertex is selected, make sure to light up the sharp
        // button on the toolbar to reflect the state of the vertex
        if (state.editingVertices && v != null && s != null && s instanceof VertexHandler) {
            if (s instanceof PolyCurve) {
                // Only show the button if the active shape is a curve.
                toolbar.setButtonEnabled(R.id.drawSharpButton, true);
                toolbar.setButtonChecked(R.id.drawSharpButton, v.isSharp());
            }
        } else {
            toolbar.setButtonChecked(R.id.drawSharpButton, false);
            toolbar.setButtonEnabled(R.id.drawSharpButton, false);
        }
    }

    // When the drawing mode changes, some of the interface elements change
    // slightly. This method takes care of updating the interface so that
    // any edits can proceed normally.
    private void updateCanvasState() {
        // In vertex mode the selection box is hidden and the single selected shape exposes its
        // vertices; this is null when zero or several shapes are selected. Otherwise the box is
        // drawn, with transform vertices only for EDIT_OBJECT.
        if (state.editingVertices) {
            sketchView.setSelectionOverlay(null, false);
            sketchView.setVertexEditableShape(getSingleSelectedShape());

        } else {
            // Show selection and allow moving points
            sketchView.setSelectionOverlay(state.selection, state.selectedItems.getEntityCount() > 0);
            sketchView.setVertexEditableShape(null);
            sketchView.setDrawTransformVertices(state.activeTool == Tool.EDIT_OBJECT);
        }

        // The eraser circle is shown as the pointer spot only while the eraser is the active tool.
        if (state.activeTool == Tool.ERASER) {
            // Show the erase circle
            sketchView.setPointerSpot(eraserSpot);
        } else {
            sketchView.setPointerSpot(null);
        }
    }

    // When selecting a vertex or when something other than a vertex is selected,
    // the selectedVertex inside the sketchView must be updated.
    private void updateSelectedVertex() {
        sketchView.setSelectedVertex(state.selectedVertex);
    }

    // Releases the shape being drawn and finishes it; returns null if there is none
    private Shape detachActiveShape() {
        Shape detached = null;
        Shape active = activeShape;
        if (active != null) {
            setActiveShape(null);
            // The shape is attached to rootLayer and refreshed under the sketch lock, like the
            // other direct shape changes in this class.
            active.attachTo(rootLayer);
            synchronized (sketch) {
                active.refresh();
                detached = active;
            }
        }
        return detached;
    }

    /**
     * Finishes the drawn shape. Only when isShapeValid accepts it is the shape moved to the active
     * layer and recorded as a VertexAddAction. A rejected shape goes on neither stack.
     */
    private void commitActiveShape() {
        Shape active = detachActiveShape();
        if (active != null && isShapeValid(active)) {
            // Commit the shape
            active.attachTo(sketch.getViewState().activeLayer);

            // Register a new vertex add action
            Action action = new VertexAddAction(sketch, active);
            action.execute();
            state.undoStack.pushAction(action);
            state.redoStack.clear();
        }
    }

    /**
     * Turns the lasso path into a Region clipped to the visible area, then collects shapes whose
     * every vertex, rounded to whole units, lies inside it. A shape with even one vertex outside
     * is skipped.
     */
    private void selectShapesInClip() {
        Shape lasso = activeShape;
        if (lasso == null)
            return;

        // Clear the active shape
        setActiveLasso(null);

        Rect clip = new Rect();
        sketchView.getClip().roundOut(clip);

        // Shapes are gathered while the sketch is locked. They are selected only after the lock is
        // released.
        final HashSet<Shape> toSelect = new HashSet<Shape>();
        synchronized (sketch) {
            Path clipPath = lasso.getPath();
            Region clipRegion = new Region();
            clipRegion.setPath(clipPath, new Region(clip));

            // Select the shapes that are fully contained by the lasso
            ShapeIterator itr = new ShapeIterator(sketch.getRoot(), false, true);
            Shape shape;
            Rect bb = new Rect();

            outer:while (itr.hasNext()) {
                shape = itr.nextShape();
                shape.getBounds().roundOut(bb);
                // Growing the rounded bounds by one unit on each side gives even a zero-width or
                // zero-height shape a non-empty rectangle for quickReject.
                bb.inset(-1, -1);

                if (clipRegion.quickReject(bb))
                    continue;

                // Check if all vertices of this shapes are clipped
                for (Vertex v : shape.getVertices()) {
                    Point2D pt = v.getPosition();
                    if (!clipRegion.contains(Math.round(pt.x), Math.round(pt.y))) {
                        continue outer;
                    }
                }

                // The clip shape fully clips this shape, so select it
                toSelect.add(shape);
            }
        }

        // Pending edits to the old selection are written before it changes. Because
        // handleShapeSelection toggles, a shape that was already selected and lies inside the
        // lasso becomes deselected.
        flushPendingSelection();

        // Now go ahead and select the shapes
        for (Shape s : toSelect){
            handleShapeSelection(s);
        }

        // Refresh selection state
        updateCanvasState();
        updateToolbarState();
    }

    // Sets the shape being drawn; null releases it and the snap guides
    private void setActiveShape(Shape s) {
        activeShape = s;
        // Clearing the shape also drops the angle guides, so snapPoint no longer pulls points
        // toward the last shape's start.
        if (s == null) {
            horizontalGuide = null;
            verticalGuide = null;
            diagonalGuide = null;
            antiDiagonalGuide = null;
        }

        sketchView.setActiveShape(s);
    }

    // Sets a lasso (clip) shape that highlights selected shapes
    private void setActiveLasso(Shape s) {
        // A drawn shape is released first, which also clears the guides. The lasso then occupies
        // the same activeShape field, where extendLasso and selectShapesInClip find it.
        if (activeShape != null) {
            setActiveShape(null);
        }
        activeShape = s;
        sketchView.setActiveLassoShape(activeShape);
    }

    /**
     * The order matters. destroyed is set first so later callbacks bail out. The gesture and
     * selection are then finished so pending edits reach storage. The visible area is stored
     * before rendering pauses and the sketch is saved, and the view and sketch references are
     * cleared last.
     */
    private void releaseSketch() {
        destroyed = true;

        // Finalize any active pointer actions
        if (pointerDown)
            endGesture();

        resetSelection();

        syncClipToSketch();

        // Release the view from the sketch
        sketchView.pauseRendering();

        // Save the sketch
        getStorage().saveCurrentSketch();

        // Clean up
        sketchView.setSketch(null);
        sketchView = null;
        sketch = null;
    }

    /**
     * Computes the bounds of everything under the sketch root. zoomToFit and centerView use this
     * rectangle.
     */
    private RectF getSketchBounds() {
        RectF bounds = new RectF();
        sketch.computeBounds(bounds, sketch.getRoot());
        return bounds;
    }

    // Enables the undo or redo button when its stack changes between
    // empty and non-empty.
    @Override
    public void onStateChanged(ActionStack stack, boolean isEmpty) {
        // Any stack other than the undo stack is treated as the redo stack; these are the only two
        // stacks this activity listens to.
        int btn = (stack == state.undoStack ? R.id.undoButton : R.id.redoButton);
        toolbar.setButtonEnabled(btn, !isEmpty);
    }

    /**
     * Entry point for actions built outside this class. It runs the action, records it for undo
     * and clears redo history, as every new edit here does.
     */
    public void pushAction(Action action) {
        action.execute();
        state.undoStack.pushAction(action);
        state.redoStack.clear();
    }

    // Marks the selection as changed, so that it is flushed to the sketch later
    private void markDirty() {
        pendingCommit = true;
    }

    /**
     * Writes each selected shape back through sketch.updateShape inside one storage transaction,
     * under the sketch lock. It does nothing unless markDirty ran. Callers run it before the
     * selection or tool changes, before undo and redo, and on pause, so deferred moves and edits
     * are stored against the shapes they were made on.
     */
    private void flushPendingSelection() {
        if (!pendingCommit)
            return;

        if (state.selection != null) {
            synchronized(sketch) {
                getStorage().beginTransaction();

                for (Shape shape : state.selection.getShapes()) {
                    sketch.updateShape(shape);
                }
                getStorage().endTransaction();
            }
        }

        pendingCommit = false;
    }

    /**
     * Mode 0 asks for the text of a new element held as activeShape and commits it on OK. Mode 1
     * edits the selected text through an undoable RenameAction. element is read only in mode 1, so
     * callers pass null for mode 0. OK stays disabled while the field is empty, so neither path
     * receives empty text.
     */
    private void showTextDialog(TextElement element, final int mode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_text_input, null);
        builder.setView(dialogView);
        final EditText inputText = (EditText) dialogView.findViewById(R.id.inputTextView);
        if (mode == 1) {
            inputText.setText(element.getText());
            inputText.setSelection(element.getText().length());
            builder.setTitle(getResources().getString(R.string.edit_text));
        } else {
            builder.setTitle(getResources().getString(R.string.enter_text));
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newText = inputText.getText().toString();
                if (mode == 0) {
                    Shape ds = activeShape;
                    if (ds != null && ds instanceof TextElement) {
                        ((TextElement)ds).setText(newText);
                        commitActiveShape();
                    }
                } else {
                    // Captures the selection before and after the rename and refreshes it in
                    // between, so the box fits the new text. The storage write is deferred to
                    // flushPendingSelection.
                    Action rename = new RenameAction(sketch, newText);
                    rename.setBeforeState(state.selection);
                    rename.execute();
                    state.selection.refresh();
                    rename.setAfterState(state.selection);
                    markDirty();
                    state.undoStack.pushAction(rename);
                    state.redoStack.clear();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Cancelling a new text discards the empty element. Cancelling an edit leaves the
                // sketch untouched.
                if (mode == 0) {
                    setActiveShape(null);
                }
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        final Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The initial state matches the preset text. For a new element the field is empty, so OK
        // starts disabled.
        if (inputText.getText().toString().isEmpty()) {
            ok.setEnabled(false);
        } else {
            ok.setEnabled(true);
        }
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    ok.setEnabled(false);
                } else {
                    ok.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    
    public boolean isTransforming() {
    	return transforming;
    }

    public SelectionBox getSelection() {
    	return state.selection;
    }

    /**
     * Only a selection of exactly one shape counts. Zero or several shapes give null, which turns
     * off single-shape features such as vertex editing, sharp toggling and text editing.
     */
    public Shape getSingleSelectedShape() {
        return (state.selection != null && state.selection.getShapes().size() == 1) ?
                state.selection.getShapes().get(0) : null;
    }

    /**
     * Returns the sketch id to the caller and saves through releaseSketch. It then drops the
     * stored EditorState and closes the sketch, so the next open starts with fresh editor state.
     * The activity finishes even when no sketch was loaded.
     */
    public void saveAndExit() {
        if (sketch != null) {
            // Get ready to display sketch list
            Intent data = new Intent();
            data.putExtra("sketchId", sketch.getInfo().getId());
            setResult(RESULT_OK, data);
            releaseSketch();
            getStorage().setTag(null);
            getStorage().closeCurrentSketch();
        }
        finish();
    }

    public void zoomToFit() {
        sketchView.zoomToFit(getSketchBounds(), true);
    }

    /**
     * Pending selection edits are flushed before undoing, so storage holds their latest state.
     * After the undo, the selection becomes the action's before state, and it is marked dirty
     * again when isKeepSelection is set.
     */
    public void undo() {
        if (state.undoStack.isEmpty())
            return;


        Action action = state.undoStack.popAction();
        if (action != null) {
            flushPendingSelection();
            action.undo();
            state.redoStack.pushAction(action);
            applySelection(action.getBeforeState(), action.isKeepSelection());
        }
    }

    /**
     * Mirrors undo: the action runs again, returns to the undo stack, and its after state becomes
     * the selection.
     */
    public void redo() {
        if (state.redoStack.isEmpty())
            return;

        Action action = state.redoStack.popAction();

        if (action != null) {
            flushPendingSelection();
            action.execute();
            state.undoStack.pushAction(action);
            applySelection(action.getAfterState(), action.isKeepSelection());
        }
    }

    /**
     * Each selection change first drops the selected vertex, so no vertex of the old selection
     * stays selected.
     */
    public void setSelection(SelectionBox sel) {
        // Make sure to deselect any vertex
        setSelectedVertex(null);
        state.selection = sel;
    }

    /**
     * Toggles selection and keeps state.selectedItems in step with state.selection. While vertices are
     * being edited, selecting a shape replaces the previous single selection instead of adding to
     * it. Deselecting is ignored in that mode. Removing the last shape sets the selection to null.
     */
    public void handleShapeSelection(Shape shape) {
        if (shape != null) {
            if (!shape.isSelected()) {
                // Add to the existing selection, unless vertices are being edited
                if (state.selection != null && !state.editingVertices) {
                    state.selection.addShape(shape);
                } else {
                    Shape oldSingle = getSingleSelectedShape();
                    if (oldSingle != null)
                        state.selectedItems.removeEntity(oldSingle);
                    // Starting a new box also removes the old single shape from selectedItems. In
                    // vertex mode, tapping shape B after shape A therefore leaves only B selected.
                    setSelection(new SelectionBox(shape, sketchView.getScaledSelectionRectExtension()));
                }
                state.selectedItems.addEntity(shape);
            } else if (!state.editingVertices) {
                state.selectedItems.removeEntity(shape);
                state.selection.removeShape(shape);
                if (state.selection.getShapes().size() == 0)
                    setSelection(null);
            }
        }
    }

    /**
     * Passes the current selection to the action before execute, then records the action and
     * clears redo. The z-order commands and removal use it.
     */
    private void applyAction(Action relink) {
        relink.setInitialState(state.selection);
        relink.execute();
        state.undoStack.pushAction(relink);
        state.redoStack.clear();
    }

    public Layer getActiveLayer() {
        return sketch.getViewState().activeLayer;
    }

    /**
     * Changing the active layer clears redo history but leaves undo history intact.
     */
    public void setActiveLayer(Layer layer) {
        state.redoStack.clear();
        sketch.getViewState().activeLayer = layer;
    }

    // Rebuilds the selected set from the given selection
    private void replaceSelection(SelectionBox sel) {
        state.selectedItems.clear();
        setSelection(sel);
        if (state.selection != null) {
            for (Shape shape : state.selection.getShapes()) {
                state.selectedItems.addEntity(shape);
            }
        }
        updateCanvasState();
        updateToolbarState();
    }

    /**
     * Used by undo, redo and duplicate. It rebuilds the selection and resizes its handles to the
     * view's current scaled sizes. When refreshState is true, it marks the selection dirty so the
     * restored shapes are written on the next flush.
     */
    private void applySelection(SelectionBox sel, boolean refreshState) {
        replaceSelection(sel);
        if (state.selection != null) {
            // Push selection options to the view
            state.selection.setHandleSize(sketchView.getScaledSelectionRectExtension(),
                    sketchView.getScaledSelectionRadius());

            if (refreshState)
                markDirty();
        }

    }

    /**
     * Walks the group depth-first and passes every leaf whose selected flag differs from select to
     * handleShapeSelection, which toggles it. A subgroup is entered only when its own flag differs
     * as well.
     */
    private void setSelectedRecursive(Group2 group, boolean select) {
        for (SketchItem shape : group.getChildren()) {
            // Only toggle items whose state differs
            if (shape.isSelected() != select) {
                if (shape instanceof Group2)
                    setSelectedRecursive((Group2)shape, select);
                else
                    handleShapeSelection((Shape) shape);
            }
        }
    }

    // Vertex editing works on a single shape, so drop a multiple selection
    private void trimMultiSelection(boolean editingVertices, boolean wasEditingVertices) {
        // In vertex mode, a selection of two or more shapes is cleared entirely rather than
        // trimmed to one shape.
        if (state.editingVertices && state.selection != null && state.selection.getShapes().size() > 1) {
            resetSelection();
        }
    }

    /**
     * Collects the selected shapes and returns when there is no selection or nothing was
     * collected. Otherwise it records a ReflowAction, then rebuilds selectedItems from the box so
     * the two match again.
     */
    public void ungroup() {
        ArrayList shapes = new ArrayList();
        Iterator itr = state.selectedItems.shapeIterator();
        while (itr.hasNext())
            shapes.add(itr.next());

        if (state.selection == null || shapes.size() == 0)
            return;

        Action action = new ReflowAction(sketch, shapes);
        action.setInitialState(state.selection);
        action.execute();
        state.undoStack.pushAction(action);
        state.redoStack.clear();
        replaceSelection(state.selection);
    }

    /**
     * Passing the vertex that is already selected clears it, so a second tap on a vertex deselects
     * it; null always clears. Any vertex drag is cancelled, and the sharp button and view are
     * updated to match.
     */
    public void setSelectedVertex(Vertex s) {
        s = (s == state.selectedVertex ? null : s);
        state.selectedVertex = s;
        vertexDragging = false;
        updateSharpButton();
        updateSelectedVertex();
    }

    public Vertex getSelectedVertex() {
        return state.selectedVertex;
    }

    /**
     * Opens the picker unless one is showing. It is seeded with the theme colors, the recent
     * colors, and the selection's shared fill or else the default fill. Advanced mode is passed
     * null here, while onResume passes true.
     */
    public void showColorPicker() {
        if (destroyed)
            return;

        // If there is an existing color picker dialog, just return
        ColorPickerDialogFragment dialog = (ColorPickerDialogFragment) getSupportFragmentManager().findFragmentByTag("colorPickerFragment");
        if (dialog != null && dialog.getDialog() != null)
            return;

        // Create the new color selection dialog
        dialog = new ColorPickerDialogFragment();

        // Add default colors
        dialog.setThemeColors(sketch.getStyle().getColors());

        dialog.setRecentColors(sketch.getViewState().recentColors);

        // Add current color
        // Selection overrides draw color
        IntPair currentColor = getSelectionFillColor();
        if (currentColor != null)
            dialog.setSelection(currentColor);
        else
            dialog.setSelection(state.fillColor);

        dialog.setAdvancedMode(null);
        dialog.show(getSupportFragmentManager(), "colorPickerFragment");
    }

    /**
     * Combines the fills of all selected shapes with intersectWith, starting from the first
     * shape's fill. The result is null only when nothing is selected.
     */
    private IntPair getSelectionFillColor() {
        IntPair pair = null;
        if (state.selection != null) {
            for (Shape shape : state.selection.getShapes()) {
                if (pair != null)
                    pair.intersectWith(shape.getFill());
                else
                    pair = shape.getFill();
            }
        }

        return pair;
    }

    /**
     * Merges the text styles of the selected text elements only. It returns null when no selected
     * shape is text, and the dialog then falls back to the default text style.
     */
    private TextStyle collectTextProperties() {
        TextStyle ts = null;
        if (state.selection != null) {
            for (Shape shape : state.selection.getShapes()) {
                if (shape instanceof TextElement) {
                    if (ts != null) {
                        // Add the new style
                        ts.mergeWith(((TextElement)shape).getTextStyle());
                    } else {
                        ts = ((TextElement)shape).getTextStyle();
                    }
                }
            }
        }

        return  ts;
    }

    /**
     * Merges the stroke styles of all selected shapes except text elements. It returns null when
     * the selection is empty or holds only text.
     */
    private StrokeStyle collectStrokeProperties() {
        StrokeStyle ss = null;
        if (state.selection != null) {
            for (Shape shape : state.selection.getShapes()) {
                if (!(shape instanceof TextElement)) {
                    if (ss != null) {
                        ss.mergeWith(shape.getStyle());
                    } else {
                        ss = shape.getStyle();
                    }
                }
            }
        }

        return ss;
    }

    /**
     * Steps to the next preset above the current zoom. At 100 percent this goes to 110, and at 60
     * it goes to 67.
     */
    public void zoomIn() {
        int curZoom = sketchView.getZoom();
        int nextZoom = nextZoomUp(curZoom);
        sketchView.zoomToPercent(nextZoom);
    }

    /**
     * Steps to the next preset below the current zoom. 100 goes to 90, and anything at or below 5
     * stays at 5.
     */
    public void zoomOut() {
        int curZoom = sketchView.getZoom();
        int prevZoom = nextZoomDown(curZoom);
        sketchView.zoomToPercent(prevZoom);
    }

    // Return the next zoom level higher than this, up to the largest of ZOOM_LEVELS
    private int nextZoomUp(int zoomLevel) {
        int count = ZOOM_LEVELS.length;
        // Levels at or above 500 return 500. Otherwise the first preset strictly greater is
        // returned, so a level between presets, such as 60, rounds up to 67.
        if (zoomLevel < ZOOM_LEVELS[count - 1]) {
            for (int i = 0; i < count; ++i) {
                if (zoomLevel < ZOOM_LEVELS[i]) {
                    return ZOOM_LEVELS[i];
                }
            }
            return zoomLevel;
        }

        return ZOOM_LEVELS[count - 1];
    }

    // Return the next zoom level lower than this, to a minimum of ZOOM_LEVELS[0]
    private int nextZoomDown(int zoomLevel) {
        int nextZoom = ZOOM_LEVELS[0];
        int count = ZOOM_LEVELS.length;
        // Scans from the top for the first preset strictly below the level, so 7 gives 5. A level
        // of 5 or less skips the scan and returns 5.
        if (zoomLevel > ZOOM_LEVELS[0]) {
            nextZoom = zoomLevel;
            for (int i = count - 1; i >= 0; i--) {
                if (zoomLevel > ZOOM_LEVELS[i]) {
                    nextZoom = ZOOM_LEVELS[i];
                    break;
                }
            }
        }

        return nextZoom;
    }

    // Store the visible region of the view, made square, in the sketch.
    private void syncClipToSketch() {
        if (sketch == null || sketchView == null)
            return;

        RectF clip = sketchView.getClip();
        float h = clip.height();
        float w = clip.width();

        // The longer side is trimmed equally at both ends. An 800 wide by 600 high clip loses 100
        // on the left and 100 on the right and becomes a centred 600 square.
        if (h > w) {
            float space = h - w;
            clip.top += space / 2;
            clip.bottom -= space / 2;
        } else {
            float space = w - h;
            clip.left += space / 2;
            clip.right -= space / 2;
        }

        // Update the clip in the sketch
        sketch.getViewState().bounds = clip;
    }

    /**
     * The order matters. The vertex is cleared and pending edits are flushed while the old
     * selection still exists. Only then are selectedItems and the box emptied and the view and
     * toolbar updated.
     */
    public void resetSelection() {
        // Deselect everything
        setSelectedVertex(null);
        flushPendingSelection();
        state.selectedItems.clear();
        setSelection(null);
        updateCanvasState();
        updateToolbarState();
    }

    /**
     * Opens a fresh export dialog. The choice returns through onExport, or through onExportPending
     * if the dialog is interrupted.
     */
    public void showExportDialog() {
        ExportForShareDialog dialog = new ExportForShareDialog();
        dialog.show(getSupportFragmentManager(), "exportForShareDialog");
    }

    /**
     * Centres the view on the middle of the bounds of everything in the sketch, using the view's
     * asynchronous centring call.
     */
    public void centerView() {
        RectF bounds = getSketchBounds();
        sketchView.centerOnPointAsync(bounds.centerX(), bounds.centerY());
    }

    /**
     * Applies state.activeTool to the editor. It clears the vertex and flushes pending edits,
     * turns vertex mode on for the three vertex tools and off otherwise, drops multiple selections
     * in vertex mode, and refreshes the toolbar and canvas.
     */
    public void refreshTool() {
        setSelectedVertex(null);
        // Commit any changes of the selection before the mode changes.
        flushPendingSelection();
        boolean start = state.editingVertices;
        boolean end = (state.activeTool == Tool.EDIT_VERTEX
                || state.activeTool == Tool.INS_VERTEX
                || state.activeTool == Tool.REM_VERTEX);
        state.editingVertices = end;
        trimMultiSelection(state.editingVertices, start);
        updateToolbarState();
        updateCanvasState();
    }

    /**
     * Each of the four ordering commands wraps selectedItems in its own action class and records
     * it through applyAction. Without a selection they do nothing.
     */
    public void bringToFront() {
        if (state.selection != null)
            applyAction(new NullSelection(sketch, state.selectedItems));
    }

    public void bringForward() {
        if (state.selection != null) {
            applyAction(new SkipSelection(sketch, state.selectedItems));
        }
    }

    public void sendBackward() {
        if (state.selection != null) {
            applyAction(new LowerRelink(sketch, state.selectedItems));
        }
    }

    public void sendToBack() {
        if (state.selection != null) {
            applyAction(new NullRelink(sketch, state.selectedItems));
        }
    }

    public void group() {
        if (state.selection != null && state.selectedItems.getEntityCount() != 0) {
            // Only the item set of the first entry in selectedItems is grouped, and only when it
            // holds at least two items. The toolbar allows grouping only when selectedItems lies
            // on a single branch.
            NavigableSet<SketchItem> vshapes = state.selectedItems.entryIterator().next().items;
            if (vshapes != null && vshapes.size() >= 2) {
                Action grouping = new VertexSwap(sketch, vshapes);
                grouping.setInitialState(state.selection);
                grouping.execute();
                state.undoStack.pushAction(grouping);
                state.redoStack.clear();
                // The selection is rebuilt afterwards so selectedItems matches the box once the
                // VertexSwap action has run.
                replaceSelection(state.selection);
            }
        }
    }

    /**
     * The box is flipped directly between the before and after captures, and captureSnapshot
     * records the result. The action is therefore never executed here, and storage is updated at
     * the next flush.
     */
    public void flipHorizontal() {
        if (state.selection != null) {
            Action flip = new ClockwiseRotation(sketch);
            flip.setBeforeState(state.selection);
            state.selection.flipHorizontal();
            flip.setAfterState(state.selection);
            flip.captureSnapshot();
            state.undoStack.pushAction(flip);
            state.redoStack.clear();
            markDirty();
        }
    }

    /**
     * Uses the same capture pattern as flipHorizontal, with a CounterRotation action.
     */
    public void flipVertical() {
        if (state.selection != null) {
            Action flip = new CounterRotation(sketch);
            flip.setBeforeState(state.selection);
            state.selection.flipVertical();
            flip.setAfterState(state.selection);
            flip.captureSnapshot();
            state.undoStack.pushAction(flip);
            state.redoStack.clear();
            markDirty();
        }
    }

    /**
     * Pending edits are written first. The selection is then pasted into the active layer, offset
     * by the scaled selection extension in both axes after snapping. With grid snapping on a
     * 10-unit grid, an offset of 12 becomes 10. The pasted copies become the new selection.
     */
    public void duplicate() {
        if (state.selection != null) {
            flushPendingSelection();

            // Offset of the pasted copy
            float s = sketchView.getScaledSelectionRectExtension();

            // Snap the offset if needed
            float sv[] = new float[] {s, s};
            snapPoint(sv);

            // Paste into the current layer
            Layer activeLayer = sketch.getViewState().activeLayer;

            Action paste = new PasteAction(sketch, activeLayer, state.selectedItems, sv);
            paste.setBeforeState(state.selection);

            paste.execute();
            applySelection(paste.getAfterState(), paste.isKeepSelection());

            state.undoStack.pushAction(paste);
            state.redoStack.clear();
        }
    }

    /**
     * Moves the selection under the sketch lock. The storage write is deferred through markDirty,
     * so a drag made of many steps is written once.
     */
    public void translateSelection(float dx, float dy) {
        SelectionBox b = getSelection();
        if (b == null)
            return;

        synchronized (sketch) {
            b.translate(dx, dy);
        }

        markDirty();
    }

    /**
     * Text is placed in two steps. startShape creates an empty TextElement as activeShape, and the
     * dialog in mode 0 either commits it with the entered text or discards it. currentTool must be
     * TEXT here, which onTap has already checked.
     */
    private void addTextAt(float x, float y) {
        resetSelection();

        // Create the text shape; it is committed if the user clicks the OK button.
        startShape(x, y, 1);

        // Show the enter text dialog
        showTextDialog(null, 0);
    }

    /**
     * A shape counts when its bounds reach the minimum size in at least one direction, so a
     * horizontal line with zero height passes. A curve with one point is always kept as a dot.
     */
    private boolean isShapeValid(Shape shape) {
        // A single point of a curve is kept as a dot
        if ((shape instanceof PolyCurve) && shape.getVertices().size() == 1)
            return true;

        RectF bounds = shape.getBounds();
        float minSize = sketchView.getScaledMinShapeSize();

        // If the shape is not at least
        // minSize in either dimension, then it is empty
        return  (bounds.width() >= minSize || bounds.height() >= minSize);
    }

    /**
     * Moves the selected vertex, or else the hovered vertex, within the container that
     * findVertexNear recorded. The store write is deferred to the next flush.
     */
    public void dragVertexTo(float x, float y) {
        if ((state.selectedVertex == null && hoveredVertex == null) || state.editShape == null)
            return;

        synchronized(sketch) {
            Vertex v = (state.selectedVertex != null ? state.selectedVertex : hoveredVertex);
            state.editShape.moveVertex(v, x, y);
        }

        markDirty();
    }

    public void onTap(float x, float y, float pressure) {
        if (destroyed)
            return;

        // A tap ends any drag and clears pointerDown. If onTouchEnd arrives afterwards, it returns
        // at once and posts no endGesture.
        vertexDragging = false;
        objectDragging = false;
        pointerDown = false;

        // The edit tools select a visible hovered vertex. When no such vertex is near, they select
        // the shape under the tap instead.
        if (state.activeTool == Tool.EDIT_OBJECT || state.activeTool == Tool.EDIT_VERTEX) {
            // Hidden vertices cannot be selected
            if (hoveredVertex != null && hoveredVertex.isHidden())
                hoveredVertex = null;

            setSelectedVertex(hoveredVertex);
            if (hoveredVertex == null)
                selectAt(x, y);
        } else if (state.activeTool == Tool.INS_VERTEX) {
            // Vertex insertion tries the selected shape first. It falls back to selecting when
            // there is no insertion point or no single vertex handler selected.
            if ((getSingleSelectedShape() instanceof VertexHandler)) {
                // See if we can add a vertex
                if (!addVertexAt(x, y))
                    selectAt(x, y);
            } else {
                selectAt(x, y);
            }
        } else if (state.activeTool == Tool.REM_VERTEX) {
            if ((getSingleSelectedShape() instanceof VertexHandler) && hoveredVertex != null) {
                deleteVertex(hoveredVertex);
            } else {
                selectAt(x, y);
            }
        } else if (state.activeTool == Tool.SELECTION) {
            setActiveLasso(null);
            selectAt(x, y);
        } else if (currentTool == Tool.TEXT) {
            addTextAt(x, y);
        } else if (currentTool == Tool.IMAGE) {
            pickImage(x, y);
        } else if (state.activeTool == Tool.PENCIL) {
            // A pencil tap ends the curve begun in onTouchStart. If the curve is smaller than the
            // minimum size, finishShape turns it into a dot at the tap point.
            finishShape(x, y, pressure);
        } else if (state.activeTool == Tool.ERASER) {
            // An eraser tap erases once at the point and closes the erase action straight away.
            if (pendingAction instanceof Eraser) {
                ((Eraser) pendingAction).eraseAt(new Point2D(x, y), state.eraserSize);
                finishAction();
            }
        } else {
            setActiveShape(null);
        }
    }

    // Handle movement touch events
    public void onTouchMove(MotionEvent event, float x, float y, float pressure) {
        if (!pointerDown)
            return;

        // The eraser adds each point to the Eraser action opened at touch start. The lasso and
        // drawing tools extend their active shape instead.
        if (currentTool == Tool.ERASER) {
            if (pendingAction instanceof Eraser) {
                ((Eraser)pendingAction).eraseAt(new Point2D(x, y), state.eraserSize);
            }
        } else if (currentTool != null) {
            if (currentTool == Tool.SELECTION) {
                extendLasso(x, y);
            } else {
                continueShape(x, y, pressure);
            }
        }
    }

    /**
     * The pencil appends each raw point with pressure capped at 1. Other shapes snap their moving
     * end, so with angle snapping a line falls onto the nearest guide through its start.
     */
    private void continueShape(float x, float y, float pressure) {
        if (activeShape != null) {
            if (pressure > 1) pressure = 1;

            synchronized (sketch) {
                if (currentTool == Tool.PENCIL) {
                    ((PolyCurve) activeShape).appendWeightedPoint(x, y, pressure);
                } else {
                    float sv[] = new float[] {x, y};
                    snapPoint(sv);
                    activeShape.moveEnd(sv[0], sv[1]);
                }
            }
        }
    }

    // Ends the shape being drawn and pushes it on the undo stack
    private void finishShape(float x, float y, float pressure) {
        Shape shape = detachActiveShape();
        if (shape != null) {
            // An undersized curve is reset to a single point at the tap, with pressure capped at
            // 1, and is still recorded. An undersized shape of any other kind is not recorded.
            if (!isShapeValid(shape)) {
                if (!(shape instanceof PolyCurve))
                    return;

                float p = pressure > 1 ? 1 : pressure;
                ((PolyCurve) shape).resetToSinglePoint(x, y, p);
            }
            shape.attachTo(sketch.getViewState().activeLayer);
            Action action = new VertexAddAction(sketch, shape);
            action.execute();
            state.undoStack.pushAction(action);
            state.redoStack.clear();
        }
    }

    /**
     * Captures the tool for the whole gesture in currentTool, so a tool switch made mid-gesture
     * waits for endGesture. Drawing tools clear the selection and start a shape, and SELECTION
     * starts a lasso. ERASER opens an Eraser action that gathers strokes until finishAction. The
     * edit tools look for a vertex within the pen or finger radius before deciding what to drag.
     */
    public void onTouchStart(float x, float y, float pressure, boolean isPen) {
        if (destroyed)
            return;

        currentTool = state.activeTool;
        pointerDown = true;

        if ((currentTool == Tool.PENCIL || currentTool == Tool.LINE ||
                currentTool == Tool.RECT || currentTool == Tool.ELLIPSE)) {
            // De-select any selection before drawing
            resetSelection();
            startShape(x, y, pressure);
        } else if (currentTool == Tool.SELECTION) {
            startSelection(x, y);
        } else if (currentTool == Tool.ERASER) {
            resetSelection();

            // Start a wiping session
            pendingAction = new Eraser(sketch);

        } else if (currentTool == Tool.EDIT_OBJECT || currentTool == Tool.EDIT_VERTEX ||
                currentTool == Tool.INS_VERTEX || currentTool == Tool.REM_VERTEX) {
            float radius = (isPen ? sketchView.getScaledStylusSelectionRadius() :
                    sketchView.getScaledSelectionRadius());

            // Find the vertex closest to the finger
            findVertexNear(x, y, radius);

            // Start dragging resolved vertex
            beginVertexDrag(x, y);
        }
    }

    /**
     * A selected vertex can be grabbed within the drag-zone radius, while a merely hovered vertex
     * must lie within the radius that found it. A vertex of the selection box starts a
     * ShapeStateAction with captured shape states, and a shape vertex starts a VertexMove. With no
     * vertex, a touch inside the box outside vertex mode starts a Translation. Otherwise nothing
     * is dragged and dragSelectionPoint pans instead.
     */
    private void beginVertexDrag(float x, float y) {
        Vertex v = null;
        float threshold = 0;
        if (state.selectedVertex != null) {
            v = state.selectedVertex;
            threshold = sketchView.getScaledVertexDragZoneRadius();
        } else {
            v = hoveredVertex;
            threshold = hoverRadius;
        }

        SelectionBox multiSelect = getSelection();
        if (v != null) {
            float dist = (float) Math.hypot(v.getPosition().x - x, v.getPosition().y - y);
            if (dist <= threshold) {
                vertexDragging = true;
                setTransforming(false);
                dragOrigin.set(v.getPosition());
                dragDelta.set(0, 0);

                if (state.editShape == state.selection) {
                    dragTargetIsSelection = true;
                    pendingAction = new ShapeStateAction(sketch);
                    pendingAction.setBeforeState(state.selection);
                    ((ShapeStateAction)pendingAction).captureStates();
                } else {
                    dragTargetIsSelection = false;
                    pendingAction = new VertexMove(sketch, (Shape) state.editShape, v);
                    pendingAction.setBeforeState(state.selection);
                }
            } else {
                vertexDragging = false;
            }
        } else if (multiSelect != null && !state.editingVertices) {
            // Can move a selection
            if (multiSelect.contains(x, y)) {
                objectDragging = true;
                dragTargetIsSelection = true;
                dragOrigin.set(x, y);
                dragDelta.set(0, 0);

                pendingAction = new Translation(sketch);
                pendingAction.setBeforeState(state.selection);
            } else {
                objectDragging = false;
            }
        }
    }

    /**
     * Compares squared distances strictly, so with a threshold of 20 a vertex 19 units away is
     * found (361 < 400) and one exactly 20 away is not. On success it records the vertex, the
     * radius and the searched container for beginVertexDrag and dragVertexTo. On failure it clears
     * only hoveredVertex.
     */
    public boolean findVertexNear(float x, float y, float threshold) {
        float minDistSq = Float.MAX_VALUE;

        // When editing vertices, search the single selected shape (hidden
        // vertices are skipped); otherwise search the selection box.
        VertexContainer search = null;
        if (state.editingVertices) {
            search = getSingleSelectedShape();
        } else {
            search = state.selection;
        }
        Vertex closest = null;
        if (search != null) {
            for (Vertex v : search.getVertices()) {

                if (state.editingVertices &&  v.isHidden())
                    continue;

                float dx = v.getPosition().x - x;
                float dy = v.getPosition().y - y;
                float distSq = dx * dx + dy * dy;
                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    closest = v;
                }
            }
        }

        // Check if vertex is within bounds
        if (closest != null && minDistSq < (threshold * threshold)) {
            hoveredVertex = closest;
            hoverRadius = threshold;
            state.editShape = search;
            return true;
        }

        hoveredVertex = null;
        return false;
    }

    /**
     * Returns the index, in the selection's vertex order, of the nearest selection vertex within
     * the stylus radius, or -1 when none is close enough. onHover maps these indices to pointer
     * icons.
     */
    private int findNearestVertexIndex(float x, float y) {
        int foundIndex = -1;
        float threshold = sketchView.getScaledStylusSelectionRadius();

        // Check if vertex is within bounds
        VertexContainer search = state.selection;
        Vertex closest = null;
        if (search != null) {
            // Go through the vertices and find the one with the closest match.
            float dx, dy, distSq, minDist = Float.MAX_VALUE;
            int index = 0, closestIndex = -1;
            for (Vertex v : search.getVertices()) {
                dx = v.getPosition().x - x;
                dy = v.getPosition().y - y;
                distSq = dx * dx + dy * dy;
                if (distSq < minDist) {
                    minDist = distSq;
                    closest = v;
                    closestIndex = index;
                }
                index++;
            }

            if (closest != null && minDist < threshold * threshold) {
                foundIndex = closestIndex;
            }
        }

        return foundIndex;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 1 resumes an export that was waiting for a permission. Once the
                // permission is granted, the export restarts with the file type and transparency
                // that onExport or onExportPending saved in state.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (sketch != null) {
                        ExportTask helper = new ExportTask(this, getStorage(),
                                sketch, state.exportFileType, state.exportTransparent);
                        helper.startAfterPermission();
                    }
                } else {
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    /**
     * Needs a selected vertex on a single selected PolyCurve. The toggle is applied directly under
     * the sketch lock and captured as a VertexToggleAction snapshot, without calling execute. The
     * returned sharpness sets the toolbar button.
     */
    public void toggleSharpVertex() {
        if (getSelectedVertex() == null || getSingleSelectedShape() == null
                || !(getSingleSelectedShape() instanceof PolyCurve))
            return;

        PolyCurve curve = (PolyCurve) getSingleSelectedShape();
        Vertex v = getSelectedVertex();

        Action sharpen = new VertexToggleAction(sketch, curve, getSelectedVertex());
        sharpen.setInitialState(state.selection);

        boolean sharp;
        synchronized (sketch) {
            sharp = curve.toggleSharp(v);
        }

        // Apply changes
        sharpen.captureSnapshot();

        state.undoStack.pushAction(sharpen);
        state.redoStack.clear();
        toolbar.setButtonChecked(R.id.drawSharpButton, sharp);
        markDirty();
    }

    @Override
    public void onBackPressed() {
        // Make sure we save the work before exiting
        saveAndExit();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The toolbar gets the first chance at key releases. Keys it does not handle go to the
        // default handling.
        if (toolbar.onKeyUp(keyCode, event)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shapes directly in a layer, and any shape while editing vertices, toggle on their own. An
     * unselected grouped shape selects its whole root group. A selected grouped shape deselects
     * the whole root group when its group is also selected, and otherwise toggles alone.
     */
    private void selectShape(Shape shape) {
        Group2 group = shape.getOwner();
        if (group instanceof Layer || state.editingVertices) {
            // Either we have a single-level shape, or we are editing
            // vertices which can only be done one shape at a time;
            // toggle that shape
            handleShapeSelection(shape);
        } else {
            // Shapes inside groups are selected together with the top-level group

            if (!shape.isSelected()) {
                // Select entire group
                setSelectedRecursive(group.getRootGroup(), true);
            } else {
                // De-select entire group
                if (group.isSelected()) {
                    setSelectedRecursive(group.getRootGroup(), false);
                } else {
                    handleShapeSelection(shape);
                }
            }
        }
    }

    /**
     * The view's selector looks for the shape under the point while the sketch is locked. A hit
     * flushes pending edits and toggles that shape or its group, and a miss clears the whole
     * selection. Returns whether a shape was hit.
     */
    public boolean selectAt(float x, float y) {
        // Find and select a shape at the specified location.
        synchronized (sketch) {
            SketchView.ShapeSelector itr = sketchView.getSelector();

            itr.startStroke(x, y);
            itr.resetBuffer();
            Shape shape = itr.findShapeAt(sketch.getRoot());
            if (shape != null) {
                flushPendingSelection();
                selectShape(shape);
                updateCanvasState();
                updateToolbarState();
                return true;
            }
        }

        resetSelection();
        return false;
    }

    private void startSelection(float x, float y) {
        // Start a multi-select lasso
        Shape lasso = new Lasso(0);

        lasso.setPosition(x, y);

        setActiveLasso(lasso);
    }

    /**
     * Extends the lasso begun in startSelection to the new point. endGesture later turns the lasso
     * into a selection.
     */
    private void extendLasso(float x, float y) {
        if (activeShape != null) {
            activeShape.moveEnd(x, y);
        }
    }

    /**
     * Only the edit tools and TEXT drag; with nothing grabbed, the view pans. x and y are added to
     * dragDelta as movement. A selection drag snaps the offset and moves the box by the snapped
     * amount, keeping the rest in dragDelta. On a 10-unit grid, a move of 4 leaves 4 pending; a
     * further 3 makes 7, which snaps to 10, moves the box by 10 and leaves -3. A vertex drag snaps
     * the absolute point instead, and dragOrigin stays at the vertex's start.
     */
    public boolean dragSelectionPoint(float x, float y) {
        if (!pointerDown)
            return false;

        boolean canDrag = (currentTool == Tool.EDIT_OBJECT || currentTool == Tool.EDIT_VERTEX
                            || currentTool == Tool.INS_VERTEX || currentTool == Tool.REM_VERTEX
                            || currentTool == Tool.TEXT);

        if (!canDrag)
            return false;

        if (!vertexDragging && !objectDragging) {
            // Nothing is being dragged, so move the view
            sketchView.panView(x, y);
            return true;
        }

        // Accumulate the drag offset
        dragDelta.addComponents(x, y);

        // Snap the offset or the resulting point
        float sv[] = new float[] {dragDelta.x, dragDelta.y};
        if (dragTargetIsSelection)
            snapPoint(sv);

        sv[0] += dragOrigin.x;
        sv[1] += dragOrigin.y;

        if (!dragTargetIsSelection)
            snapPoint(sv);

        dragCurrent.set(sv[0], sv[1]);

        if (vertexDragging) {
            dragVertexTo(dragCurrent.x, dragCurrent.y);
            setTransforming(true);
        } else {
            // Translate the selection by the snapped movement
            dragMoved = true;
            // deltaDelta is the snapped step since the last applied position. A zero step skips
            // the translation and its dirty mark.
            Vect2D deltaDelta = new Vect2D(dragCurrent);
            deltaDelta.subtract(dragOrigin);

            if (!deltaDelta.isZero()) {
                translateSelection(deltaDelta.x, deltaDelta.y);
            }

            // Rebasing dragOrigin on the applied position and keeping dragDelta minus the applied
            // step carries the unsnapped remainder into the next move.
            dragDelta.add(dragOrigin);
            dragDelta.subtract(dragCurrent);
            dragOrigin.set(dragCurrent);
        }
        return true;
    }

    /**
     * Snaps the point in place in two stages. With angle snapping, the point moves onto the
     * nearest guide present when its squared distance is under 2.1 grid squares; for a 10-unit
     * grid that is 210, about 14.5 units. Grid snapping then rounds each coordinate's magnitude to
     * the nearest grid multiple and restores the sign, so 27 becomes 30 and -23 becomes -20. A
     * grid size of 0 disables both stages.
     */
    private void snapPoint(float[] pt) {
        if (state.snapToAngle && state.gridSize != 0) {

            Point2D vec = new Point2D(pt[0], pt[1]);
            float minDist = Float.MAX_VALUE;
            Point2D snap = new Point2D();

            if (diagonalGuide != null)
                minDist = snapToGuide(snap, minDist, vec, diagonalGuide);

            if (antiDiagonalGuide != null)
                minDist = snapToGuide(snap, minDist, vec, antiDiagonalGuide);

            if (horizontalGuide != null)
                minDist = snapToGuide(snap, minDist, vec, horizontalGuide);

            if (verticalGuide != null)
                minDist = snapToGuide(snap, minDist, vec, verticalGuide);

            if (minDist < 2.1f * state.gridSize * state.gridSize) {

                pt[0] = snap.x;
                pt[1] = snap.y;
            }
        }

        if (state.snapToGrid && state.gridSize != 0) {
            pt[0] = (int) (Math.abs(pt[0]) / state.gridSize + 0.5f) * Math.signum(pt[0]) * state.gridSize;
            pt[1] = (int) (Math.abs(pt[1]) / state.gridSize + 0.5f) * Math.signum(pt[1]) * state.gridSize;
        }
    }

    /**
     * Keeps the projection from GeometryUtils.projectOntoLine in snap when its squared distance
     * beats the best so far. The returned value becomes the best distance for the next guide.
     */
    private float snapToGuide(Point2D snap, float minDist, Point2D target, Segment2D seg) {
        Point2D lineClosest = GeometryUtils.projectOntoLine(target, seg);

        float dx = target.x - lineClosest.x;
        float dy = target.y - lineClosest.y;

        float distSq = dx * dx + dy * dy;
        if (distSq < minDist) {
            minDist = distSq;
            snap.set(lineClosest);
        }

        return minDist;
    }

    /**
     * Builds the shape for currentTool and decides which angle guides it gets. A line gets
     * horizontal, vertical and both diagonal guides, a rectangle or ellipse gets only the
     * diagonals, and pencil and text get none. Color and stroke or text style come from the
     * defaults in state. Callers reach it only with one of these five tools.
     */
    private void startShape(float x, float y, float pressure) {
        // Pressure is capped at 1
        if (pressure > 1)
            pressure = 1;

        Shape shape = null;

        boolean axisAligned = false;
        boolean diagonal = false;
        switch (currentTool) {
            case PENCIL:
                shape = new PolyCurve(0);
                diagonal = axisAligned = false;
                break;
            case LINE:
                shape = new Line(0);
                axisAligned = diagonal = true;
                break;
            case RECT:
                shape = new Rectangle(0);
                diagonal = true;
                axisAligned = false;
                break;
            case ELLIPSE:
                shape = new Ellipse(0);
                diagonal = true;
                axisAligned = false;
                break;
            case TEXT:
                shape = new TextElement(0, "");
                diagonal = axisAligned = false;
                break;
            default:
                shape = null;
                diagonal = axisAligned = false;
                break;
        }

        // Apply style
        shape.applyColor(state.fillColor);
        if (currentTool == Tool.TEXT)
            ((TextElement) shape).applyStyle(state.textStyle);
        else
            shape.applyStyle(state.strokeStyle);


        // The pencil starts from the raw weighted point. Other shapes snap their start, which also
        // becomes dragOrigin, the point the guides pass through.
        if (currentTool == Tool.PENCIL) {
            ((PolyCurve)shape).addWeightedPoint(x, y, pressure);
        } else {
            float sv[] = new float[] {x, y};
            snapPoint(sv);
            shape.setPosition(sv[0], sv[1]);
            dragOrigin.set(sv[0], sv[1]);
            if (axisAligned) {
                // Each guide runs from the start to a point one unit away in its direction: (1,
                // 0), (0, 1), (1, 1) and (1, -1).
                horizontalGuide = new Segment2D(dragOrigin, new Point2D(dragOrigin.x + 1, dragOrigin.y));
                verticalGuide = new Segment2D(dragOrigin, new Point2D(dragOrigin.x, dragOrigin.y + 1));
            }

            if (diagonal) {
                diagonalGuide = new Segment2D(dragOrigin, new Point2D(dragOrigin.x + 1, dragOrigin.y + 1));
                antiDiagonalGuide = new Segment2D(dragOrigin, new Point2D(dragOrigin.x + 1, dragOrigin.y - 1));
            }
        }

        // Make this shape active
        setActiveShape(shape);
    }

    /**
     * Never removes the last vertex of a shape and never takes a PolyLine below two vertices. The
     * VertexRestore captures the selection before and after, with a refresh in between, and then
     * the selected vertex is cleared.
     */
    public void deleteVertex(Vertex v) {
        Shape shape = getSingleSelectedShape();
        if (shape == null || v == null || !(shape instanceof VertexHandler) ||
                shape.getVertices().size() <= 1 || (shape instanceof PolyLine && shape.getVertices().size() <= 2))
            return;

        Action removal = new VertexRestore(sketch, (VertexHandler)shape, v);
        removal.setBeforeState(state.selection);
        removal.execute();

        state.selection.refresh();
        removal.setAfterState(state.selection);

        state.undoStack.pushAction(removal);
        state.redoStack.clear();

        // Reset anything involving the current selected vertex
        setSelectedVertex(null);
        markDirty();
    }

    /**
     * If findInsertPosition finds no place within the drag-zone radius, it returns -1 and this
     * returns false, so onTap falls back to selecting at the point.
     */
    public boolean addVertexAt(float x, float y) {
        // Works only on a single shape
        Shape shape = getSingleSelectedShape();
        if (shape == null || !(shape instanceof VertexHandler))
            return false;

        Vertex nv = new Vertex();
        int pos = ((VertexHandler)shape).findInsertPosition(nv, x, y, sketchView.getScaledVertexDragZoneRadius());
        if (pos != -1) {
            // Create the action
            Action insertion = new VertexIndexAction(sketch, (VertexHandler) shape, nv, pos);
            insertion.setBeforeState(state.selection);
            insertion.execute();

            state.selection.refresh();
            insertion.setAfterState(state.selection);

            state.undoStack.pushAction(insertion);
            state.redoStack.clear();
            markDirty();
            return true;
        }

        return false;
    }

    /**
     * Runs after a touch ends, posted by onTouchEnd, or when pause, release or removal cuts a
     * gesture short. A lasso becomes a selection, a drawn shape is committed, and the tracked
     * action is closed. A tool chosen mid-gesture is applied last, once pointerDown is false.
     */
    private void endGesture() {
        pointerDown = false;

        // Check if there is a pending shape
        if (currentTool == Tool.SELECTION) {
            selectShapesInClip();
        } else if (activeShape != null && currentTool != null) {
            commitActiveShape();
        }

        finishAction();

        // Apply a tool change made during the gesture
        if (currentTool != state.activeTool)
            refreshTool();
    }

    // Cleans up the state of the currently tracked action. If a transform, move,
    // or erase was active, then the action is pushed on the undo stack.
    private void finishAction() {
        vertexDragging = false;
        objectDragging = false;

        // A transform closes a ShapeStateAction or VertexMove, using the refreshed selection as
        // its after state. An object drag that moved closes its Translation. An eraser executes
        // only if it erased something, and otherwise the action is dropped.
        if (isTransforming()) {
            setTransforming(false);
            if (state.editingVertices)
                state.selection.refresh();
            if (pendingAction instanceof ShapeStateAction ||
                    pendingAction instanceof VertexMove) {
                pendingAction.setAfterState(state.selection);
                pendingAction.captureSnapshot();
            }
        } else if (dragMoved) {
            dragMoved = false;
            if (pendingAction instanceof Translation) {
                pendingAction.setAfterState(state.selection);
                pendingAction.captureSnapshot();
            }
        } else if (pendingAction instanceof Eraser) {
            if (((Eraser) pendingAction).hasErased()) {
                pendingAction.execute();
            } else {
                // Nothing happened on the canvas
                pendingAction = null;
            }
        }

        // Whatever reports itself committed goes on the undo stack and clears redo. An action that
        // is not committed stays in pendingAction until the next gesture replaces it.
        if (pendingAction != null && pendingAction.isCommitted()) {
            state.undoStack.pushAction(pendingAction);
            state.redoStack.clear();
            pendingAction = null;
        }
    }

    /**
     * The secondary pen button shows the air button menu for the current tool. When a pointer icon
     * exists, the eraser hides the icon and other tools use the default. In object mode with a
     * selection and no selected vertex, the icon follows the nearest selection vertex instead.
     * Hover is never consumed, since every path returns false.
     */
    public boolean onHover(MotionEvent event, float x, float y, boolean secondaryButton) {
        if (secondaryButton && airButtons != null) {
            airButtons.showToolButton(event, state.activeTool);
        }

        if (pointerIcon != null) {

            SelectionBox selection = getSelection();
            Vertex selectedVertex = getSelectedVertex();
            if (state.activeTool == Tool.EDIT_OBJECT) {
                if (selection != null && selectedVertex == null) {
                    int index = findNearestVertexIndex(x, y);

                    // && binds tighter than ||, so the move icon shows for index 9, or when no
                    // vertex is near and the pointer is inside the box. Indices 4 and 6 give
                    // horizontal scaling, 5 and 7 vertical scaling, 0 and 2 or 1 and 3 the two
                    // diagonal scalings, and 8 rotation.
                    if (index == -1 && selection.contains(x, y) || index == 9) {
                        pointerIcon.setIcon(event, PointerIcon.ICON_MOVE, 0.0f);
                        return false;
                    }

                    if (index == 4 || index == 6) {
                        pointerIcon.setIcon(event, PointerIcon.ICON_SCALE_HORIZONTAL, selection.getRotation());
                        return false;
                    }

                    if (index == 5 || index == 7) {
                        pointerIcon.setIcon(event, PointerIcon.ICON_SCALE_VERTICAL, selection.getRotation());
                        return false;
                    }

                    if (index == 0 || index == 2) {
                        pointerIcon.setIcon(event, PointerIcon.ICON_SCALE_DIAGONAL_1, selection.getRotation());
                        return false;
                    }

                    if (index == 3 || index == 1) {
                        pointerIcon.setIcon(event, PointerIcon.ICON_SCALE_DIAGONAL_2, selection.getRotation());
                        return false;
                    }

                    if (index == 8) {
                        pointerIcon.setIcon(event, PointerIcon.ICON_ROTATE, 0.0f);
                        return false;
                    }
                }
            } else if (state.activeTool == Tool.ERASER) {
                pointerIcon.setIcon(event, PointerIcon.ICON_EMPTY, 0.0f);
                return false;
            }

            pointerIcon.setIcon(event, PointerIcon.ICON_DEFAULT, 0.0f);
        }

        return false;
    }

    /**
     * endGesture is posted to this thread's handler instead of being called directly, so it runs
     * after the rest of the current event is handled. pointerDown stays true until then.
     */
    public boolean onTouchEnd(float x, float y) {
        if (!pointerDown)
            return false;

        // End the gesture once the current event is handled
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                endGesture();
            }
        });
        return true;
    }

    @Override
    public void onRadiusSet(float radius) {
        // Keeps the eraser size in state and the on-screen eraser circle in step.
        state.eraserSize = radius;
        eraserSpot.setBaseRadius(radius);
    }

    @Override
    public void onSpacingChanged(float gridSize) {
        state.gridSize = gridSize;
    }

    public void clearActiveShapes() {
        // Releases both the drawn shape and the lasso. It is skipped after release because
        // sketchView is null by then.
        if (!destroyed) {
            setActiveShape(null);
            setActiveLasso(null);
        }
    }

    public void setTool(Tool tool) {
        // setTool and setDrawMode both switch tools. They differ only in which remembered tool
        // they record for the toolbar.
        state.pendingTool = tool;
        switchTool(tool);
    }

    public void switchTool(Tool tool) {
        Tool prevTool = state.activeTool;
        // A tool change outside a gesture refreshes at once. During a gesture, endGesture
        // refreshes instead, because currentTool then differs from activeTool.
        state.activeTool = tool;

        // A tool change during a gesture is applied when the gesture ends
        if (tool != prevTool && !pointerDown)
            refreshTool();
    }

    public void setDrawMode(Tool tool) {
        state.previousTool = tool;
        switchTool(tool);
    }

    @Override
    public void onExport(SketchStorage.FileType fileType, boolean transparent) {
        if (sketch == null) {
            Toast.makeText(this, getResources().getString(R.string.export_failed),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Saves the choice in state so that a later permission grant can restart the same export,
        // then starts the export straight away.
        state.exportFileType = fileType;
        state.exportTransparent = transparent;
        state.exportPending = false;

        ExportTask exportTask = new ExportTask(this, getStorage(), sketch,
                fileType, transparent);
        exportTask.start();
    }

    @Override
    public void onExportPending(SketchStorage.FileType fileType, boolean transparent) {
        // Stores an interrupted export so that onResume reopens its dialog with the same choices.
        state.exportFileType = fileType;
        state.exportPending = true;
        state.exportTransparent = transparent;
    }

    @Override
    public void onColorPickerPending(IntPair selectedColor) {
        // Remembers the picker's current color so that onResume can reopen the picker in advanced
        // mode at that color.
        state.colorPickerPending = true;
        state.lastFillColor = selectedColor;
    }

    @Override
    public void onColorSelected(IntPair color) {
        // With a selection, the color becomes an undoable FillChange on the selected shapes.
        // Without one, it becomes the fill for new shapes. In both cases the first component joins
        // the recent colors.
        if (state.selection != null) {
            Action fill = new FillChange(sketch, color);
            fill.setInitialState(state.selection);
            fill.execute();
            state.undoStack.pushAction(fill);
            state.redoStack.clear();
            markDirty();
        } else {
            state.fillColor = color;
        }
        pushRecentColor(color.getFirst());
    }

    @Override
    public void onShareResult(boolean success) {
    }

    /**
     * Builds a new five-entry list with the color first, then the old list in order, skipping only
     * the first later copy of the color. For old colors [R, G, B, Y, W] and B, the result is [B,
     * R, G, Y, W]. A color not already in the list pushes W off the end.
     */
    private void pushRecentColor(Integer color) {
        if (color == null)
            return;

        int recentColors[] = sketch.getViewState().recentColors;
        int len = recentColors.length;

        // Nothing to do if the color is already the most recent one
        if (color == recentColors[0]) {
            return;
        }

        // A fresh array is always five long. If the old list is shorter, the unused places stay
        // zero.
        int colors[] = new int[5];
        colors[0] = color;
        for (int i = 0, j = 1; j < 5 && i < len; i++) {
            // Shift down the old list behind the new color
            if (recentColors[i] != color || i >= j) {
                colors[j] = recentColors[i];
                j++;
            }
        }

        // Update recent colors
        sketch.getViewState().recentColors = colors;
    }

    @Override
    public void onSnapPropertiesSet(boolean snapToGrid, boolean snapAngle) {
        setSnapToGrid(snapToGrid);
        setSnapToAngle(snapAngle);

        // Remember the settings
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isSnapToGrid", snapToGrid);
        editor.putBoolean("isSnapToAngle", snapAngle);
        editor.commit();
    }

    public void setSnapToAngle(boolean snapToAngle) {
        state.snapToAngle = snapToAngle;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        state.snapToGrid = snapToGrid;
    }

    @Override
    public void onTextPropertiesSet(TextStyle style) {
        // With a selection, the style is applied as an undoable ImageChange action, and the
        // selection is refreshed between its before and after states. Without a selection, the
        // style becomes the default for new text.
        if (state.selection != null) {
            Action textStyle = new ImageChange(sketch, style);
            textStyle.setBeforeState(state.selection);
            textStyle.execute();
            state.selection.refresh();
            textStyle.setAfterState(state.selection);

            state.undoStack.pushAction(textStyle);
            state.redoStack.clear();

            markDirty();
        } else {
            state.textStyle = style;
        }
    }

    @Override
    public void onLinePropertiesSet(StrokeStyle style) {
        // Stroke styles follow the same split, recorded as a StrokeChange through setInitialState.
        if (state.selection != null) {
            Action ss = new StrokeChange(sketch, style);
            ss.setInitialState(state.selection);
            ss.execute();
            state.undoStack.pushAction(ss);
            state.redoStack.clear();

            markDirty();
        } else {
            state.strokeStyle = style;
        }
    }

    public void setTransforming(boolean t) {
        this.transforming = t;
    }

    public void removeSelection() {
        if (state.selection != null) {
            // A gesture in progress is ended first so its action is recorded before the removal.
            // Pending edits are dropped rather than flushed because the shapes are about to be
            // removed. The after state is null since no selection remains, and resetSelection then
            // clears the box.
            if (pointerDown)
                endGesture();
            pendingCommit = false;
            RemovalCollector removal = new RemovalCollector(sketch, state.selectedItems);
            removal.setBeforeState(state.selection);
            applyAction(removal);
            removal.setAfterState(null);
            resetSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title bar must be turned off before super.onCreate and setContentView build the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        sketch = getStorage().getCurrentSketch();
        preferences = getStorage().getPreferences();
        // Without an open sketch, the activity returns to the sketch list as cancelled and stops
        // before any view is built.
        if (sketch == null) {
            // No open sketch, go back to the sketch list
            Intent intent = new Intent(getApplicationContext(), SketchListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        style = sketch.getStyle();
        setContentView(R.layout.activity_main);
        int orientation = getResources().getConfiguration().orientation;
        int screenLayout = getResources().getConfiguration().screenLayout;
        int mainToolbarId;
        int contextualToolbarId;
        int frameId;
        // Landscape and portrait use separate toolbar and frame views, so the ids are chosen by
        // orientation.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainToolbarId = R.id.toolbarMainLand;
            contextualToolbarId = R.id.toolbarContextualLand;
            frameId = R.id.sketchFrameLand;
        } else {
            mainToolbarId = R.id.toolbarMain;
            contextualToolbarId = R.id.toolbarContextual;
            frameId = R.id.sketchFrame;
        }

        sketchView = new SketchView(this);
        FrameLayout frame = (FrameLayout) findViewById(frameId);
        frame.addView(sketchView);
        toolbar = new ToolbarController(this, frame, (ViewGroup) findViewById(R.id.toolbarMainButtonsGroup),
                (ViewGroup) findViewById(R.id.toolbarContextualButtonsGroup),
                (FrameLayout) findViewById(mainToolbarId), (FrameLayout) findViewById(contextualToolbarId),
                orientation, screenLayout);

        Slook slook = new Slook();
        // Devices without the Slook pen SDK throw on initialize or lack its classes. Those errors
        // are caught and leave air buttons and the pointer icon off.
        try {
            slook.initialize(this);
            airButtons = slook.isFeatureEnabled(1) ? new AirButtonController(this, sketchView, toolbar) : null;
            spenEnabled = slook.isFeatureEnabled(4);
            pointerIcon = spenEnabled ? new PointerIcon(this, sketchView, style.getPointerIconSet()) : null;
        } catch (SsdkUnsupportedException | NoSuchMethodError | NoClassDefFoundError e) {
            // Pen features are not available on this device
            airButtons = null;
            pointerIcon = null;
        }

        eraserSpot = new CursorDot(style.getCursorColor(), style.getCursorHighlightColor());
        sketchView.setSketch(sketch);

        // A stored state means an earlier instance was already editing this sketch, so its
        // history, selection and tools are kept. Otherwise a new state is built with default
        // stroke, text, fill, eraser size and an eight-slot import table.
        state = (EditorState) getStorage().getTag();
        if (state == null) {
            state = new EditorState();
            state.undoStack = new ActionStack();
            state.redoStack = new ActionStack();
            state.strokeStyle = new StrokeStyle();
            state.strokeStyle.setStrokeWidth(2.0f);
            state.strokeStyle.setOutlineSymbol(DashPattern.solid);
            state.strokeStyle.setStartSymbol(ArrowHead.noArrow);
            state.strokeStyle.setEndSymbol(ArrowHead.noArrow);
            state.strokeStyle.setScaled(spenEnabled);
            state.textStyle = new TextStyle();
            state.textStyle.setFont(FontFamily.roboto);
            state.textStyle.setSize(14.0f);
            state.textStyle.setBold(false);
            state.textStyle.setItalic(false);
            state.textStyle.setUnderline(false);
            state.textStyle.setStrikethrough(false);
            state.textStyle.setAlign(Paint.Align.LEFT);
            state.fillColor = new IntPair();
            state.fillColor.setFirst(sketch.getStyle().getPrimaryColor());
            state.fillColor.setSecond(255);
            state.eraserSize = 12.0f;
            state.selectedItems = new SelectionSubset();
            state.nextImageSlot = 0;
            state.importPoints = new Point2D[8];
            // selectedItems and both stacks must exist before this call, because switchTool runs
            // refreshTool at once: the previous tool is still null and pointerDown is false.
            switchTool(Tool.EDIT_OBJECT);
            getStorage().setTag(state);
        }

        // The stacks can outlive this activity in the stored state, so the listener is attached
        // here and detached in onDestroy.
        state.undoStack.setStateListener(this);
        state.redoStack.setStateListener(this);
        toolbar.setButtonEnabled(R.id.undoButton, !state.undoStack.isEmpty());
        toolbar.setButtonEnabled(R.id.redoButton, !state.redoStack.isEmpty());
        toolbar.setPendingTool(state.pendingTool);
        toolbar.setPreviousTool(state.previousTool);
        toolbar.setActiveTool(state.activeTool);
        updateCanvasState();
        updateSelectedVertex();
        updateToolbarState();
        updateSharpButton();
        eraserSpot.setBaseRadius(state.eraserSize);
        setSnapToAngle(preferences.getBoolean("isSnapToAngle", false));
        setSnapToGrid(preferences.getBoolean("isSnapToGrid", false));
        // The drag points are reused and mutated by every drag. They belong to this activity
        // instance, not to the stored state.
        dragOrigin = new Point2D();
        dragCurrent = new Point2D();
        dragDelta = new Vect2D();
        // The first child of the root becomes rootLayer, where finished shapes are attached before
        // they are validated.
        rootLayer = (Group2) sketch.getRoot().getChildren().first();
    }

    @Override
    protected void onDestroy() {
        // Saves and releases the sketch unless saveAndExit already did so. Then it detaches the
        // stacks from this activity, so a kept EditorState no longer calls back into it.
        super.onDestroy();
        if (sketch != null) {
            releaseSketch();
        }
        if (state != null) {
            state.undoStack.setStateListener(null);
            state.redoStack.setStateListener(null);
        }
    }

    @Override
    protected void onPause() {
        // Ends any gesture and writes pending edits before pausing rendering, storing the visible
        // area and saving, so the work is on storage when the activity is paused.
        super.onPause();
        if (sketch != null) {
            if (pointerDown)
                endGesture();
            flushPendingSelection();
            if (sketchView != null)
                sketchView.pauseRendering();
            syncClipToSketch();
            getStorage().saveCurrentSketch();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        // Resumes rendering and reopens a dialog that was cut off earlier. An interrupted export
        // dialog takes precedence over a pending color picker. An existing picker fragment is
        // shown again; otherwise a new one opens in advanced mode at the remembered color.
        super.onResume();
        if (sketchView != null)
            sketchView.resumeRendering();

        if (state.exportPending) {
            state.exportPending = false;
            ExportForShareDialog dialog = new ExportForShareDialog();
            dialog.setFileType(state.exportFileType);
            dialog.setTransparent(state.exportTransparent);
            dialog.show(getSupportFragmentManager(), "exportForShareDialog");
        } else if (state.colorPickerPending) {
            state.colorPickerPending = false;
            ColorPickerDialogFragment picker = (ColorPickerDialogFragment) getSupportFragmentManager().findFragmentByTag("colorPickerFragment");
            if (picker != null && picker.getDialog() != null) {
                picker.getDialog().show();
            } else {
                picker = new ColorPickerDialogFragment();
                picker.setThemeColors(sketch.getStyle().getColors());
                picker.setRecentColors(sketch.getViewState().recentColors);
                picker.setSelection(state.lastFillColor);
                picker.setAdvancedMode(true);
                picker.show(getSupportFragmentManager(), "colorPickerFragment");
            }
        }
    }
}
