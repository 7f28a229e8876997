/*
 * Lets the user pick a sketch color and opacity from swatch rows (theme, general palette, recent)
 * or on an advanced tab with a wheel, HSV or RGB seek bars and one-step buttons. Each picking
 * control writes into selection. On the advanced tab the wheel is the hub, and updateHsvText and
 * updateRgbText refresh bars and readouts from it. onCreateDialog binds fresh views, fills
 * swatches, sets initial values, wires listeners and picks a tab; onStart then configures buttons
 * through updateDialogButtons. OK hands selection to the host activity; with dialogMode false the
 * advanced tab turns it into an upgrade button that reports it as pending.
 */
package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evritia.hsvcolorpicker.ColorSample;
import com.evritia.hsvcolorpicker.ColorSeekBar;
import com.evritia.hsvcolorpicker.ColorWheel;
import com.evritia.skedio.R;
import com.evritia.skedio.sketch.IntPair;
import com.evritia.skedio.symbols.SketchStyle;
import com.evritia.skedio.util.ColorImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a sketch color and opacity. The working pair is selection: first holds the color and
 * second the opacity as a 0-255 channel value, and either may be null. setSelection,
 * setThemeColors and setRecentColors must be called before onCreateDialog runs, because it reads all three.
 */
public class ColorPickerDialogFragment extends android.support.v7.app.AppCompatDialogFragment {

    /** Listener for clicks on color wheel channel plus and minus buttons. */
    private class ChannelAdjustListener implements View.OnClickListener {
        /**
         * Reads the wheel's current HSV and RGB, steps the channel named by the clicked button's
         * ID by one unit, then copies the wheel's resulting color into selection and refreshes
         * both readouts.
         */
        @Override
        public void onClick(View v) {
            float[] hsv = colorWheel.getHSV();
            int rgb = colorWheel.getColor();
            int r = Color.red(rgb);
            int g = Color.green(rgb);
            int b = Color.blue(rgb);

            switch (v.getId()) {
                case R.id.HMinusImageBtn:
                    // Rounding after the step makes the shown whole degree move by exactly one: a
                    // hue of 120.4 becomes 119, not 119.4.
                    hsv[0] = Math.round(hsv[0] - 1);
                    colorWheel.setHSV(hsv);
                    break;
                case R.id.HPlusImageBtn:
                    hsv[0] = Math.round(hsv[0] + 1);
                    colorWheel.setHSV(hsv);
                    break;
                case R.id.SMinusImageBtn:
                    // Snaps saturation to hundredths before stepping, matching the percent
                    // readout: .456 becomes round(45.6) = 46, then 45, then .45.
                    hsv[1] = (Math.round(hsv[1] * 100f) - 1) / 100f;
                    colorWheel.setHSV(hsv);
                    break;
                case R.id.SPlusImageBtn:
                    hsv[1] = (Math.round(hsv[1] * 100f) + 1) / 100f;
                    colorWheel.setHSV(hsv);
                    break;
                case R.id.VMinusImageBtn:
                    // Value moves by .01 without snapping, so a fractional value stays off the
                    // hundredths grid.
                    hsv[2] = hsv[2] - .01f;
                    colorWheel.setHSV(hsv);
                    break;
                case R.id.VPlusImageBtn:
                    hsv[2] = hsv[2] + .01f;
                    colorWheel.setHSV(hsv);
                    break;
                case R.id.RMinusImageBtn:
                    // RGB steps are skipped at the channel limits, so Color.rgb never receives -1
                    // or 256.
                    if (r != 0) {
                        colorWheel.setColor(Color.rgb(r - 1, g, b));
                    }
                    break;
                case R.id.RPlusImageBtn:
                    if (r != 255) {
                        colorWheel.setColor(Color.rgb(r + 1, g, b));
                    }
                    break;
                case R.id.GMinusImageBtn:
                    if (g != 0) {
                        colorWheel.setColor(Color.rgb(r, g - 1, b));
                    }
                    break;
                case R.id.GPlusImageBtn:
                    if (g != 255) {
                        colorWheel.setColor(Color.rgb(r, g + 1, b));
                    }
                    break;
                case R.id.BMinusImageBtn:
                    if (b != 0) {
                        colorWheel.setColor(Color.rgb(r, g, b - 1));
                    }
                    break;
                case R.id.BPlusImageBtn:
                    if (b != 255) {
                        colorWheel.setColor(Color.rgb(r, g, b + 1));
                    }
                    break;
            }
            // Stores the wheel's color rather than the local r, g, b, so selection matches
            // whatever the wheel made of the new HSV or RGB value.
            selection.setFirst(colorWheel.getColor());
            updateHsvText();
            updateRgbText();
        }
    };

