/*
 * Turns user drags on the saturation bar into the wheel's saturation and keeps hue and value. It
 * then updates the wheel, the hue and value bars, the percent readout, selection, the sample and
 * the RGB controls.
 */
package com.evritia.skedio.main;

import android.widget.SeekBar;

class SaturationSeekBarListener
extends ColorPickerDialogFragment.BaseSeekBarListener {
    final ColorPickerDialogFragment fragment;

    SaturationSeekBarListener(ColorPickerDialogFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser) {
            float[] hsv = fragment.colorWheel.getHSV();
            // Scaled to 0-1 by the bar's max: progress 45 of 100 gives .45, shown as 45.
            hsv[1] = (float) progress
                    / seekBar.getMax();
            fragment.colorWheel.setHSV(hsv);
            fragment.hueSeekBar.setHSV(hsv);
            fragment.valueSeekBar.setHSV(hsv);
            fragment.sValueText.setText(Integer.toString(Math
                    .round(hsv[1] * 100)));
            fragment.selection.setFirst(fragment.colorWheel.getColor());
            fragment.colorSample.setFrontColor(fragment.colorWheel.getColor());
            fragment.updateRgbText();
        }
    }
}
