/*
 * Turns user drags on the blue bar into a new blue channel and keeps the wheel's red and green. It
 * then pushes the color to the wheel, the red and green bars, the blue readout, selection, the
 * sample and the HSV controls.
 */
package com.evritia.skedio.main;

import android.graphics.Color;
import android.widget.SeekBar;

class BlueSeekBarListener
extends ColorPickerDialogFragment.BaseSeekBarListener {
    final ColorPickerDialogFragment fragment;

    BlueSeekBarListener(ColorPickerDialogFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser) {
            int rgb = fragment.colorWheel.getColor();
            int r = Color.red(rgb);
            int g = Color.green(rgb);
            // Scales progress to 0-255 and rounds by adding .5 before truncating: with max 100,
            // progress 50 gives 127.5 + .5 = 128.
            int b = (int) ((float) progress
                    / seekBar.getMax() * 255 + .5f);
            rgb = Color.rgb(r, g, b);
            fragment.colorWheel.setColor(rgb);
            fragment.redSeekBar.setColor(rgb);
            fragment.greenSeekBar.setColor(rgb);
            fragment.bValueText.setText(Integer.toString(Color.blue(rgb)));
            fragment.selection.setFirst(rgb);
            fragment.colorSample.setFrontColor(rgb);
            fragment.updateHsvText();
        }
    }
}
