package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evritia.skedio.R;
import com.evritia.skedio.main.SketchEditorActivity.LayerActions;
import com.evritia.skedio.reversibility.AttributeChange;
import com.evritia.skedio.reversibility.ShapeTransfer;
import com.evritia.skedio.reversibility.VertexAddAction;
import com.evritia.skedio.sketch.Group;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;

import java.util.ArrayList;

/**
 * The editor's layers dialog. Lists the sketch's layers, the top one first, and acts on the
 * editor's current layer (getActiveLayer / setActiveLayer).
 */
public class LayersDialog extends AppCompatDialogFragment {

    private SketchEditorActivity editor;
    private LayerAdapter adapter;

    public LayersDialog() {
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        editor = (SketchEditorActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_layers, null);
        builder.setView(view);

        adapter = new LayerAdapter();
        ListView layerList = (ListView) view.findViewById(R.id.layerList);
        layerList.setAdapter(adapter);
        layerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                editor.setActiveLayer(adapter.getItem(position));
                adapter.refresh();
            }
        });

        bindButton(view, R.id.addLayerButton, LayerActions.ADD);
        bindButton(view, R.id.removeLayerButton, LayerActions.REMOVE);
        bindButton(view, R.id.moveLayerUpButton, LayerActions.MOVE_UP);
        bindButton(view, R.id.moveLayerDownButton, LayerActions.MOVE_DOWN);
        bindButton(view, R.id.mergeLayerDownButton, LayerActions.MERGE_DOWN);
        view.findViewById(R.id.renameLayerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(editor.getActiveLayer());
            }
        });

        builder.setTitle(R.string.layers).setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void bindButton(View view, int id, final LayerActions action) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyLayerAction(action);
                adapter.refresh();
            }
        });
    }

    /**
     * Acts on the current layer. Adding and merging are recorded on the undo stack; removing and
     * moving are written to storage directly, and removing clears the undo history. A move, merge
     * or removal with no neighbour does nothing.
     */
    void applyLayerAction(LayerActions action) {
        SketchDocument sketch = editor.getSketch();
        Group root = sketch.getRoot();
        Layer current = editor.getActiveLayer();
        switch (action) {
            case ADD:
                Layer layer = new Layer();
                layer.attachTo(root);
                editor.pushAction(new VertexAddAction(sketch, layer));
                editor.setActiveLayer(layer);
                break;
            case REMOVE:
                Layer next = (Layer) root.getChildren().lower(current);
                if (next == null) {
                    next = (Layer) root.getChildren().higher(current);
                }
                if (next == null) {
                    break;
                }
                synchronized (sketch) {
                    root.removeChild(current);
                    sketch.removeItemRecursive(current);
                }
                editor.setActiveLayer(next);
                // No recorded action can bring the layer back, so the history is dropped.
                SketchEditorActivity.EditorState history = (SketchEditorActivity.EditorState) editor.getStorage().getTag();
                history.undoStack.clear();
                break;
            case MOVE_UP:
                swapLayers(sketch, current, (Layer) root.getChildren().higher(current));
                break;
            case MOVE_DOWN:
                swapLayers(sketch, current, (Layer) root.getChildren().lower(current));
                break;
            case MERGE_DOWN:
                Layer below = (Layer) root.getChildren().lower(current);
                if (below != null) {
                    editor.pushAction(new ShapeTransfer(sketch, below, current));
                    editor.setActiveLayer(below);
                }
                break;
        }
    }

    // Swaps the orders of two layers and stores both (the storage's visitLayer).
    private static void swapLayers(SketchDocument sketch, Layer layer, Layer other) {
        if (other == null) {
            return;
        }
        Group root = sketch.getRoot();
        synchronized (sketch) {
            root.removeChild(layer);
            root.removeChild(other);
            int order = layer.getOrder();
            layer.setOrder(other.getOrder());
            other.setOrder(order);
            root.addChild(layer);
            root.addChild(other);
            sketch.storeItem(layer);
            sketch.storeItem(other);
        }
    }

    /**
     * A hidden layer is neither drawn nor picked; a locked one is drawn but not picked.
     */
    private void changeAttribute(Layer layer, boolean hidden, boolean locked) {
        AttributeChange change = new AttributeChange(editor.getSketch(), layer);
        if (hidden != layer.isHidden()) {
            change.setHidden(hidden);
        }
        if (locked != layer.isLocked()) {
            change.setLocked(locked);
        }
        editor.pushAction(change);
        adapter.refresh();
    }

    private void showRenameDialog(final Layer layer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_sketch, null);
        final EditText nameEditText = (EditText) view.findViewById(R.id.fileNameEditText);
        nameEditText.setText(layerName(layer));
        builder.setView(view).setTitle(R.string.rename_layer)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AttributeChange change = new AttributeChange(editor.getSketch(), layer);
                change.setTitle(nameEditText.getText().toString());
                editor.pushAction(change);
                adapter.refresh();
            }
        }).setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private String layerName(Layer layer) {
        return layer.getTitle() != null ? layer.getTitle() : getString(R.string.layer_name, layer.getIndex());
    }

    private class LayerAdapter extends BaseAdapter {
        private ArrayList<SketchItem> layers = new ArrayList<>(editor.getSketch().getRoot().getChildren().descendingSet());

        void refresh() {
            layers = new ArrayList<>(editor.getSketch().getRoot().getChildren().descendingSet());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return layers.size();
        }

        @Override
        public Layer getItem(int position) {
            return (Layer) layers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.layer_list_item, parent, false);
            }
            final Layer layer = getItem(position);
            row.setActivated(layer == editor.getActiveLayer());
            ((ImageView) row.findViewById(R.id.layerPreview)).setImageBitmap(
                    editor.getStorage().renderLayerPreview(editor.getSketch(), layer));
            ((TextView) row.findViewById(R.id.layerName)).setText(layerName(layer));
            final CheckBox hidden = (CheckBox) row.findViewById(R.id.layerHidden);
            final CheckBox locked = (CheckBox) row.findViewById(R.id.layerLocked);
            hidden.setChecked(layer.isHidden());
            locked.setChecked(layer.isLocked());
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAttribute(layer, hidden.isChecked(), locked.isChecked());
                }
            };
            hidden.setOnClickListener(toggle);
            locked.setOnClickListener(toggle);
            return row;
        }
    }
}