    /** Swaps fore and background colors when the color sample is clicked. */
    private class SwapColorsListener implements View.OnClickListener {
        /**
         * Exchanges the sample's front and back colors and makes the former back color the
         * selection and wheel color. A second click restores the original pair.
         */
        @Override
        public void onClick(View v) {
            // The old back color is read before the sample is overwritten. It is null when no color
            // was selected initially, and setSelectedColor then shows its fallback on the wheel.
            Integer color = colorSample.getBackColor();
            // The field must change as well, because setSelectedColor below resets the sample's
            // back color from it.
            backColor = colorSample.getFrontColor();

            colorSample.setFrontColor(color);
            colorSample.setBackColor(backColor);
            selection.setFirst(color);

            setSelectedColor(color);
        }
    };

    /**
     * Base for the seek-bar listeners that gives empty touch start and stop callbacks, so
     * subclasses only handle progress. Being an inner class, it needs an enclosing fragment, which
     * is why each subclass constructor calls fragment.super().
     */
    abstract class BaseSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /** Listener for clicks on palette color swatches. */
    private class SwatchClickListener implements View.OnClickListener {
        /**
         * Forces the button with the specified ID to appear selected, and
         * unselects others.
         */
        private void markSelected(int buttonId) {
            // Swatches whose view ID matches are marked selected and all others are cleared.
            for (ImageView btn : colorButtons) {
                if (btn.getId() == buttonId) {
                    btn.setSelected(true);
                } else {
                    btn.setSelected(false);
                }
            }
        }

        /**
         * Only the color half of selection changes; the advanced tab picks it up when
         * switchPickerTab loads it into the wheel.
         */
        @Override
        public void onClick(View v) {
            markSelected(v.getId());
            ColorImageButton colorBtn = (ColorImageButton) v;
            Integer color = colorBtn.getColor();
            selection.setFirst(color);
        }
    }

    /** Listener for clicks on the palette picker/advanced picker tabs. */
    private class TabClickListener implements View.OnClickListener {
        /**
         * Buttons are reconfigured only when dialogMode is false, because only then do the
         * positive button and advanced controls depend on the tab.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.palettePickerImageBtn:
                    switchPickerTab(TAB_PALETTE);
                    break;
                case R.id.advancedPickerImageBtn:
                    switchPickerTab(TAB_ADVANCED);
                    break;
            }
            if (!dialogMode) {
                updateDialogButtons();
            }
        }
    }

    // IDs of picker tabs
    private static final int TAB_PALETTE = 0;
    private static final int TAB_ADVANCED = 1;

    /**
     * Seek-bar layouts chosen by setBarsMode.
     */
    private static final int SEEKBARS_HSV = 2;
    private static final int SEEKBARS_RGB = 3;

    /**
     * onCreateDialog fills three rows from this array starting at offsets 0, 5 and 10;
     * isPresetColor also searches it.
     */
    private int[] generalColors = SketchStyle.palette;

    /**
     * Read from index 0 for each swatch in themeColorLayout and searched by isPresetColor, so it
     * must be set before the dialog is built.
     */
    private int[] themeColors;
    /**
     * Fills recentColorsLayout and is searched by isRecentColor when the first tab is chosen.
     */
    private int[] recentColors;
    
    /**
     * Set once onCreateDialog has filled the recent row, so updateDialogButtons doesn't add those
     * swatches a second time.
     */
    private boolean recentsAdded;
    /**
     * Every bound swatch in fill order: theme, the three general rows, then recent. onCreateDialog
     * clears it so buttons of an earlier dialog view are dropped.
     */
    private List<ColorImageButton> colorButtons = new ArrayList<ColorImageButton>();
    /**
     * Set by setSelection; each picking control writes into it, and the OK and upgrade handlers
     * pass it to the host.
     */
    IntPair selection;

