/*
 * Robolectric tests that drive the sketch editor as a user would: they draw shapes with tool
 * presses and drags, pick them by tapping or lassoing, then change them with the box handles, the
 * arrange, vertex and style buttons and their dialogs. Each check of a change is usually followed
 * by undo and redo, and sometimes by a reload from storage. setUp opens a sketch and keeps its
 * active layer, so every later helper reads that layer. draw() relies on each new shape being
 * appended as the layer's last child. screen() turns sketch coordinates into the touch coordinates
 * that tap() and drag() take, so handles and vertices can be hit wherever they lie. items(),
 * list() and ids() let the tests compare layer order, both in memory and as stored.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.evritia.skedio.sketch.PolyCurve;
import com.evritia.skedio.sketch.TextElement;
import com.evritia.skedio.symbols.ArrowHead;
import com.evritia.skedio.symbols.DashPattern;
import com.evritia.skedio.symbols.SketchStyle;
import com.evritia.skedio.util.ColorImageButton;
import com.evritia.skedio.util.ToolbarButton;
import org.robolectric.shadows.ShadowDialog;
import android.graphics.PointF;
import android.graphics.RectF;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;
import com.evritia.skedio.util.Vertex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The editor's selection jobs as a user does them: a sketch is opened as the sketch list opens it,
 * shapes are drawn with touches, picked with the selection tools and changed by the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionTest extends EditorDriver {

    /**
     * The opened sketch and its active layer; shapes drawn in the tests land in this layer, which
     * items() and draw() read.
     */
    private SketchDocument sketch;
    private Layer layer;

    @Before
    public void setUp() throws Exception {
        open("Selection");
        // Read only after open(), so both fields refer to the sketch just opened rather than to
        // any earlier one.
        sketch = editor.getSketch();
        layer = sketch.getViewState().activeLayer;
    }

    /** The screen point of a sketch point. */
    private PointF screen(PointF p) {
        // clip is the visible sketch rectangle and one factor, view width over clip width, scales
        // both axes; e.g. a clip from (0, 0) 160 wide on a 320 px view gives scale 2, so sketch
        // point (10, 20) maps to (20, 40).
        RectF clip = view.getClip();
        float scale = view.getWidth() / clip.width();
        return new PointF((p.x - clip.left) * scale, (p.y - clip.top) * scale);
    }

    private PointF screen(Vertex v) {
        // Copies the vertex position into a PointF so the same mapping applies.
        return screen(new PointF(v.getPosition().x, v.getPosition().y));
    }

    private ArrayList<SketchItem> items() {
        // Copies the layer's children into an ArrayList, so assertEquals compares order element by
        // element against list(...) and a later change to the layer cannot alter a list already
        // taken.
        return new ArrayList<SketchItem>(layer.getChildren());
    }

    /** The items' orders and ids. */
    private static String ids(Object items) {
        // Removes every " - word" piece from the text form, so items in memory and items reloaded
        // from storage compare as text rather than by identity; e.g. "x - abc, y" becomes "x, y".
        return items.toString().replaceAll(" - \\w+", "");
    }

    /** The layer as stored, after a reload. */
    private String stored() throws Exception {
        // Reloads the sketch by id from storage, takes the root's first child as the layer group
        // and returns the ids text of its children, for comparison with ids(items()).
        return ids(((Group2) storage.loadSketch(sketch.getInfo().getId()).getRoot().getChildren().first())
                .getChildren());
    }

    private static ArrayList<SketchItem> list(SketchItem... items) {
        // Wraps the given items in a mutable ArrayList of the same element order, to match what
        // items() returns.
        return new ArrayList<SketchItem>(Arrays.asList(items));
    }

    private Shape draw(int tool, float x0, float y0, float x1, float y1) {
        press(tool);
        drag(x0, y0, x1, y1);
        // The newly drawn shape is taken to be the layer's last child; anything drawn after it
        // would take that place.
        return (Shape) layer.getChildren().last();
    }

    @Test
    public void tapSelectsAndDeselectsAndLassoSelectsShapesWhollyInside() {
        // Screen boxes: the rectangle spans x 40..140 and y 40..140, the ellipse spans x 160..240
        // and y 40..100, and the horizontal line at y 90 runs from x 0 to 100.
        Shape rect = draw(R.id.rectangleToolButton, 40, 40, 140, 140);
        Shape ellipse = draw(R.id.ellipseToolButton, 160, 40, 240, 100);
        Shape line = draw(R.id.lineToolButton, 0, 90, 100, 90);

        press(R.id.editObjectToolButton);
        // (90, 40) lies on the rectangle's top edge, so the tap hits its outline.
        tap(90, 40);
        assertTrue(rect.isSelected());
        assertFalse(rect.isReversed());
        assertEquals(list(rect), new ArrayList<SketchItem>(editor.getSelection().getShapes()));
        // A second tap on an already selected shape toggles it off and leaves no selection at all.
        tap(90, 40);
        assertFalse(rect.isSelected());
        assertNull(editor.getSelection());
        // An outline is not hit inside; where two shapes meet the upper one is hit
        tap(100, 115);
        assertNull(editor.getSelection());
        // (40, 90) lies both on the rectangle's left edge and on the line; the line was drawn
        // last, so it wins.
        tap(40, 90);
        assertSame(line, editor.getSingleSelectedShape());
        // Deselects the line so the lasso starts from an empty selection.
        tap(40, 90);

        // The lasso holds the rectangle and the ellipse wholly, the line only in part
        press(R.id.selectionToolButton);
        // The lasso polygon has its left side at x 20. It encloses the rectangle (x 40..140) and
        // the ellipse (x 160..240, y 40..100), but the line starts at x 0, outside it.
        drag(20, 20, 260, 20, 260, 160, 150, 240, 20, 160, 20, 20);
        assertTrue(rect.isSelected());
        assertTrue(ellipse.isSelected());
        assertFalse(line.isSelected());
        assertEquals(2, editor.getSelection().getShapes().size());
    }

    @Test
    public void theBoxMovesScalesAndRotatesTheSelectionUndoably() throws Exception {
        // The rectangle spans 160 x 120 screen pixels; (60, 120) on its left edge selects it.
        Shape rect = draw(R.id.rectangleToolButton, 60, 60, 220, 180);
        RectF drawn = new RectF(rect.getBounds());
        press(R.id.editObjectToolButton);
        tap(60, 120);

        // Dragged by a point inside the box, away from its handles
        drag(100, 80, 140, 100);
        RectF moved = new RectF(drawn);
        // A screen drag of (40, 20) px is turned into sketch units using drawn.width() / 160,
        // since the drawn width spans 160 px. Using one factor for both axes matches screen()'s
        // uniform scale. E.g. a width of 80 units gives an offset of (20, 10).
        moved.offset(40 * drawn.width() / 160, 20 * drawn.width() / 160);
        assertEquals(moved, rect.getBounds());
        press(R.id.undoButton);
        assertEquals(drawn, rect.getBounds());
        press(R.id.redoButton);
        assertEquals(moved, rect.getBounds());

        // The bottom right corner handle scales about the top left
        PointF corner = screen(editor.getSelection().getVertices().get(2));
        drag(corner.x, corner.y, corner.x + 40, corner.y + 30);
        assertEquals(moved.left, rect.getBounds().left, 0.01f);
        // The box is 160 x 120 px on screen. Dragging the corner by (40, 30) makes it 200 x 150,
        // that is 200/160 = 150/120 = 1.25, in both directions.
        assertEquals(moved.width() * 1.25f, rect.getBounds().width(), 0.5f);
        assertEquals(moved.height() * 1.25f, rect.getBounds().height(), 0.5f);
        press(R.id.undoButton);
        assertEquals(moved, rect.getBounds());

        // The rotation handle turned to the right of the centre turns the shape a quarter
        PointF top = screen(editor.getSelection().getVertices().get(8));
        PointF centre = screen(editor.getSelection().getVertices().get(9));
        // The path goes right along the handle's height, then down to the centre's height 100 px
        // to its right, sweeping the handle a quarter turn.
        drag(top.x, top.y, centre.x + 60, top.y, centre.x + 100, centre.y);
        assertEquals(90, editor.getSelection().getRotation(), 1);
        // After a quarter turn the shape's bounds width equals its former height.
        assertEquals(moved.height(), rect.getBounds().width(), 1);
        // One undo removes only the rotation; the earlier move stays.
        press(R.id.undoButton);
        assertEquals(0, editor.getSelection().getRotation(), 0.01f);
        assertEquals(moved.width(), rect.getBounds().width(), 0.01f);

        // The moved shape is stored once the selection is let go
        tap(300, 340);
        RectF stored = ((Shape) ((Group2) storage.loadSketch(sketch.getInfo().getId()).getRoot().getChildren().first())
                .getChildren().first()).getBounds();
        assertEquals(moved.left, stored.left, 0.01f);
        assertEquals(moved.bottom, stored.bottom, 0.01f);
    }

    @Test
    public void aShapeAddedToATurnedBoxIsBoxedWithTheOthers() {
        // a and b lie inside the lasso below (x 10..170, y 10..100), while c at x 180..240, y
        // 300..340 lies outside it.
        Shape a = draw(R.id.rectangleToolButton, 20, 40, 80, 80);
        Shape b = draw(R.id.rectangleToolButton, 100, 40, 160, 80);
        Shape c = draw(R.id.rectangleToolButton, 180, 300, 240, 340);
        press(R.id.selectionToolButton);
        drag(10, 10, 170, 10, 170, 100, 10, 100, 10, 10);
        press(R.id.editObjectToolButton);
        PointF top = screen(editor.getSelection().getVertices().get(8));
        PointF centre = screen(editor.getSelection().getVertices().get(9));
        drag(top.x, top.y, centre.x + 60, top.y, centre.x + 100, centre.y);
        assertEquals(90, editor.getSelection().getRotation(), 1);

        // (180, 320) is on c's left edge. With a selection present, the tap adds c to it.
        tap(180, 320);
        assertEquals(3, editor.getSelection().getShapes().size());
        // Adding a shape resets the box rotation to 0, so the new box is axis aligned and holds
        // all three bounds.
        assertEquals(0, editor.getSelection().getRotation(), 0);
        for (Shape shape : Arrays.asList(a, b, c))
            assertTrue(editor.getSelection().getBounds().contains(shape.getBounds()));
    }

    @Test
    public void arrangeButtonsRelinkTheSelectionUndoably() throws Exception {
        // Layer order starts as a, b, c from left to right. The tap at (20, 60) is on a's left
        // edge and selects a.
        Shape a = draw(R.id.rectangleToolButton, 20, 40, 80, 80);
        Shape b = draw(R.id.rectangleToolButton, 100, 40, 160, 80);
        Shape c = draw(R.id.rectangleToolButton, 180, 40, 240, 80);
        press(R.id.editObjectToolButton);
        tap(20, 60);
        press(R.id.arrangeButton);

        // Bring forward swaps the selection with the next item up: a, b, c becomes b, a, c, then
        // b, c, a.
        press(R.id.bringForwardButton);
        assertEquals(list(b, a, c), items());
        press(R.id.bringForwardButton);
        assertEquals(list(b, c, a), items());
        // At the top it stays
        press(R.id.bringForwardButton);
        assertEquals(list(b, c, a), items());
        press(R.id.undoButton);
        press(R.id.undoButton);
        assertEquals(list(b, a, c), items());
        press(R.id.redoButton);
        assertEquals(list(b, c, a), items());

        // From b, c, a: send to back gives a, b, c; send backward at the bottom changes nothing;
        // bring to front gives b, c, a again; send backward then swaps a with c.
        press(R.id.sendToBackButton);
        assertEquals(list(a, b, c), items());
        press(R.id.sendBackwardButton);
        assertEquals(list(a, b, c), items());
        press(R.id.bringToFrontButton);
        assertEquals(list(b, c, a), items());
        press(R.id.sendBackwardButton);
        assertEquals(list(b, a, c), items());
        press(R.id.undoButton);
        assertEquals(list(b, c, a), items());
        // The reordered layer matches the order kept in storage.
        assertEquals(ids(items()), stored());
    }

    @Test
    public void deleteDuplicateAndFlipAreUndoableAndRedoable() throws Exception {
        Shape a = draw(R.id.rectangleToolButton, 20, 40, 80, 80);
        Shape line = draw(R.id.lineToolButton, 120, 40, 200, 100);
        press(R.id.editObjectToolButton);
        tap(20, 60);

        // The copy is appended as the last item and takes the selection from the original. It has
        // the same width and is shifted to the right.
        press(R.id.duplicateToolButton);
        assertEquals(3, items().size());
        Shape copy = (Shape) items().get(2);
        assertTrue(copy.isSelected());
        assertFalse(a.isSelected());
        assertEquals(a.getBounds().width(), copy.getBounds().width(), 0.01f);
        assertTrue(copy.getBounds().left > a.getBounds().left);
        // Undo removes the copy and gives the selection back to the original.
        press(R.id.undoButton);
        assertEquals(list(a, line), items());
        assertTrue(a.isSelected());
        press(R.id.redoButton);
        assertEquals(3, items().size());

        // After the redo the copy is selected, so remove deletes the copy, and the deletion
        // reaches storage.
        press(R.id.removeButton);
        assertEquals(list(a, line), items());
        assertNull(editor.getSelection());
        assertEquals(ids(items()), stored());
        press(R.id.undoButton);
        assertEquals(3, items().size());
        // The deleted shapes are not selected again by the redo
        press(R.id.redoButton);
        assertEquals(list(a, line), items());
        assertNull(editor.getSelection());
        assertEquals(ids(items()), stored());

        // The line runs from top left to bottom right; a flip swaps its ends on one axis
        tap(160, 70);
        assertSame(line, editor.getSingleSelectedShape());
        PointF start = new PointF(line.getVertices().get(0).getPosition().x, line.getVertices().get(0).getPosition().y);
        PointF end = new PointF(line.getVertices().get(1).getPosition().x, line.getVertices().get(1).getPosition().y);
        // A horizontal flip moves the first vertex to the other end's x and keeps its y. A
        // vertical flip keeps x and takes the other end's y.
        press(R.id.flipHorizontalToolButton);
        assertEquals(end.x, line.getVertices().get(0).getPosition().x, 0.01f);
        assertEquals(start.y, line.getVertices().get(0).getPosition().y, 0.01f);
        press(R.id.undoButton);
        assertEquals(start.x, line.getVertices().get(0).getPosition().x, 0.01f);
        assertEquals(start.y, line.getVertices().get(0).getPosition().y, 0.01f);
        press(R.id.flipVerticalToolButton);
        assertEquals(start.x, line.getVertices().get(0).getPosition().x, 0.01f);
        assertEquals(end.y, line.getVertices().get(0).getPosition().y, 0.01f);
        press(R.id.undoButton);
        press(R.id.redoButton);
        assertEquals(end.y, line.getVertices().get(0).getPosition().y, 0.01f);
        assertEquals(start.x, line.getVertices().get(0).getPosition().x, 0.01f);
    }

    @Test
    public void groupSelectsAsOneAndUngroupUndoes() throws Exception {
        // c, drawn first and then put to the front, leaves the lowest order free
        Shape c = draw(R.id.rectangleToolButton, 180, 40, 240, 80);
        Shape a = draw(R.id.rectangleToolButton, 20, 40, 80, 80);
        Shape b = draw(R.id.rectangleToolButton, 100, 40, 160, 80);
        press(R.id.editObjectToolButton);
        tap(180, 60);
        press(R.id.arrangeButton);
        press(R.id.bringToFrontButton);
        tap(300, 300);
        press(R.id.selectionToolButton);
        drag(10, 10, 170, 10, 170, 100, 10, 100, 10, 10);
        // The group takes the place of a and b at index 0, before c, and keeps their order inside
        // it.
        press(R.id.groupButton);
        assertEquals(2, items().size());
        Group2 group = (Group2) items().get(0);
        assertEquals(list(a, b), new ArrayList<SketchItem>(group.getChildren()));

        // The group stays selected; a tap on a shape in it deselects the group, a second
        // selects the whole group again
        assertTrue(a.isSelected() && b.isSelected() && group.isSelected());
        press(R.id.editObjectToolButton);
        // (110, 40) lies on b's top edge, and the first tap there clears the whole selection.
        tap(110, 40);
        assertFalse(a.isSelected() || b.isSelected() || group.isSelected());
        assertNull(editor.getSelection());
        tap(110, 40);
        assertTrue(a.isSelected() && b.isSelected() && group.isSelected());
        assertEquals(list(a, b), new ArrayList<SketchItem>(editor.getSelection().getShapes()));

        // Ungroup puts a and b back in the group's place, before c.
        press(R.id.ungroupButton);
        assertEquals(list(a, b, c), items());
        press(R.id.undoButton);
        assertEquals(list(group, c), items());
        assertEquals(ids(items()), stored());
        // The second undo reverses the grouping itself, so the layer is back to a, b, c with no
        // group.
        press(R.id.undoButton);
        assertEquals(list(a, b, c), items());
        press(R.id.redoButton);
        assertEquals(list(group, c), items());
        assertEquals(ids(items()), stored());
        // The redone group holds the same children, in the same order, as the first group did.
        assertEquals(list(a, b).toString(), group.getChildren().toString());
    }

    @Test
    public void vertexToolsMoveInsertRemoveAndSharpenVerticesUndoably() {
        // The rectangle spans x 60..220 and y 60..180 on screen; (60, 120) on its left edge
        // selects it for vertex editing.
        Shape rect = draw(R.id.rectangleToolButton, 60, 60, 220, 180);
        press(R.id.editVertexToolButton);
        tap(60, 120);
        assertSame(rect, editor.getSingleSelectedShape());

        Vertex corner = rect.getVertices().get(2);
        PointF from = new PointF(corner.getPosition().x, corner.getPosition().y);
        PointF at = screen(corner);
        drag(at.x, at.y, at.x + 40, at.y + 20);
        assertEquals(from.x + 40 * rect.getBounds().height() / 140, corner.getPosition().x, 0.01f);
        press(R.id.undoButton);
        assertEquals(from.x, corner.getPosition().x, 0.01f);

        // A tap on an edge inserts a vertex there
        press(R.id.insertVertexToolButton);
        // (140, 60) is the midpoint of the top edge. The new vertex is inserted at index 1,
        // between the first two corners, and sits at screen x 140.
        tap(140, 60);
        assertEquals(5, rect.getVertices().size());
        assertEquals(140, screen(rect.getVertices().get(1)).x, 1);
        press(R.id.undoButton);
        assertEquals(4, rect.getVertices().size());
        press(R.id.redoButton);
        assertEquals(5, rect.getVertices().size());

        // Vertices go one a tap, down to the two a polyline keeps
        press(R.id.removeVertexToolButton);
        // Each tap on vertex 0 removes it, so the count goes 5, 4, 3, 2.
        for (int left = 4; left >= 2; left--) {
            at = screen(rect.getVertices().get(0));
            tap(at.x, at.y);
            assertEquals(left, rect.getVertices().size());
        }
        // At two vertices a further tap removes nothing. The undo after it restores the third
        // vertex, so that tap left no undo step of its own.
        at = screen(rect.getVertices().get(0));
        tap(at.x, at.y);
        assertEquals(2, rect.getVertices().size());
        press(R.id.undoButton);
        assertEquals(3, rect.getVertices().size());

        // The sharp button shows and toggles the selected vertex of a curve
        press(R.id.pencilToolButton);
        // A four-point zigzag drawn with the pencil becomes a PolyCurve.
        drag(40, 260, 80, 320, 120, 260, 160, 320);
        Shape curve = (Shape) layer.getChildren().last();
        assertTrue(curve instanceof PolyCurve);
        press(R.id.editVertexToolButton);
        // With no vertex selected the sharp button is disabled.
        assertFalse(editor.findViewById(R.id.drawSharpButton).isEnabled());
        at = screen(curve.getVertices().get(0));
        // The first tap, on the start vertex, selects the curve. The second tap, on the middle
        // vertex, selects that vertex.
        tap(at.x, at.y);
        Vertex v = curve.getVertices().get(curve.getVertices().size() / 2);
        at = screen(v);
        tap(at.x, at.y);
        assertSame(v, editor.getSelectedVertex());
        ToolbarButton sharp = (ToolbarButton) editor.findViewById(R.id.drawSharpButton);
        boolean wasSharp = v.isSharp();
        // The button's checked state mirrors the selected vertex, and pressing it flips both the
        // vertex and the button.
        assertEquals(wasSharp, sharp.isChecked());
        press(R.id.drawSharpButton);
        assertEquals(!wasSharp, v.isSharp());
        assertEquals(!wasSharp, sharp.isChecked());
        press(R.id.undoButton);
        assertEquals(wasSharp, v.isSharp());
    }

    private AlertDialog dialog(String tag) {
        // Finds the dialog fragment by its tag and returns its dialog; the cast fails if no
        // fragment has that tag.
        return (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void colourPickerFillsTheSelectionOrTheNextShapeAndKeepsRecentColours() {
        Shape rect = draw(R.id.rectangleToolButton, 60, 60, 220, 180);
        int primary = sketch.getStyle().getPrimaryColor();
        // A newly drawn shape is filled with the sketch style's primary colour.
        assertEquals(Integer.valueOf(primary), rect.getFill().getFirst());
        press(R.id.editObjectToolButton);
        tap(60, 120);

        press(R.id.colorPickerButton);
        AlertDialog picker = dialog("colorPickerFragment");
        // generalColor01 picks palette[1].
        picker.findViewById(R.id.generalColor01).performClick();
        ok(picker);
        assertEquals(Integer.valueOf(SketchStyle.palette[1]), rect.getFill().getFirst());
        press(R.id.undoButton);
        assertEquals(Integer.valueOf(primary), rect.getFill().getFirst());
        press(R.id.redoButton);
        assertEquals(Integer.valueOf(SketchStyle.palette[1]), rect.getFill().getFirst());
        // The picker opens on the selection's colour, which is now also the most recent one
        press(R.id.colorPickerButton);
        picker = dialog("colorPickerFragment");
        assertTrue(picker.findViewById(R.id.generalColor01).isSelected());
        // Recent colour slot 0 holds the most recently applied colour.
        assertEquals(SketchStyle.palette[1], ((ColorImageButton) picker.findViewById(R.id.recentColor0)).getColor());
        // The negative button closes the picker without applying anything.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Without a selection the colour is the fill of the next shape
        tap(300, 340);
        assertNull(editor.getSelection());
        press(R.id.colorPickerButton);
        picker = dialog("colorPickerFragment");
        picker.findViewById(R.id.generalColor02).performClick();
        ok(picker);
        // With nothing selected the picked colour does not change existing shapes; it is used only
        // for the next shape drawn.
        assertEquals(Integer.valueOf(SketchStyle.palette[1]), rect.getFill().getFirst());
        Shape next = draw(R.id.ellipseToolButton, 60, 220, 220, 300);
        assertEquals(Integer.valueOf(SketchStyle.palette[2]), next.getFill().getFirst());
        // Recent colours run newest first: palette[2], then palette[1].
        assertEquals(SketchStyle.palette[2], sketch.getViewState().recentColors[0]);
        assertEquals(SketchStyle.palette[1], sketch.getViewState().recentColors[1]);
    }

    @Test
    public void lineDesignerSetsTheStrokeOfTheSelectionOrTheNextShape() {
        Shape rect = draw(R.id.rectangleToolButton, 60, 60, 220, 180);
        press(R.id.editObjectToolButton);
        tap(60, 120);
        press(R.id.strokePropertiesButton);
        AlertDialog designer = dialog("strokePropertiesDialog");
        SeekBar width = (SeekBar) designer.findViewById(R.id.widthSeekBar);
        // The selected rectangle's stroke shows as progress 2. Moving the bar to progress 8 is
        // expected to give a stroke width of 5.
        assertEquals(2, width.getProgress());
        width.setProgress(8);
        ok(designer);
        assertEquals(Float.valueOf(5f), rect.getStyle().getStrokeWidth());

        // Without a selection the stroke is that of the next shape
        tap(300, 340);
        press(R.id.strokePropertiesButton);
        ((Spinner) dialog("strokePropertiesDialog").findViewById(R.id.lineTypeSpinner)).setSelection(7);
        idle();
        ok(dialog("strokePropertiesDialog"));
        Shape line = draw(R.id.lineToolButton, 60, 260, 220, 260);
        assertSame(DashPattern.dashDot, line.getStyle().getOutlineSymbol());
        assertEquals(Float.valueOf(2f), line.getStyle().getStrokeWidth());

        // A mixed selection shows only what its shapes share, and keeps the rest
        press(R.id.selectionToolButton);
        // The lasso encloses both the rectangle and the line.
        drag(20, 20, 260, 20, 260, 300, 20, 300, 20, 20);
        assertEquals(2, editor.getSelection().getShapes().size());
        press(R.id.strokePropertiesButton);
        designer = dialog("strokePropertiesDialog");
        // Their widths differ (5 and 2), so the width is shown as "-".
        assertEquals("-", ((TextView) designer.findViewById(R.id.widthValueTextView)).getText().toString());
        ((Spinner) designer.findViewById(R.id.rareArrowSpinner)).setSelection(4);
        idle();
        ok(designer);
        assertEquals(Float.valueOf(5f), rect.getStyle().getStrokeWidth());
        assertSame(DashPattern.dashDot, line.getStyle().getOutlineSymbol());
        assertSame(ArrowHead.triangleFilled, line.getStyle().getEndSymbol());
        assertSame(ArrowHead.triangleFilled, rect.getStyle().getEndSymbol());
        // Undo reverts only the arrow change; the rectangle keeps width 5.
        press(R.id.undoButton);
        assertSame(ArrowHead.noArrow, line.getStyle().getEndSymbol());
        assertEquals(Float.valueOf(5f), rect.getStyle().getStrokeWidth());
    }

    private TextElement write(float x, float y, String text) {
        press(R.id.textToolButton);
        tap(x, y);
        // The text tool's tap opens an input dialog, taken here as the latest dialog shown.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputTextView)).setText(text);
        ok(input);
        // The new text element is taken to be the layer's last child.
        return (TextElement) layer.getChildren().last();
    }

    @Test
    public void textPropertiesStyleTheSelectedTextsOrTheNextText() {
        TextElement text = write(60, 100, "Hello");
        assertEquals("Hello", text.getText());
        press(R.id.editObjectToolButton);
        // Tapping the centre of the text's bounds, mapped to screen, selects the text.
        PointF middle = screen(new PointF(text.getBounds().centerX(), text.getBounds().centerY()));
        tap(middle.x, middle.y);
        assertSame(text, editor.getSingleSelectedShape());

        press(R.id.textPropertiesButton);
        AlertDialog properties = dialog("textPropertiesDialog");
        assertFalse(properties.findViewById(R.id.boldButton).isSelected());
        properties.findViewById(R.id.boldButton).performClick();
        properties.findViewById(R.id.underlineButton).performClick();
        ok(properties);
        assertEquals(Boolean.TRUE, text.getTextStyle().isBold());
        assertEquals(Boolean.TRUE, text.getTextStyle().isUnderline());
        // A single undo reverts the bold change, so bold and underline were applied together as
        // one undoable step.
        press(R.id.undoButton);
        assertEquals(Boolean.FALSE, text.getTextStyle().isBold());
        press(R.id.redoButton);
        assertEquals(Boolean.TRUE, text.getTextStyle().isBold());

        // Deselects the text, so the italic choice goes to the next text written rather than to
        // "Hello".
        tap(300, 340);
        press(R.id.textPropertiesButton);
        dialog("textPropertiesDialog").findViewById(R.id.italicButton).performClick();
        ok(dialog("textPropertiesDialog"));
        TextElement next = write(60, 250, "World");
        assertEquals(Boolean.TRUE, next.getTextStyle().isItalic());
        // The bold set earlier on the selected text does not carry over to the new text.
        assertEquals(Boolean.FALSE, next.getTextStyle().isBold());
    }
}
