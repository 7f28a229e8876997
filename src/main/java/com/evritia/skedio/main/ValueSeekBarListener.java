/*
 * Turns user drags on the value bar into the wheel's value and keeps hue and saturation. It then
 * updates the wheel, the hue and saturation bars, the percent readout, selection, the sample and
 * the RGB controls.
 */
package com.evritia.skedio.main;

import android.widget.SeekBar;

class ValueSeekBarListener
extends ColorPickerDialogFragment.BaseSeekBarListener {
    final ColorPickerDialogFragment fragment;

    ValueSeekBarListener(ColorPickerDialogFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser) {
            float[] hsv = fragment.colorWheel.getHSV();
            // Scaled to 0-1 by the bar's max: progress 80 of 100 gives .8, shown as 80.
            hsv[2] = (float) progress
                    / seekBar.getMax();
            fragment.colorWheel.setHSV(hsv);
            fragment.hueSeekBar.setHSV(hsv);
            fragment.saturationSeekBar.setHSV(hsv);
            fragment.vValueText.setText(Integer.toString(Math
                    .round(hsv[2] * 100)));
            fragment.selection.setFirst(fragment.colorWheel.getColor());
            fragment.colorSample.setFrontColor(fragment.colorWheel.getColor());
            fragment.updateRgbText();
        }
    }
}