    /**
     * Created once with the fragment and reused by every dialog the fragment builds.
     */
    private SwatchClickListener swatchListener = new SwatchClickListener();
    private TabClickListener tabListener = new TabClickListener();
    private ChannelAdjustListener channelListener = new ChannelAdjustListener();
    private SwapColorsListener swapListener = new SwapColorsListener();
    /**
     * Built in onCreateDialog; updateOkButton swaps the positive button between this and
     * upgradeListener.
     */
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener upgradeListener;
    /**
     * Which bar group is shown; it outlives tab switches so setPickerMode can restore the same
     * group.
     */
    boolean rgbMode;
    /**
     * Null means no tab has been chosen, so selectInitialTab decides from the color. setPickerMode
     * sets it on each switch, so it is non-null by the time updateDialogButtons unboxes it.
     */
    private Boolean advancedMode;
    /**
     * Set true by onCreateDialog; when false, the advanced tab is disabled and its positive button
     * becomes the upgrade button.
     */
    boolean dialogMode;
    /**
     * Lets addColorButtons preselect only the first swatch matching the color, even when it
     * appears in more than one set.
     */
    private boolean selectionFound;

    /** Background color. */
    Integer backColor;

    /**
     * Opacity as a 0-255 channel, or null when the caller gave none; the opacity bar rewrites it
     * on every change.
     */
    private Integer opacity;

    /**
     * Package-private so the seek-bar listener classes can update readouts directly.
     */
    TextView hValueText;
    TextView sValueText;
    TextView vValueText;
    TextView rValueText;
    TextView gValueText;
    TextView bValueText;
    private TextView opacityValueText;
    private TextView upgradeText;

    private RelativeLayout advancedPickerLayout;
    private RelativeLayout advancedPickerWrapper;
    private RelativeLayout palettePickerWrapper;
    private RelativeLayout opacityLayout;
    private RelativeLayout recentLayout;

    private LinearLayout themeColorLayout;
    private LinearLayout generalColorLayout0;
    private LinearLayout generalColorLayout1;
    private LinearLayout generalColorLayout2;
    private LinearLayout recentColorsLayout;

    /**
     * Its progress is treated as a percent and converted with percentToChannel and toPercent.
     */
    private SeekBar opacitySeekBar;

    /** Listener to notify user selection has been made. */
    private SketchActionListener listener;

    /* advanced picker elements */
    private ImageButton palettePickerBtn;
    private ImageButton advancedPickerBtn;
    private ImageButton barsSwitchBtn;

    /**
     * The twelve plus and minus step buttons, all sharing channelListener, which tells them apart
     * by view ID.
     */
    private ArrayList<ImageButton> channelButtons = new ArrayList<ImageButton>();
    private RelativeLayout rgbLayout;
    private RelativeLayout hsvLayout;

    /**
     * Holds the advanced tab's current color; the HSV and RGB bars and readouts are refreshed from
     * it.
     */
    ColorWheel colorWheel;
    ColorSeekBar hueSeekBar;
    ColorSeekBar saturationSeekBar;
    ColorSeekBar valueSeekBar;
    ColorSeekBar redSeekBar;
    ColorSeekBar greenSeekBar;
    ColorSeekBar blueSeekBar;
    ColorSample colorSample;

    /**
     * A retained fragment keeps its fields across configuration changes, while onCreateDialog
     * rebinds all views each time a dialog is built.
     */
    public ColorPickerDialogFragment() {
        setRetainInstance(true);
    }

    /**
     * Converts a percent to a channel value.
     *
     * @param percent a value in the range 0-100
     * @return a value in the range 0-255
     */
    private int percentToChannel(int percent) {
        // Example: 50 gives 50 * 255 = 12750, / 100f = 127.5, rounded to 128; 100 gives 255.
        return Math.round(percent * 255 / 100f);
    }

