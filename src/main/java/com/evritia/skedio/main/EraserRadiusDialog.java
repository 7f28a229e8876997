/*
 * Lets the user set the eraser radius with a seek bar and reports it to the host's onRadiusSet()
 * on OK. The bar's progress is the radius minus 4, so progress 0 means radius 4, and the label
 * shows the diameter, twice the radius, in points. Because the fragment is retained, it keeps
 * radius, so a rebuilt dialog starts from the last value the bar reported.
 */
package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evritia.skedio.R;

public class EraserRadiusDialog extends AppCompatDialogFragment {

    public EraserRadiusDialog() {
        setRetainInstance(true);
    }

    public void setRadius(float radius) {
        // Rounds to the nearest whole radius; for example, 7.6 becomes 8, which then shows as
        // progress 4 and "16 pt".
        this.radius = Math.round(radius);
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // Fails with a ClassCastException if the host activity does not implement
            // OnEraserRadiusSetListener.
            listener = (OnEraserRadiusSetListener)act;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement OnEraserRadiusSetListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_eraser_designer_dialog, null);
        radiusSeekBar = (SeekBar)view.findViewById(R.id.radiusSeekBar);
        radiusValueView = (TextView)view.findViewById(R.id.radiusValueTextView);
        // Progress is the radius minus 4; for example, radius 10 gives progress 6.
        radiusSeekBar.setProgress(radius - 4);
        radiusValueView.setText((radius * 2) + " pt");
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the offset, so progress 6 gives radius 10 and the label "20 pt".
                radius = progress + 4;
                radiusValueView.setText((radius * 2) + " pt");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        builder.setView(view);

        builder.setTitle(R.string.eraser_properties).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The int radius widens to float for the listener.
                listener.onRadiusSet(radius);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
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

    private SeekBar radiusSeekBar;
    private TextView radiusValueView;
    /**
     * A whole-number radius; progress 0 on the bar gives 4.
     */
    private int radius;

    interface OnEraserRadiusSetListener {
        void onRadiusSet(float radius);
    }
    private OnEraserRadiusSetListener listener;
}
