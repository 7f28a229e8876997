/*
 * Asks for a sketch name, either to rename a sketch or to save a copy under a new name, and passes
 * the name and mode to the host's onConfirmEdit() on OK. The caller sets the starting name and
 * mode through setSketchName() and setSaveAsCopy() before showing the dialog. Both survive a
 * rebuild in two ways: the retained fragment keeps its fields, with onDestroyView() copying the
 * typed text into sketchName, and onSaveInstanceState() writes both to the bundle for when the
 * fields are lost.
 */
package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.EditText;

import com.evritia.skedio.R;

public class EditSketchDialog extends AppCompatDialogFragment {

    public EditSketchDialog() {
        setRetainInstance(true);
    }

    /**
     * Reads the name from the edit text
     */
    private void readName() {
        sketchName = nameEditText.getText().toString();
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // Fails with a ClassCastException if the host activity does not implement
            // OnEditSketchListener.
            listener = (OnEditSketchListener)act;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement OnAddListener");
        }
    }

    /**
     * Must be called before the first onCreateDialog(), because sketchName has no default and it
     * reads its length; a dialog that the system rebuilds takes it from the saved state.
     */
    public void setSketchName(String name) {
        sketchName = name;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity act = getActivity();
        // The bundle is read only when sketchName is null, meaning the fields did not survive. A
        // kept name takes precedence over the saved one, and saveAsCopy is restored only together
        // with it.
        if (sketchName == null && savedInstanceState != null) {
            sketchName = savedInstanceState.getString("sketchName");
            saveAsCopy = savedInstanceState.getBoolean("saveAsCopy");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AlertDialogCustom);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_sketch, null);
        builder.setView(view);

        nameEditText = (EditText)view.findViewById(R.id.fileNameEditText);
        nameEditText.setText(sketchName);
        nameEditText.setSelection(sketchName.length());

        // When saveAsCopy is true the title is the save-copy string, otherwise the rename string;
        // the same flag goes to the listener unchanged.
        int titleResId = saveAsCopy ? R.string.save_copy_as : R.string.rename_sketch;
        builder.setTitle(getResources().getString(titleResId)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reads the field at click time so the listener gets the text currently on screen.
                readName();
                listener.onConfirmEdit(sketchName, saveAsCopy);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    /**
     * Stores the typed name so a later onCreateDialog() shows it again. Requires onCreateDialog() to
     * have run, because nameEditText is set only there.
     */
    @Override
    public void onDestroyView() {
        // Save name
        readName();

        Dialog dialog = getDialog();
        // Clears the dismiss message so the view teardown is not treated as a dismissal of the
        // retained fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog().
        outState.putString("sketchName", sketchName);
        outState.putBoolean("saveAsCopy", saveAsCopy);
    }

    public void setSaveAsCopy(boolean saveAsCopy) {
        this.saveAsCopy = saveAsCopy;
    }

    private String sketchName;
    private EditText nameEditText;
    private boolean saveAsCopy;

    interface OnEditSketchListener {
        void onConfirmEdit(String name, boolean saveAsCopy);
    }
    private OnEditSketchListener listener;
}