    /**
     * Gives consecutive colorSet entries, from start, to the ColorImageButton children of
     * container in child order and skips other views. Each swatch gets the swatch listener and is
     * added to colorButtons. The first swatch equal to selection's color is preselected. colorSet
     * needs an entry for every such child past start; a row of five buttons with start 5 reads
     * entries 5 to 9.
     */
    private void addColorButtons(ViewGroup container, int[] colorSet, int start) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ColorImageButton) {
                ColorImageButton btn = (ColorImageButton) child;
                int color = colorSet[start++];
                btn.setColor(color);
                btn.setOnClickListener(swatchListener);
                colorButtons.add(btn);

                Integer selected = selection.getFirst();
                if (!selectionFound && selected != null && selected.equals(color)) {
                    selectionFound = true;
                    btn.setSelected(true);
                }
            }
        }
    }

    /**
     * Returns the positive-button handler that passes selection to the host's onColorSelected;
     * listener is set in onAttach and cleared in onDetach.
     */
    private DialogInterface.OnClickListener createOkListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onColorSelected(selection);
            }
        };
    }

    /**
     * Outside dialog mode on the advanced tab this replaces OK and passes the selection to
     * onColorPickerPending instead.
     */
    protected DialogInterface.OnClickListener createUpgradeListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onColorPickerPending(selection);
            }
        };
    }

    /**
     * Enables or disables parent and every descendant depth first; setEnabled on a ViewGroup alone
     * leaves its children usable.
     */
    private void setEnabledRecursive(View parent, boolean isEnabled) {
        parent.setEnabled(isEnabled);
        if (parent instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) parent;
            for (int i = 0; i < g.getChildCount(); i++) {
                setEnabledRecursive(g.getChildAt(i), isEnabled);
            }
        }
    }

    /**
     * True when color equals any theme or general palette entry; null never matches.
     * selectInitialTab uses it to prefer the palette tab.
     */
    private boolean isPresetColor(Integer color) {
        if (color != null) {
            for (int i = 0; i < themeColors.length; i++) {
                if (color.equals(themeColors[i])) {
                    return true;
                }
            }
            for (int i = 0; i < generalColors.length; i++) {
                if (color.equals(generalColors[i])) {
                    return true;
                }
            }
        }        
        return false;
    }

    /**
     * True when color equals a recent entry; null never matches.
     */
    private boolean isRecentColor(Integer color) {
        if (color != null) {
            for (int i = 0; i < recentColors.length; i++) {
                if (color.equals(recentColors[i])) {
                    return true;
                }
            }
        }        
        return false;
    }

    /**
     * Converts a channel value to a percent.
     * 
     * @param opacity a value in the range 0-255, or null
     * @return a value in the range 0-100, or null if the input is null
     */
    private Integer toPercent(Integer opacity) {
        // Example: 191 gives 19100 / 255f = 74.9, rounded to 75; 255 gives 100.
        return opacity != null ? Math.round(opacity * 100 / 255f) : null;
    }

    /**
     * Looks up the advanced-tab views in the freshly inflated root and attaches the step, swap and
     * palette-tab listeners. The wheel, seek-bar and bars-switch listeners come later from the
     * setup methods. Runs on every onCreateDialog, so the fields always refer to the current
     * dialog's views.
     */
    private void bindAdvancedViews(View root) {
        advancedPickerLayout = (RelativeLayout) root
                .findViewById(R.id.advancedPickerLayout);

        colorWheel = (ColorWheel) root
                .findViewById(R.id.HSVPickerWheel);

        hsvLayout = (RelativeLayout) root
                .findViewById(R.id.hsvLayout);

        rgbLayout = (RelativeLayout) root
                .findViewById(R.id.rgbLayout);

        hueSeekBar = (ColorSeekBar) root
                .findViewById(R.id.HSeekBar);

        saturationSeekBar = (ColorSeekBar) root
                .findViewById(R.id.SSeekBar);

        valueSeekBar = (ColorSeekBar) root
                .findViewById(R.id.VSeekBar);

        redSeekBar = (ColorSeekBar) root
                .findViewById(R.id.RSeekBar);

        greenSeekBar = (ColorSeekBar) root
                .findViewById(R.id.GSeekBar);

        blueSeekBar = (ColorSeekBar) root
                .findViewById(R.id.BSeekBar);

        barsSwitchBtn = (ImageButton) root
                .findViewById(R.id.barsSwitchImageBtn);

        hValueText = (TextView) root
                .findViewById(R.id.HValueTextView);

        sValueText = (TextView) root
                .findViewById(R.id.SValueTextView);

        vValueText = (TextView) root
                .findViewById(R.id.VValueTextView);

        rValueText = (TextView) root
                .findViewById(R.id.RValueTextView);

        gValueText = (TextView) root
                .findViewById(R.id.GValueTextView);

        bValueText = (TextView) root
                .findViewById(R.id.BValueTextView);

        // A rebuilt dialog keeps none of the old dialog's buttons
        channelButtons.clear();
        // hue minus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.HMinusImageBtn));

        // hue plus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.HPlusImageBtn));

        // saturation minus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.SMinusImageBtn));

        // saturation plus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.SPlusImageBtn));

        // value minus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.VMinusImageBtn));

        // value plus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.VPlusImageBtn));

        // red minus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.RMinusImageBtn));

        // red plus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.RPlusImageBtn));

        // green minus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.GMinusImageBtn));

        // green plus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.GPlusImageBtn));

        // blue minus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.BMinusImageBtn));

        // blue plus
        channelButtons.add((ImageButton) root
                .findViewById(R.id.BPlusImageBtn));

        // All step buttons share one listener, which dispatches on view ID.
        for (ImageButton btn : channelButtons) {
            btn.setOnClickListener(channelListener);
        }
        colorSample = (ColorSample) root.findViewById(R.id.colorSample);
        colorSample.setOnClickListener(swapListener);
        palettePickerBtn = (ImageButton) root
                .findViewById(R.id.palettePickerImageBtn);
        palettePickerBtn
                .setOnClickListener(tabListener);
        advancedPickerWrapper = (RelativeLayout) root
                .findViewById(R.id.advancedPickerWrapperLayout);

    }

    /**
     * Binds the opacity bar, its percent readout, the opacity section and the upgrade notice shown
     * while the advanced tab is disabled.
     */
    private void bindOpacityViews(View root) {
        opacitySeekBar = (SeekBar) root.findViewById(R.id.opacitySeekBar);
        opacityValueText = (TextView) root
                .findViewById(R.id.opacityValueTextView);
        opacityLayout = (RelativeLayout) root.findViewById(R.id.opacityLayout);
        upgradeText = (TextView) root
                .findViewById(R.id.upgradeTextView);
    }

    /**
     * Binds the swatch rows, the recent-color section and the button that opens the advanced tab.
     */
    private void bindPaletteViews(View root) {
        palettePickerWrapper = (RelativeLayout) root
                .findViewById(R.id.palettePickerWrapperLayout);
        themeColorLayout = (LinearLayout) root
                .findViewById(R.id.themeColorLayout);
        generalColorLayout0 = (LinearLayout) root
                .findViewById(R.id.generalColorLayout0);
        generalColorLayout1 = (LinearLayout) root
                .findViewById(R.id.generalColorLayout1);
        generalColorLayout2 = (LinearLayout) root
                .findViewById(R.id.generalColorLayout2);
        recentColorsLayout = (LinearLayout) root
                .findViewById(R.id.recentColorsLayout);
        recentLayout = (RelativeLayout) root.findViewById(R.id.recentLayout);
        advancedPickerBtn = (ImageButton) root
                .findViewById(R.id.advancedPickerImageBtn);
        advancedPickerBtn.setOnClickListener(tabListener);
    }

    /**
     * When off, the advanced controls drop to 5% alpha and are disabled recursively, so they stay
     * visible but cannot be used.
     */
    private void setAdvancedEnabled(boolean enabled) {
        if (enabled) {
            advancedPickerLayout.setAlpha(1f);
            setEnabledRecursive(advancedPickerLayout, true);

        } else {
            advancedPickerLayout.setAlpha(.05f);
            setEnabledRecursive(advancedPickerLayout, false);
        }
    }

    /**
     * Shows one of the two bar groups, records the choice in rgbMode and swaps the toggle icon;
     * any other value changes nothing.
     */
    private void setBarsMode(int style) {
        switch (style) {
            case SEEKBARS_HSV:
                hsvLayout.setVisibility(View.VISIBLE);
                rgbLayout.setVisibility(View.GONE);
                rgbMode = false;
                barsSwitchBtn.setImageResource(R.drawable.ic_hsv_active_rgb);
                break;
            case SEEKBARS_RGB:
                hsvLayout.setVisibility(View.GONE);
                rgbLayout.setVisibility(View.VISIBLE);
                rgbMode = true;
                barsSwitchBtn.setImageResource(R.drawable.ic_hsv_rgb_active);
                break;
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden section gives up its space in the layout.
     */
    private void setOpacityVisible(boolean show) {
        if (show) {
            opacityLayout.setVisibility(View.VISIBLE);
        } else {
            opacityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one tab and hides the other with INVISIBLE, which keeps the hidden tab's space in the
     * layout. Entering the advanced tab reapplies the bar group saved in rgbMode.
     */
    private void setPickerMode(int tab) {
        switch (tab) {
            case TAB_PALETTE:
                palettePickerWrapper.setVisibility(View.VISIBLE);
                advancedPickerLayout.setVisibility(View.INVISIBLE);
                advancedPickerWrapper.setVisibility(View.INVISIBLE);
                advancedMode = false;
                break;
            case TAB_ADVANCED:
                palettePickerWrapper.setVisibility(View.INVISIBLE);
                advancedPickerLayout.setVisibility(View.VISIBLE);
                advancedPickerWrapper.setVisibility(View.VISIBLE);
                advancedMode = true;

                if (rgbMode) {
                    setBarsMode(SEEKBARS_RGB);
                } else {
                    setBarsMode(SEEKBARS_HSV);
                }
                break;
        }
    }

    /**
     * Uses GONE, so the hidden recent row frees its space.
     */
    private void setRecentVisible(boolean show) {
        if (show) {
            recentLayout.setVisibility(View.VISIBLE);
        } else {
            recentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads color into the wheel and the sample, restores the sample's back color from backColor
     * and refreshes both readouts, which read the wheel. With a null color the sample front stays
     * null, but the wheel and readouts show opaque red.
     */
    private void setSelectedColor(Integer color) {

        // Set wheel color before sample color.
        if (color != null) {
            colorWheel.setColor(color);
        } else {
            colorWheel.setColor(0xFFFF0000);
        }
        colorSample.setFrontColor(color);
        colorSample.setBackColor(backColor);

        updateRgbText();
        updateHsvText();
    }

    private void setupBarsSwitch() {
        // Each click toggles to the other bar group according to rgbMode.
        barsSwitchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rgbMode) {
                    setBarsMode(SEEKBARS_HSV);
                } else {
                    setBarsMode(SEEKBARS_RGB);
                }
            }
        });
    }

    private void setupColorWheelListener() {
        // Wheel changes update the sample, both readouts and selection's color.
        colorWheel.setListener(new ColorWheel.OnColorChangedListener() {

            @Override
            public void onColorChanged(ColorWheel v, int color) {
                colorSample.setFrontColor(color);
                updateHsvText();
                updateRgbText();
                selection.setFirst(color);
            }
        });
    }

    /**
     * Each listener keeps this fragment and writes into its package-private fields directly.
     */
    private void setupHsvSeekBarListeners() {
        hueSeekBar.setOnSeekBarChangeListener(new HueSeekBarListener(this));
        saturationSeekBar
                .setOnSeekBarChangeListener(new SaturationSeekBarListener(this));
        valueSeekBar.setOnSeekBarChangeListener(new ValueSeekBarListener(this));
    }

    /**
     * Every progress change, from the user or from code, rewrites the readout and stores the
     * channel value in opacity and in selection, so once the bar moves the opacity is no longer
     * null. Example: 40 % gives round(10200 / 100f) = 102.
     */
    private void setupOpacitySeekBar() {
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                opacityValueText.setText(progress + " %");
                opacity = percentToChannel(progress);
                selection.setSecond(opacity);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing to do here
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing to do here
            }
        });
    }

    private void setupRgbSeekBarListeners() {
        redSeekBar.setOnSeekBarChangeListener(new RedSeekBarListener(this));
        greenSeekBar.setOnSeekBarChangeListener(new GreenSeekBarListener(this));
        blueSeekBar.setOnSeekBarChangeListener(new BlueSeekBarListener(this));
    }

    /**
     * A tab set by setAdvancedMode or by an earlier switch wins. Otherwise, in dialog mode, a
     * color found among the theme, general or recent swatches opens the palette, and any other
     * color, null included, opens the advanced tab. Outside dialog mode the palette is chosen.
     */
    private void selectInitialTab() {
        Integer color = selection.getFirst();

        if (advancedMode == null) {
            if (dialogMode) {
                if (isPresetColor(color) || isRecentColor(color)) {
                    switchPickerTab(TAB_PALETTE);
                } else {
                    switchPickerTab(TAB_ADVANCED);
                }
            } else {
                switchPickerTab(TAB_PALETTE);
            }
        } else if (!advancedMode) {
            switchPickerTab(TAB_PALETTE);
        } else {
            switchPickerTab(TAB_ADVANCED);
        }
    }

    /**
     * Changes the visible tab and pushes selection's color into it: the palette highlights the
     * matching swatch, and the advanced tab loads the wheel, sample and readouts.
     */
    private void switchPickerTab(int tab) {
        Integer color = selection.getFirst();

        switch (tab) {
            case TAB_PALETTE:
                setPickerMode(TAB_PALETTE);
                updateSwatchSelection(color);
                break;
            case TAB_ADVANCED:
                setPickerMode(TAB_ADVANCED);
                setSelectedColor(color);
                break;
        }
    }

    /**
     * Swaps the positive button between upgrade, drawn green and bound to upgradeListener, and OK,
     * bound to okListener and drawn in the negative button's default text color. Besides
     * registering the handler with setButton, it sets the existing Button's text and color
     * directly and invalidates it, so a dialog already on screen shows the change.
     */
    private void updateOkButton(android.support.v7.app.AlertDialog alertDialog,
            boolean upgrade) {

        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int textColor = ((android.support.v7.app.AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getTextColors().getDefaultColor();
        String text;
        if (upgrade) {
            text = getResources().getString(R.string.upgrade);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, upgradeListener);
            button.setTextColor(getResources().getColor(R.color.MaterialGreen400));
        } else {
            text = getResources().getString(R.string.ok);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, okListener);
            button.setTextColor(textColor);

        }
        button.setText(text);
        button.invalidate();
    }

    /**
     * Walks colorButtons, clearing each until the first whose color equals color, which is
     * selected. i counts the buttons visited, so the tail loop clears everything after the match:
     * a match at index 2 leaves i at 3 and clears buttons 3 onward. With null or no match, every
     * button ends up unselected.
     */
    private void updateSwatchSelection(Integer color) {
        int i = 0;

        if (color != null) {
            for (ColorImageButton btn : colorButtons) {

                i++;
                if (btn.getColor() == color.intValue()) {
                    btn.setSelected(true);
                    break;
                } else {
                    btn.setSelected(false);
                }
            }
        }
        for (; i < colorButtons.size(); i++) {
            colorButtons.get(i).setSelected(false);
        }
    }

    /**
     * Takes the host activity as the listener for OK and upgrade; a host that does not implement
     * SketchActionListener fails here with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure activity implements the callback interface.
        try {
            listener = (SketchActionListener) activity;

        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnColorSelectedListener");
        }
    }

    /**
     * Does nothing until a dialog exists. With dialogMode false, the advanced tab shows the
     * upgrade notice, hides opacity, disables the advanced controls and turns OK into upgrade,
     * while the palette tab hides the recent row, shows opacity and restores OK. In dialog mode,
     * the advanced controls are enabled, the recent swatches are added if not yet added, recent
     * and opacity are shown and OK is used. Called from onStart and after tab clicks.
     */
    public void updateDialogButtons() {
        final android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) getDialog();

        if (alert != null) {
            if (!dialogMode) {
                if (advancedMode) {
                    upgradeText.setVisibility(View.VISIBLE);
                    setOpacityVisible(false);
                    setAdvancedEnabled(false);
                    updateOkButton(alert, true);
                } else {
                    upgradeText.setVisibility(View.GONE);
                    setRecentVisible(false);
                    setOpacityVisible(true);
                    updateOkButton(alert, false);
                }

            } else {
                upgradeText.setVisibility(View.GONE);

                setAdvancedEnabled(true);
                if (!recentsAdded) {
                    addColorButtons(recentColorsLayout, recentColors, 0);
                }

                setRecentVisible(true);
                setOpacityVisible(true);
                updateOkButton(alert, false);
            }
        }
    }

    /**
     * Show the dialog fragment.
     * 
     * @param manager FM
     * @param tag tag
     */
    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Initialize a new sketch color.
     */
    public void setSelection(IntPair selection) {
        // Edits go to a new IntPair, not the caller's object.
        this.selection = new IntPair(selection);
        // The starting color also becomes the sample's back color, so a swap can return to it.
        backColor = selection.getFirst();
    }

    /**
     * Initializes the dialog's picker mode.
     * 
     * @param advancedMode indicates whether the advanced tab should be selected
     *            when the dialog is opened
     */
    public void setAdvancedMode(Boolean advancedMode) {
        // Null hands the choice back to selectInitialTab.
        this.advancedMode = advancedMode;
    }

    public void setThemeColors(int[] themeColors) {
        this.themeColors = themeColors;
    }

    public void setRecentColors(int[] recentColors) {
        this.recentColors = recentColors;
    }

    /**
     * Builds a new view for each dialog; views and listeners must be set up before
     * selectInitialTab, because it may highlight a swatch or load the wheel.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set before the swatches are filled, since the recent row is filled only in dialog mode.
        dialogMode = true;
        // Read before the opacity bar has a listener; null shows as "-".
        opacity = selection.getSecond();
        Integer percentOpacity;
        // Use the Builder class for convenient dialog construction
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the builder hosts the view.
        View root = inflater.inflate(R.layout.dialog_color_picker, null);

        // Get references to dialog fragment elements
        bindPaletteViews(root);
        bindAdvancedViews(root);
        bindOpacityViews(root);

        // Add button to swatch table
        colorButtons.clear();
        // Theme swatches come first, so a color that is both a theme and a palette color is
        // preselected on its theme swatch.
        addColorButtons(themeColorLayout, themeColors, 0);
        addColorButtons(generalColorLayout0, generalColors, 0);
        addColorButtons(generalColorLayout1, generalColors, 5);
        addColorButtons(generalColorLayout2, generalColors, 10);

        if (dialogMode) {
            // Marks recents as added so the updateDialogButtons call from onStart doesn't add them
            // again.
            recentsAdded = true;
            addColorButtons(recentColorsLayout, recentColors, 0);
        }

        // Example: opacity 191 shows as 75 % with the bar at 75.
        if (opacity != null) {
            percentOpacity = toPercent(opacity);
            opacitySeekBar.setProgress(percentOpacity);
            opacityValueText.setText(percentOpacity+" %");
        } else {
            // The bar rests at 0 while the readout shows "-", and selection keeps a null opacity
            // until the user moves the bar.
            opacitySeekBar.setProgress(0);
            opacityValueText.setText("-");
        }

        // Cancel does nothing

        okListener = createOkListener();
        // Both handlers must exist before onStart, when updateDialogButtons may put either on the
        // positive button.
        upgradeListener = createUpgradeListener();

        // Listeners are attached only after the initial values are set, so the setProgress calls
        // above don't write into opacity or selection.
        setupOpacitySeekBar();
        setupBarsSwitch();
        setupColorWheelListener();
        setupHsvSeekBarListeners();
        setupRgbSeekBarListeners();

        selectInitialTab();

        // Set data
        builder.setView(root);

        // Show a title unless the screen size is normal or undefined
        int screenLayout = getActivity().getWindow().getContext().getResources()
                .getConfiguration().screenLayout;
        // Small screens also get a title, because only the normal and undefined size classes are
        // excluded.
        if (((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL)
                && ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != 0)) {
            builder.setTitle(R.string.color);
        }

        // The builder starts with okListener; updateOkButton may replace it once the dialog is
        // shown.
        builder.setPositiveButton(R.string.ok, okListener);

        builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference; onAttach sets the new host when the retained fragment is
        // attached again.
        listener = null;
    }

    /**
     * super.onStart shows the dialog, so its buttons exist by the time updateDialogButtons calls
     * getButton.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();

        updateDialogButtons();

        // on tablet, set fixed width
        int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screens get a fixed 400 dp width converted to pixels for the
        // display density, with the window's height kept; at density 2.0 that is 800 px.
        if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {

            int height = window.getAttributes().height;
            int width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 400, getResources()
                            .getDisplayMetrics());
            window.setLayout(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clear the dismiss message of a retained dialog
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Pushes the wheel's HSV into the three HSV bars and shows hue in whole degrees and saturation
     * and value as percents: {200.4, .456, .8} shows 200, 46 and 80.
     */
    final void updateHsvText() {
        float[] hsv = colorWheel.getHSV();
        hueSeekBar.setHSV(hsv);
        saturationSeekBar.setHSV(hsv);
        valueSeekBar.setHSV(hsv);
        hValueText.setText(Integer.toString(Math.round(hsv[0])));
        sValueText.setText(Integer.toString(Math.round(hsv[1] * 100)));
        vValueText.setText(Integer.toString(Math.round(hsv[2] * 100)));
    }

    /**
     * Pushes the wheel's color into the three RGB bars and shows each channel as 0-255.
     */
    final void updateRgbText() {
        int rgb = colorWheel.getColor();
        redSeekBar.setColor(rgb);
        greenSeekBar.setColor(rgb);
        blueSeekBar.setColor(rgb);
        rValueText.setText(Integer.toString(Color.red(rgb)));
        gValueText.setText(Integer.toString(Color.green(rgb)));
        bValueText.setText(Integer.toString(Color.blue(rgb)));
    }

}
