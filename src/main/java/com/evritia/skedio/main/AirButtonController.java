/*
 * Builds a set of SlookAirButton pop-up menus, one per editing tool, and shows the one that
 * matches the current tool at a motion event's position. Each menu item carries the resource id of
 * a toolbar button, and choosing an item passes that id to ToolbarController.clickButton(), so the
 * pop-up acts like pressing that toolbar button. Items are created lazily and cached in fields, so
 * one item object, such as the edit object entry, is shared by several menus. All nine buttons are
 * built in the constructor, and showToolButton() only picks among them.
 */
package com.evritia.skedio.main;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.look.airbutton.SlookAirButton;
import com.samsung.android.sdk.look.airbutton.SlookAirButtonAdapter;
import com.samsung.android.sdk.look.airbutton.SlookAirButtonAdapter.AirButtonItem;
import com.evritia.skedio.R;

import java.util.ArrayList;

/**
 * Class to manage AIR buttons in the editor
 */
public class AirButtonController {

    /**
     * Receives selections from every button built here, since createButton() attaches this one
     * instance to each.
     */
    private class AirButtonItemSelectListener implements SlookAirButton.ItemSelectListener {
        public void onItemSelected(View air_button_area, int position, Object item) {
            // Items built by createItem() always carry a non-null Integer; a null item is ignored
            // rather than unboxed.
            if (item != null) {
                // The item is the toolbar view id given to createItem(), for example
                // R.id.pencilToolButton for the pencil entry, so clickButton() receives the same
                // id as a tap on that toolbar button.
                toolListener.clickButton(((Integer)item).intValue());
            }
        }
    }

    /**
     * Constructor
     * @param context Current context
     * @param parent Parent view
     * @param listener Tool listener
     */
    public AirButtonController(Context context, View parent, ToolbarController listener) {
        // context and itemSelectListener must be set before the first item or button is built
        // below, because createItem() reads context and createButton() attaches
        // itemSelectListener.
        this.context = context;
        this.toolListener = listener;
        itemSelectListener = new AirButtonItemSelectListener();

        // Edit object button
        ArrayList<AirButtonItem> items = new ArrayList<AirButtonItem>();
        items.add(getEditVertexItem());
        items.add(getPencilItem());
        items.add(getLassoItem());
        editObjectButton = createButton(parent, items);

        // Edit vertex button
        items = new ArrayList<AirButtonItem>();
        items.add(getEditObjectItem());
        items.add(getInsertVertexItem());
        items.add(getRemoveVertexItem());
        editVertexButton = createButton(parent, items);

        // Insert vertex button
        items = new ArrayList<AirButtonItem>();
        items.add(getEditObjectItem());
        items.add(getEditVertexItem());
        items.add(getRemoveVertexItem());
        insertVertexButton = createButton(parent, items);

        // Remove vertex button
        items = new ArrayList<AirButtonItem>();
        items.add(getEditObjectItem());
        items.add(getEditVertexItem());
        items.add(getInsertVertexItem());
        removeVertexButton = createButton(parent, items);

        // Pencil button
        items = new ArrayList<AirButtonItem>();
        items.add(getEditVertexItem());
        items.add(getColorPickerItem());
        items.add(getStrokePropertiesItem());
        pencilButton = createButton(parent, items);

        // Shape button
        items = new ArrayList<AirButtonItem>();
        items.add(getEditObjectItem());
        items.add(getColorPickerItem());
        items.add(getStrokePropertiesItem());
        shapeButton = createButton(parent, items);

        // Text button
        items = new ArrayList<AirButtonItem>();
        items.add(getEditObjectItem());
        items.add(getColorPickerItem());
        items.add(getTextPropertiesItem());
        textButton = createButton(parent, items);

        // Selection button
        items = new ArrayList<AirButtonItem>();
        items.add(getEditObjectItem());
        items.add(getEditVertexItem());
        items.add(getPencilItem());
        selectionButton = createButton(parent, items);

        // Eraser button
        items = new ArrayList<AirButtonItem>();
        items.add(getEditObjectItem());
        items.add(getPencilItem());
        items.add(getEraserPropertiesItem());
        eraserButton = createButton(parent, items);
    }

    /**
     * Creates a new air button with the given items
     */
    private SlookAirButton createButton(View parent, ArrayList<AirButtonItem> items) {
        SlookAirButton button = new SlookAirButton(parent, new SlookAirButtonAdapter(items), 1);
        button.setGravity(Gravity.RIGHT);
        // With automatic control off, the shown code displays these buttons only through the
        // show(event) calls in showToolButton().
        button.setAutoControlEnabled(false);
        button.setItemSelectListener(itemSelectListener);
        return button;
    }

    /**
     * Creates an AirButtonItem
     */
    private AirButtonItem createItem(int imageId, int labelId, int viewId) {
        // The image and label are loaded from resources at creation, and the view id is boxed as
        // the item's data, which the select listener later unboxes.
        return new AirButtonItem(context.getResources().getDrawable(imageId),
                                 context.getResources().getString(labelId), Integer.valueOf(viewId));
    }

    /**
     * Gets the edit object button on the context menu
     */
    public AirButtonItem getEditObjectItem() {
        // Built on first request and then reused; every other get...Item() method below follows
        // the same lazy pattern with its own field.
        if (editObjectItem == null) {
            editObjectItem = createItem(R.drawable.ic_object_edit, R.string.edit_object,
                                        R.id.editObjectToolButton);
        }
        return editObjectItem;
    }

