/*
 * Turns user drags on the hue bar into the wheel's hue and keeps saturation and value. It then
 * updates the wheel, the saturation and value bars, the hue readout, selection, the sample and the
 * RGB controls.
 */
package com.evritia.skedio.main;

import android.widget.SeekBar;

class HueSeekBarListener
extends ColorPickerDialogFragment.BaseSeekBarListener {
    final ColorPickerDialogFragment fragment;

    HueSeekBarListener(ColorPickerDialogFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser) {
            float[] hsv = fragment.colorWheel.getHSV();
            // Progress is taken as degrees directly, with no scaling by the bar's max.
            hsv[0] = progress;
            fragment.colorWheel.setHSV(hsv);
            fragment.saturationSeekBar.setHSV(hsv);
            fragment.valueSeekBar.setHSV(hsv);
            fragment.hValueText.setText(Integer.toString(Math
                    .round(hsv[0])));
            fragment.selection.setFirst(fragment.colorWheel.getColor());
            fragment.colorSample.setFrontColor(fragment.colorWheel.getColor());
            fragment.updateRgbText();
        }
    }
}
