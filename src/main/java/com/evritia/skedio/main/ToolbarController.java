package com.evritia.skedio.main;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evritia.skedio.R;
import com.evritia.skedio.util.ToolbarButton;
import com.evritia.skedio.util.ViewTooltips;

/**
 * The editor's toolbars: the ToolbarButton views of the main and the contextual button groups.
 * A click runs the editor's command, a tool's button stays checked while its tool is active, a
 * long press shows the button's name and shortcut, and a key matching a button's shortcut hint
 * presses that button.
 */
public class ToolbarController implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The tools' buttons, in the order of SketchEditorActivity.Tool, so a tool's ordinal is its
     * index here.
     */
    private static final int[] TOOL_BUTTONS = {
            R.id.editObjectToolButton, R.id.editVertexToolButton, R.id.insertVertexToolButton,
            R.id.removeVertexToolButton, R.id.pencilToolButton, R.id.lineToolButton,
            R.id.rectangleToolButton, R.id.ellipseToolButton, R.id.textToolButton,
            R.id.imageToolButton, R.id.eraserToolButton, R.id.selectionToolButton};

    /** Shown only while the arrange button is checked. */
    private static final int[] ARRANGE_BUTTONS = {
            R.id.bringForwardButton, R.id.sendBackwardButton, R.id.bringToFrontButton,
            R.id.sendToBackButton};

    private SketchEditorActivity editor;
    private SparseArray<ToolbarButton> buttons = new SparseArray<ToolbarButton>();

    public ToolbarController(SketchEditorActivity editor, FrameLayout sketchFrame,
                             ViewGroup mainButtons, ViewGroup contextualButtons,
                             FrameLayout mainToolbar, FrameLayout contextualToolbar,
                             int orientation, int screenLayout) {
        this.editor = editor;
        // The button groups run along the toolbars: across the top and bottom in portrait, down
        // the sides in landscape.
        int direction = (orientation == Configuration.ORIENTATION_LANDSCAPE ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (ViewGroup group : new ViewGroup[] {mainButtons, contextualButtons}) {
            ((LinearLayout) group).setOrientation(direction);
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ToolbarButton) {
                    ToolbarButton button = (ToolbarButton) group.getChildAt(i);
                    buttons.put(button.getId(), button);
                    button.setOnClickListener(this);
                    button.setOnLongClickListener(this);
                }
            }
        }
        setButtonChecked(R.id.arrangeButton, false);
    }

    public void setButtonEnabled(int id, boolean enabled) {
        buttons.get(id).setEnabled(enabled);
    }

    public void setButtonChecked(int id, boolean checked) {
        buttons.get(id).setChecked(checked);
        if (id == R.id.arrangeButton) {
            for (int arrangeId : ARRANGE_BUTTONS) {
                buttons.get(arrangeId).setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setActiveTool(SketchEditorActivity.Tool tool) {
        checkTool(tool);
    }

    public void setPreviousTool(SketchEditorActivity.Tool tool) {
        checkTool(tool);
    }

    public void setPendingTool(SketchEditorActivity.Tool tool) {
        checkTool(tool);
    }

    // Checks the tool's button and unchecks the other tools' buttons; null changes nothing
    private void checkTool(SketchEditorActivity.Tool tool) {
        if (tool != null) {
            for (int i = 0; i < TOOL_BUTTONS.length; i++) {
                buttons.get(TOOL_BUTTONS[i]).setChecked(i == tool.ordinal());
            }
        }
    }

    /**
     * Presses the button as a click would; a disabled button does nothing.
     */
    public boolean clickButton(int id) {
        ToolbarButton button = buttons.get(id);
        return button != null && button.isEnabled() && button.performClick();
    }

    /**
     * Presses the button whose shortcut hint names the key with its modifiers, written as
     * "Ctrl+Shift+Alt+KEY" with KEY the key code's name without KEYCODE_ (Z, DEL, MINUS ...),
     * case ignored.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        String key = (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) ?
                String.valueOf((char) ('A' + keyCode - KeyEvent.KEYCODE_A)) :
                (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) ?
                String.valueOf(keyCode - KeyEvent.KEYCODE_0) : keyName(keyCode);
        String shortcut = (event.isCtrlPressed() ? "Ctrl+" : "") + (event.isShiftPressed() ? "Shift+" : "")
                + (event.isAltPressed() ? "Alt+" : "") + key;
        for (int i = 0; i < buttons.size(); i++) {
            CharSequence hint = buttons.valueAt(i).getShortcutHint();
            if (hint != null && shortcut.equalsIgnoreCase(hint.toString())) {
                return clickButton(buttons.keyAt(i));
            }
        }
        return false;
    }

    // The keys that the shortcut hints name; keyCodeToString takes its names from native code.
    private static String keyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL: return "DEL";
            case KeyEvent.KEYCODE_EQUALS: return "EQUALS";
            case KeyEvent.KEYCODE_MINUS: return "MINUS";
            case KeyEvent.KEYCODE_F2: return "F2";
            case KeyEvent.KEYCODE_PAGE_UP: return "PAGE_UP";
            case KeyEvent.KEYCODE_PAGE_DOWN: return "PAGE_DOWN";
            default: return KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "");
        }
    }

    @Override
    public boolean onLongClick(View view) {
        CharSequence hint = ((ToolbarButton) view).getShortcutHint();
        CharSequence text = view.getContentDescription();
        if (!TextUtils.isEmpty(hint)) {
            text = text + " (" + hint + ")";
        }
        return ViewTooltips.showTooltip(view, text);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        for (SketchEditorActivity.Tool tool : SketchEditorActivity.Tool.values()) {
            if (TOOL_BUTTONS[tool.ordinal()] == id) {
                // The drawing tools are remembered as the draw mode, the others as the pending tool
                if (tool.compareTo(SketchEditorActivity.Tool.PENCIL) >= 0
                        && tool.compareTo(SketchEditorActivity.Tool.ERASER) <= 0) {
                    editor.setDrawMode(tool);
                } else {
                    editor.setTool(tool);
                }
                setActiveTool(tool);
                return;
            }
        }

        // The other buttons run editor commands
        switch (id) {
            case R.id.undoButton: editor.undo(); break;
            case R.id.redoButton: editor.redo(); break;
            case R.id.removeButton: editor.removeSelection(); break;
            case R.id.duplicateToolButton: editor.duplicate(); break;
            case R.id.flipHorizontalToolButton: editor.flipHorizontal(); break;
            case R.id.flipVerticalToolButton: editor.flipVertical(); break;
            case R.id.arrangeButton: setButtonChecked(id, !buttons.get(id).isChecked()); break;
            case R.id.bringForwardButton: editor.bringForward(); break;
            case R.id.sendBackwardButton: editor.sendBackward(); break;
            case R.id.bringToFrontButton: editor.bringToFront(); break;
            case R.id.sendToBackButton: editor.sendToBack(); break;
            case R.id.editTextButton: editor.editSelectedText(); break;
            case R.id.groupButton: editor.group(); break;
            case R.id.ungroupButton: editor.ungroup(); break;
            case R.id.drawSharpButton: editor.toggleSharpVertex(); break;
            case R.id.colorPickerButton: editor.showColorPicker(); break;
            case R.id.strokePropertiesButton: editor.showStrokePropertiesDialog(); break;
            case R.id.textPropertiesButton: editor.showTextPropertiesDialog(); break;
            case R.id.eraserPropertiesButton: editor.showEraserPropertiesDialog(); break;
            case R.id.zoomInButton: editor.zoomIn(); break;
            case R.id.zoomOutButton: editor.zoomOut(); break;
            case R.id.zoomFitButton: editor.zoomToFit(); break;
            case R.id.centerButton: editor.centerView(); break;
            case R.id.layersButton: editor.showLayersDialog(); break;
            case R.id.snapButton: editor.showSnapPropertiesDialog(); break;
            case R.id.exportButton: editor.showExportDialog(); break;
            case R.id.saveExitButton: editor.saveAndExit(); break;
        }
    }
}