    /**
     * Displays the given tool's AIR button at the event's position
     */
    public void showToolButton(MotionEvent event, SketchEditorActivity.Tool tool) {
        // A tool with no case here shows nothing, and LINE, RECT and ELLIPSE fall through to the
        // shared shape menu. Switching on a null tool throws a NullPointerException.
        switch(tool) {
            case EDIT_OBJECT:
                editObjectButton.show(event);
                break;

            case EDIT_VERTEX:
                editVertexButton.show(event);
                break;

            case INS_VERTEX:
                insertVertexButton.show(event);
                break;

            case REM_VERTEX:
                removeVertexButton.show(event);
                break;

            case PENCIL:
                pencilButton.show(event);
                break;

            case LINE:
            case RECT:
            case ELLIPSE:
                shapeButton.show(event);
                break;

            case TEXT:
                textButton.show(event);
                break;

            case SELECTION:
                selectionButton.show(event);
                break;

            case ERASER:
                eraserButton.show(event);
                break;
        }
    }

    /**
     * Gets the edit vertex button on the context menu
     */
    public AirButtonItem getEditVertexItem() {
        if (editVertexItem == null) {
            editVertexItem = createItem(R.drawable.ic_vertex_edit, R.string.edit_vertex,
                                        R.id.editVertexToolButton);
        }
        return editVertexItem;
    }

    /**
     * Gets the edit insert vertex button on the context menu
     */
    public AirButtonItem getInsertVertexItem() {
        if (insertVertexItem == null) {
            insertVertexItem = createItem(R.drawable.ic_ins_vertex, R.string.insert_vertex,
                                          R.id.insertVertexToolButton);
        }
        return insertVertexItem;
    }

    /**
     * Gets the remove vertex button on the context menu
     */
    public AirButtonItem getRemoveVertexItem() {
        if (removeVertexItem == null) {
            removeVertexItem = createItem(R.drawable.ic_rem_vertex, R.string.remove_vertex,
                                          R.id.removeVertexToolButton);
        }
        return removeVertexItem;
    }

    /**
     * Gets the edit pencil button on the context menu
     */
    public AirButtonItem getPencilItem() {
        if (pencilItem == null) {
            pencilItem = createItem(R.drawable.ic_pencil, R.string.pencil, R.id.pencilToolButton);
        }
        return pencilItem;
    }

    /**
     * Gets the edit lasso button on the context menu
     */
    public AirButtonItem getLassoItem() {
        if (lassoItem == null) {
            // The lasso entry carries the selection tool's toolbar id, so picking it acts like
            // choosing the selection tool.
            lassoItem = createItem(R.drawable.ic_lasso, R.string.lasso, R.id.selectionToolButton);
        }
        return lassoItem;
    }

    /**
     * Gets the edit color picker button on the context menu
     */
    public AirButtonItem getColorPickerItem() {
        if (colorPickerItem == null) {
            colorPickerItem = createItem(R.drawable.ic_color, R.string.color_picker,
                                         R.id.colorPickerButton);
        }
        return colorPickerItem;
    }

    /**
     * Gets the stroke properties button on the context menu
     */
    public AirButtonItem getStrokePropertiesItem() {
        if (strokePropertiesItem == null) {
            strokePropertiesItem = createItem(R.drawable.ic_stroke_properties, R.string.stroke_properties,
                                              R.id.strokePropertiesButton);
        }
        return strokePropertiesItem;
    }

    /**
     * Gets the text properties button on the context menu
     */
    public AirButtonItem getTextPropertiesItem() {
        if (textPropertiesItem == null) {
            textPropertiesItem = createItem(R.drawable.ic_text_properties, R.string.text_properties,
                                            R.id.textPropertiesButton);
        }
        return textPropertiesItem;
    }

    /**
     * Gets the eraser properties button on the context menu
     */
    public AirButtonItem getEraserPropertiesItem() {
        if (eraserPropertiesItem == null) {
            eraserPropertiesItem = createItem(R.drawable.ic_eraser_properties,
                                              R.string.eraser_properties,
                                              R.id.eraserPropertiesButton);
        }
        return eraserPropertiesItem;
    }

    /**
     * Used only by createItem() to load drawables and strings.
     */
    private Context context;
    /**
     * Each item field caches one shared menu entry and is filled by its getter; each button field
     * holds one built menu and is filled by the constructor.
     */
    private SlookAirButtonAdapter.AirButtonItem editObjectItem;
    private SlookAirButton editObjectButton;
    private SlookAirButtonAdapter.AirButtonItem editVertexItem;
    private SlookAirButton editVertexButton;
    private SlookAirButtonAdapter.AirButtonItem insertVertexItem;
    private SlookAirButton insertVertexButton;
    private SlookAirButtonAdapter.AirButtonItem removeVertexItem;
    private SlookAirButton removeVertexButton;
    private SlookAirButtonAdapter.AirButtonItem pencilItem;
    private SlookAirButton pencilButton;
    private SlookAirButton shapeButton;
    private SlookAirButton textButton;
    private SlookAirButton selectionButton;
    private SlookAirButtonAdapter.AirButtonItem lassoItem;
    private SlookAirButtonAdapter.AirButtonItem colorPickerItem;
    private SlookAirButtonAdapter.AirButtonItem strokePropertiesItem;
    private SlookAirButtonAdapter.AirButtonItem textPropertiesItem;
    private SlookAirButtonAdapter.AirButtonItem eraserPropertiesItem;
    private SlookAirButton eraserButton;

    /**
     * Receives the toolbar view ids of the chosen items.
     */
    private ToolbarController toolListener;
    private AirButtonItemSelectListener itemSelectListener;
}
