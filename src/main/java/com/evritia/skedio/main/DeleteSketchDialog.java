package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.b;
import android.support.v7.app.m;

import com.evritia.skedio.R;

/**
 * Confirmation dialog for deleting one or more sketches. The answer goes to
 * OnDeleteSketchListener.
 */
public class DeleteSketchDialog extends m {

    public DeleteSketchDialog() {
        d(true);
    }

    @Override
    public void a(Activity act) {
        super.a(act);
        try {
            // The host activity must implement OnDeleteSketchListener, or this throws
            // ClassCastException.
            listener = (OnDeleteSketchListener)act;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement OnDeleteListener");
        }
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        b.a_2 builder = new b.a_2(k(), R.style.AlertDialogCustom);

        // count is 0 unless setCount ran before c(). Any count of 1 or less, including 0, uses the
        // singular prompt. The plural string takes count as its one format argument.
        if (count > 1) {
            builder.b(String.format(l().getString(R.string.delete_sketch_prompt_multiple), count));
        }
        else {
            builder.b(l().getString(R.string.delete_sketch_prompt));
        }

        builder.a(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the confirmation is reported; the host must know which sketches to delete.
                listener.onDeleteConfirmed();
            }
        }).b(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.b();
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void g() {
        Dialog dialog = b();
        if (dialog != null && q()) {
            dialog.setDismissMessage(null);
        }
        super.g();
    }

    private int count;

    interface OnDeleteSketchListener {
        void onDeleteConfirmed();
    }
    private OnDeleteSketchListener listener;
}
