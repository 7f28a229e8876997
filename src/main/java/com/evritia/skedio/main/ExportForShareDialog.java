package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.SketchStorage;

/**
 * Dialog for exporting the sketch: picks the file type (PNG, SVG, .skedio) and whether the
 * picture is transparent (no background, no grid). The share targets follow in BaseShareHelper's
 * list.
 */
public class ExportForShareDialog extends AppCompatDialogFragment {

    // Callback interface implemented by the host activity
    interface OnExportForShareListener {
        /**
         * The user chose to export the sketch as fileType.
         */
        void onExport(SketchStorage.FileType fileType, boolean transparent);

        /**
         * The host went away while the dialog was open; the host reopens it on resume.
         */
        void onExportPending(SketchStorage.FileType fileType, boolean transparent);
    }

    private SketchStorage.FileType fileType = SketchStorage.FileType.FT_PNG;
    private boolean transparent;
    private OnExportForShareListener listener;

    public ExportForShareDialog() {
        setRetainInstance(true);
    }

    public void setFileType(SketchStorage.FileType fileType) {
        this.fileType = fileType;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnExportForShareListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnExportForShareListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_export_for_share, null);
        RadioGroup fileTypeGroup = (RadioGroup) view.findViewById(R.id.fileTypeGroup);
        CheckBox transparentCheckBox = (CheckBox) view.findViewById(R.id.transparentCheckBox);

        switch (fileType) {
            case FT_PNG:
                fileTypeGroup.check(R.id.fileTypePng);
                break;
            case FT_SVG:
                fileTypeGroup.check(R.id.fileTypeSvg);
                break;
            case FT_SKEDIO:
                fileTypeGroup.check(R.id.fileTypeSkedio);
                break;
        }
        transparentCheckBox.setChecked(transparent);

        fileTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.fileTypeSvg) {
                    fileType = SketchStorage.FileType.FT_SVG;
                } else if (checkedId == R.id.fileTypeSkedio) {
                    fileType = SketchStorage.FileType.FT_SKEDIO;
                } else {
                    fileType = SketchStorage.FileType.FT_PNG;
                }
            }
        });
        transparentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                transparent = checked;
            }
        });

        builder.setTitle(R.string.export_for_share).setView(view)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onExport(fileType, transparent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Leaving the host (not a rotation) closes the dialog and hands its choice to the host, which
     * shows it again on resume.
     */
    @Override
    public void onStop() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing() && !getActivity().isChangingConfigurations()) {
            listener.onExportPending(fileType, transparent);
            dismissAllowingStateLoss();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clear the dismiss message of a retained dialog
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
