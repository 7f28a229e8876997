/*
 * Asks the user to confirm deleting one or more sketches and calls the host's onDeleteConfirmed()
 * on OK, while Cancel only closes the dialog. The message depends on the count given to
 * setCount(), and the retained fragment keeps that count when its dialog is rebuilt.
 */
package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.evritia.skedio.R;

public class DeleteSketchDialog extends AppCompatDialogFragment {

    public DeleteSketchDialog() {
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // Fails with a ClassCastException if the host activity does not implement
            // OnDeleteSketchListener.
            listener = (OnDeleteSketchListener)act;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement OnDeleteListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        // count is 0 unless setCount ran before onCreateDialog(). Any count of 1 or less, including 0,
        // uses the singular prompt. The plural string takes count as its one format argument.
        if (count > 1) {
            // For example, a count of 3 formats the plural prompt with 3.
            builder.setMessage(String.format(getResources().getString(R.string.delete_sketch_prompt_multiple), count));
        }
        else {
            builder.setMessage(getResources().getString(R.string.delete_sketch_prompt));
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onDeleteConfirmed();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    /**
     * Call this before the dialog is shown, because onCreateDialog() reads count only while
     * building the message.
     */
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clears the dismiss message so the view teardown is not treated as a dismissal of the
        // retained fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private int count;

    interface OnDeleteSketchListener {
        void onDeleteConfirmed();
    }
    private OnDeleteSketchListener listener;
}
