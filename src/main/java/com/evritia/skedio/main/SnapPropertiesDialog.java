package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.evritia.skedio.R;

/**
 * Dialog for selecting snap properties:
 * grid snapping, angle snapping
 */
public class SnapPropertiesDialog extends AppCompatDialogFragment {

    // Callback interface implemented by the host activity
    interface SnapPropertiesListener {
        /**
         * Called only from the positive button, with the current switch states.
         */
        public void onSnapPropertiesSet(boolean grid, boolean angle);
    }

    private boolean snapGrid;
    private boolean snapAngle;

    private Switch snapGridSwitch;
    private Switch snapAngleSwitch;

    private SnapPropertiesListener listener;


    // Constructor
    public SnapPropertiesDialog() {
        // The retained fragment survives configuration changes and keeps the snapGrid and
        // snapAngle values.
        setRetainInstance(true);
    }

    //Attach event listeners
    @Override
    public void onAttach(Activity activity) {
        // The listener is reassigned on every attach, so after recreation it points to the new
        // host activity.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SnapPropertiesListener so we can send events to the host
            listener = (SnapPropertiesListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnSnapPropertiesSetListener");
        }
    }

    /**
     * Call before the dialog is created. onCreateDialog reads these values to set the initial
     * switch states.
     */
    public void setSnapValues(boolean grid, boolean angle){
        snapGrid = grid;
        snapAngle = angle;
    }


    // Build AlertDialog using AlertDialog.Builder
    @Override
    public Dialog onCreateDialog(Bundle bundle){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        //inflate view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View viewInfo = inflater.inflate(R.layout.activity_snap_properties_dialog, null);

        snapGridSwitch = (Switch)viewInfo.findViewById(R.id.switchSnapGrid);
        snapAngleSwitch = (Switch)viewInfo.findViewById(R.id.switchSnapAngle);
        snapGridSwitch.setChecked(snapGrid);
        snapAngleSwitch.setChecked(snapAngle);

        snapGridSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch changes update the fields at once. Cancel does not restore the earlier
                // values.
                snapGrid = isChecked;
            }
        });

        snapAngleSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                snapAngle = isChecked;
            }
        });


        builder.setView(viewInfo);

        builder.setTitle(R.string.snapping_options)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onSnapPropertiesSet(snapGrid, snapAngle);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Without this, a retained dialog would dismiss itself when its view is destroyed during a
        // configuration change.
        Dialog dialog = getDialog();
        // Clear the dismiss message of a retained dialog before its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
