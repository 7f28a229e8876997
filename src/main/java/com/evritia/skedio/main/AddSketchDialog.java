/*
 * Shows a dialog that asks for a new sketch's name and drawing style. When OK is pressed it hands
 * both to the host activity through OnAddSketchListener. The fragment is retained across
 * configuration changes, so fileName and styleIndex outlive the views: onDestroyView() copies the
 * inputs into them and the next onCreateDialog() writes them back. The style spinner lists six
 * icon and label pairs through StyleSpinnerAdapter, and the chosen spinner position is the style
 * index passed on. Cancel only closes the dialog.
 */
package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evritia.skedio.R;

public class AddSketchDialog extends AppCompatDialogFragment {

    public AddSketchDialog() {
        // Keeps this fragment object through activity recreation, which lets the saved fields
        // carry the typed input into the rebuilt dialog.
        setRetainInstance(true);
        // Defaults that onCreateDialog() shows the first time: an empty name and the first style.
        fileName = "";
        styleIndex = 0;
    }

    /**
     * Reads edit text and spinner's selected item
     */
    private void readInputs() {
        // Requires onCreateDialog() to have run, because nameEditText and styleSpinner are assigned
        // only there.
        fileName = nameEditText.getText().toString();
        styleIndex = styleSpinner.getSelectedItemPosition();
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // The host activity must implement OnAddSketchListener; if it does not, attaching fails
        // with a ClassCastException that names the activity.
        try {
            addListener = (OnAddSketchListener)act;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement OnAddListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity act = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AlertDialogCustom);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_sketch, null);
        builder.setView(view);

        nameEditText = (EditText)view.findViewById(R.id.fileNameEditText);
        nameEditText.setText(fileName);
        // Puts the cursor after the restored name so typing continues at its end.
        nameEditText.setSelection(fileName.length());

        styleSpinner = (Spinner)view.findViewById(R.id.styleSpinner);
        // Order matters: position i here pairs with entry i of R.array.styles, and that position
        // is the style index reported to the listener. Reordering changes which style each index
        // means.
        Integer[] icons = {
            R.drawable.ic_blueprint_style,
            R.drawable.ic_whiteboard_style,
            R.drawable.ic_blackboard_style,
            R.drawable.ic_notepad_style,
            R.drawable.ic_holo_style,
            R.drawable.ic_whitegraph_style
        };
        StyleSpinnerAdapter adapter = new StyleSpinnerAdapter(act,
                R.layout.spinner_image_text_item, icons, getResources().getStringArray(R.array.styles));
        styleSpinner.setAdapter(adapter);
        // Restores the last chosen style, which is 0 unless onDestroyView() stored another.
        styleSpinner.setSelection(styleIndex);

        builder.setTitle(getResources().getString(R.string.create_new_sketch)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reads the views at click time, so the listener gets what is on screen rather
                // than the values from the last onDestroyView().
                readInputs();
                addListener.onAddSketch(fileName, styleIndex);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    /**
     * Stores the current name and style in fields before super.onDestroyView(), so a later
     * onCreateDialog() shows them again.
     */
    @Override
    public void onDestroyView() {
        // Save inputs
        readInputs();

        Dialog dialog = getDialog();
        // Clears the dismiss message so that tearing down the view is not delivered as a dismissal
        // of the retained fragment, which can then rebuild its dialog.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Adapter for customizing the styles spinner
     */
    private class StyleSpinnerAdapter extends ArrayAdapter<Integer> {
        private Integer[] icons;
        private String[] labels;

        public StyleSpinnerAdapter(Context context, int textViewResourceId,
                                   Integer[] icons, String[] labels) {
            super(context, textViewResourceId, icons);
            this.icons = icons;
            this.labels = labels;
        }

        /**
         * Used by both view methods. It reuses convertView when one is given, otherwise inflates
         * layoutId, then fills the image and text from the same position. Because icons sets the
         * item count, labels must have at least as many entries as icons.
         */
        private View bindView(int position, View convertView, ViewGroup parent, int layoutId) {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
            }

            ImageView imageView = (ImageView)convertView.findViewById(R.id.spinnerItemImageView);
            TextView textView = (TextView)convertView.findViewById(R.id.spinnerItemTextView);
            imageView.setImageDrawable(getResources().getDrawable(icons[position]));
            // Tags the image view with the drawable's resource id so the id can be read back from
            // the view.
            imageView.setTag(icons[position]);
            textView.setText(labels[position]);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The open drop-down list uses its own row layout, while getView() draws the closed
            // spinner with the plain one.
            return bindView(position, convertView, parent, R.layout.spinner_image_text_item_drop_down);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent, R.layout.spinner_image_text_item);
        }
    }

    private String fileName;
    private EditText nameEditText;
    private int styleIndex;
    private Spinner styleSpinner;

    interface OnAddSketchListener {
        void onAddSketch(String fileName, int styleIndex);
    }
    private OnAddSketchListener addListener;
}
