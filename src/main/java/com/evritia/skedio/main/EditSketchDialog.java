package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v7.app.b;
import android.support.v7.app.m;
import android.view.View;
import android.widget.EditText;

import com.evritia.skedio.R;

/**
 * Dialog for renaming a sketch or saving a copy under a new name; saveAsCopy picks which.
 */
public class EditSketchDialog extends m {

    public EditSketchDialog() {
        d(true);
    }

    /**
     * Reads the name from the edit text
     */
    private void readName() {
        sketchName = nameEditText.getText().toString();
    }

    @Override
    public void a(Activity act) {
        super.a(act);
        try {
            // The host activity must implement OnEditSketchListener, or this throws
            // ClassCastException.
            listener = (OnEditSketchListener)act;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement OnAddListener");
        }
    }

    /**
     * Must be called before c(), because sketchName has no default and c() reads its length.
     */
    public void setSketchName(String name) {
        sketchName = name;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        h act = k();
        b.a_2 builder = new b.a_2(act, R.style.AlertDialogCustom);

        View view = k().getLayoutInflater().inflate(R.layout.dialog_edit_sketch, null);
        builder.b(view);

        nameEditText = (EditText)view.findViewById(R.id.fileNameEditText);
        nameEditText.setText(sketchName);
        nameEditText.setSelection(sketchName.length());

        // saveAsCopy is false unless setSaveAsCopy was called, so the default title is the rename
        // one.
        int titleResId = saveAsCopy ? R.string.save_copy_as : R.string.rename_sketch;
        builder.a(l().getString(titleResId)).a(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                readName();
                // saveAsCopy is passed back so that one listener method handles both rename and
                // copy.
                listener.onConfirmEdit(sketchName, saveAsCopy);
            }
        }).b(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.b();
    }

    /**
     * Stores the typed name so a later c() shows it again. Requires c() to have run, because
     * nameEditText is set only there.
     */
    @Override
    public void g() {
        // Save name
        readName();

        Dialog dialog = b();
        if (dialog != null && q()) {
            dialog.setDismissMessage(null);
        }
        super.g();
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
