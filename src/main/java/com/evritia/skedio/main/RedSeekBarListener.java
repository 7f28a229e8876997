/*
 * Turns user drags on the red bar into a new red channel and keeps the wheel's green and blue. It
 * then updates the wheel, the green and blue bars, the red readout, selection, the sample and the
 * HSV controls.
 */
package com.evritia.skedio.main;

import android.graphics.Color;
import android.widget.SeekBar;

class RedSeekBarListener
extends ColorPickerDialogFragment.BaseSeekBarListener {
    final ColorPickerDialogFragment fragment;

    RedSeekBarListener(ColorPickerDialogFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser) {
            int rgb = fragment.colorWheel.getColor();
            // Rounded scaling to 0-255: with max 100, progress 100 gives 255 + .5, truncated to
            // 255.
            int r = (int) ((float) progress
                    / seekBar.getMax() * 255 + .5f);
            int g = Color.green(rgb);
            int b = Color.blue(rgb);
            rgb = Color.rgb(r, g, b);
            fragment.colorWheel.setColor(rgb);
            fragment.greenSeekBar.setColor(rgb);
            fragment.blueSeekBar.setColor(rgb);
            fragment.rValueText.setText(Integer.toString(Color.red(rgb)));
            fragment.selection.setFirst(rgb);
            fragment.colorSample.setFrontColor(rgb);
            fragment.updateHsvText();
        }
    }
}
