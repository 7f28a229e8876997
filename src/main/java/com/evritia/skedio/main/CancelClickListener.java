/*
 * Negative-button handler for the color picker; its click does nothing, so no selection reaches
 * the host.
 */
package com.evritia.skedio.main;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ColorPickerDialogFragment fragment;

    CancelClickListener(ColorPickerDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
