/*
 * Turns user drags on the green bar into a new green channel and keeps the wheel's red and blue.
 * It then updates the wheel, the red and blue bars, the green readout, selection, the sample and
 * the HSV controls.
 */
package com.evritia.skedio.main;

import android.graphics.Color;
import android.widget.SeekBar;

class GreenSeekBarListener
extends ColorPickerDialogFragment.BaseSeekBarListener {
    final ColorPickerDialogFragment fragment;

    GreenSeekBarListener(ColorPickerDialogFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser) {
            int rgb = fragment.colorWheel.getColor();
            int r = Color.red(rgb);
            // Rounded scaling to 0-255: with max 100, progress 30 gives 76.5 + .5 = 77.
            int g = (int) ((float) progress
                    / seekBar.getMax() * 255 + .5f);
            int b = Color.blue(rgb);
            rgb = Color.rgb(r, g, b);
            fragment.colorWheel.setColor(rgb);
            fragment.redSeekBar.setColor(rgb);
            fragment.blueSeekBar.setColor(rgb);
            fragment.gValueText.setText(Integer.toString(Color.green(rgb)));
            fragment.selection.setFirst(rgb);
            fragment.colorSample.setFrontColor(rgb);
            fragment.updateHsvText();
        }
    }
}
