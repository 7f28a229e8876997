/*
 * Robolectric tests for the colour picker, line designer and text properties dialogs, plus one
 * check of a text element's SVG output. Each dialog fragment receives its starting values through
 * a setter and is shown in a small host activity that implements the listener interfaces. The host
 * stores whatever each listener call delivers. The show helper drains the main looper and returns
 * the AlertDialog, and ok clicks the positive button and drains it again. Tests then read the
 * host's fields, and some also check that the style passed in kept its values.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.IntPair;
import com.evritia.skedio.sketch.SketchStorage;
import com.evritia.skedio.sketch.StrokeStyle;
import com.evritia.skedio.sketch.TextElement;
import com.evritia.skedio.sketch.TextStyle;
import com.evritia.skedio.symbols.ArrowHead;
import com.evritia.skedio.symbols.DashPattern;
import com.evritia.skedio.symbols.FontFamily;
import com.evritia.skedio.symbols.SketchStyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PropertiesDialogsTest {

    /** Stands in for the editor, which hosts these dialogs. */
    public static class HostActivity extends AppCompatActivity implements SketchActionListener,
            LineDesignerDialog.LinePropertiesListener, TextPropertiesDialog.OnTextPropertiesSetListener {
        /**
         * Last values delivered by each dialog; null until that dialog's OK is pressed.
         */
        IntPair color;
        StrokeStyle stroke;
        TextStyle text;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, as AppCompat dialogs need an AppCompat theme
            // in place.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // Makes sure the storage singleton exists before any dialog is shown from this host.
            SketchStorage.getInstance(this);
        }

        public void onColorSelected(IntPair p) { color = p; }
        /**
         * Pending colour events are ignored; tests check only the final selection.
         */
        public void onColorPickerPending(IntPair p) { }
        public void onLinePropertiesSet(StrokeStyle data) { stroke = data; }
        public void onTextPropertiesSet(TextStyle textProperties) { text = textProperties; }
    }

    private HostActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * After the looper is drained the fragment has created its dialog, so getDialog is not null.
     */
    private AlertDialog show(DialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves a bar as a user's drag does. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone reports fromUser as false; calling the registered listener with true
        // makes the dialog handle it as user input.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The first recent colour slot is 0xFF123456 and the other slots are 0; either selection value
     * may be null.
     */
    private ColorPickerDialogFragment colorPicker(Integer color, Integer opacity) {
        ColorPickerDialogFragment picker = new ColorPickerDialogFragment();
        picker.setThemeColors(SketchStyle.defaultStyle.getColors());
        picker.setRecentColors(new int[] { 0xFF123456, 0, 0, 0, 0 });
        IntPair selection = new IntPair();
        selection.setFirst(color);
        selection.setSecond(opacity);
        picker.setSelection(selection);
        return picker;
    }

    @Test
    public void colorPickerHandsTheChosenSwatchAndOpacityToTheEditor() {
        AlertDialog dialog = show(colorPicker(0xFF123456, 128));
        // A recent colour opens the palette with its swatch marked; the opacity shows in percent
        assertTrue(dialog.findViewById(R.id.recentColor0).isSelected());
        // Opacity 128 of 255 is about 50.2 percent, shown as "50 %".
        assertEquals("50 %", text(dialog, R.id.opacityValueTextView));

        dialog.findViewById(R.id.generalColor01).performClick();
        assertFalse(dialog.findViewById(R.id.recentColor0).isSelected());
        assertTrue(dialog.findViewById(R.id.generalColor01).isSelected());
        ((SeekBar) dialog.findViewById(R.id.opacitySeekBar)).setProgress(40);
        // Bar position 40 percent of 255 gives 102, the opacity returned.
        ok(dialog);

        assertEquals(Integer.valueOf(SketchStyle.palette[1]), host.color.getFirst());
        assertEquals(Integer.valueOf(102), host.color.getSecond());
    }

    @Test
    public void colorPickerBarsKeepHsvAndRgbInStep() {
        // A colour in no swatch opens the wheel
        AlertDialog dialog = show(colorPicker(0xFF336699, null));
        // A null opacity shows as "-".
        assertEquals("-", text(dialog, R.id.opacityValueTextView));
        // 0xFF336699 has red 0x33 = 51 and hue 210.
        assertEquals("51", text(dialog, R.id.RValueTextView));
        assertEquals("210", text(dialog, R.id.HValueTextView));

        drag((SeekBar) dialog.findViewById(R.id.HSeekBar), 120);
        // The original colour has saturation (153 - 51) / 153 = 2/3 and value 153 / 255 = 0.6;
        // only the hue moves to 120.
        int rgb = Color.HSVToColor(new float[] { 120, 2 / 3f, .6f });
        assertEquals(Integer.toString(Color.red(rgb)), text(dialog, R.id.RValueTextView));
        assertEquals(Color.green(rgb), ((SeekBar) dialog.findViewById(R.id.GSeekBar)).getProgress());

        // Changing red recomputes HSV: the hue text and the saturation bar (in percent) follow.
        drag((SeekBar) dialog.findViewById(R.id.RSeekBar), 153);
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb(153, Color.green(rgb), Color.blue(rgb)), hsv);
        assertEquals(Integer.toString(Math.round(hsv[0])), text(dialog, R.id.HValueTextView));
        assertEquals(Math.round(hsv[1] * 100), ((SeekBar) dialog.findViewById(R.id.SSeekBar)).getProgress());
        ok(dialog);
        assertEquals(Integer.valueOf(Color.rgb(153, Color.green(rgb), Color.blue(rgb))), host.color.getFirst());
        // Opacity was never set, so it is returned as null.
        assertNull(host.color.getSecond());
    }

    @Test
    public void colorPickerStepsStopAtTheChannelLimits() {
        // Starts at red 0, green 255 and blue 128, so the first two are at their limits.
        AlertDialog dialog = show(colorPicker(0xFF00FF80, 255));
        // Opens the detailed view with the per-channel step buttons.
        dialog.findViewById(R.id.advancedPickerImageBtn).performClick();
        dialog.findViewById(R.id.RMinusImageBtn).performClick();
        dialog.findViewById(R.id.GPlusImageBtn).performClick();
        dialog.findViewById(R.id.BPlusImageBtn).performClick();
        // Red stays at 0 and green at 255, while blue steps from 128 to 129; the result is
        // 0xFF00FF81.
        assertEquals("0", text(dialog, R.id.RValueTextView));
        assertEquals("255", text(dialog, R.id.GValueTextView));
        assertEquals("129", text(dialog, R.id.BValueTextView));
        ok(dialog);
        assertEquals(Integer.valueOf(0xFF00FF81), host.color.getFirst());
    }

    @Test
    public void colorSampleStaysSquareWhenItsHeightIsLeftOpen() {
        View sample = show(colorPicker(0xFF336699, null)).findViewById(R.id.colorSample);
        // A vertical scroll view leaves the height unspecified, at size 0
        sample.measure(View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // An exact width of 56 with an open height yields a 56 by 56 square.
        assertEquals(56, sample.getMeasuredWidth());
        assertEquals(56, sample.getMeasuredHeight());
    }

    @Test
    public void lineDesignerReturnsTheChosenWidthPatternAndArrows() {
        StrokeStyle style = new StrokeStyle();
        style.setStrokeWidth(2.5f);
        style.setOutlineSymbol(DashPattern.solid);
        style.setEndSymbol(ArrowHead.triangleFilled);
        style.setScaled(true);
        LineDesignerDialog designer = new LineDesignerDialog();
        designer.setProperties(style);
        AlertDialog dialog = show(designer);

        // Width 2.5 shows as bar position 3, and the triangleFilled end arrow as rare-arrow row 4.
        assertEquals(3, ((SeekBar) dialog.findViewById(R.id.widthSeekBar)).getProgress());
        assertEquals(4, ((Spinner) dialog.findViewById(R.id.rareArrowSpinner)).getSelectedItemPosition());
        Switch pressure = (Switch) dialog.findViewById(R.id.pressureSwitch);
        assertTrue(pressure.isChecked());

        ((SeekBar) dialog.findViewById(R.id.widthSeekBar)).setProgress(8);
        ((Spinner) dialog.findViewById(R.id.lineTypeSpinner)).setSelection(7);
        ((Spinner) dialog.findViewById(R.id.frontArrowSpinner)).setSelection(10);
        // Idled so the spinner selection callbacks run.
        shadowOf(Looper.getMainLooper()).idle();
        // Pressure applies to solid lines only
        assertFalse(pressure.isEnabled());
        ok(dialog);

        // Bar position 8 returns width 5, line type row 7 returns dashDot and front arrow row 10
        // returns diamondFilled as the start symbol.
        assertEquals(Float.valueOf(5f), host.stroke.getStrokeWidth());
        assertSame(DashPattern.dashDot, host.stroke.getOutlineSymbol());
        assertSame(ArrowHead.triangleFilled, host.stroke.getEndSymbol());
        assertSame(ArrowHead.diamondFilled, host.stroke.getStartSymbol());
        // Pressure is returned as null when the line is not solid.
        assertNull(host.stroke.getScaled());
        // The style passed in still holds its own width.
        assertEquals(Float.valueOf(2.5f), style.getStrokeWidth());
    }

    @Test
    public void lineDesignerRestoresPressureWhenSolidIsChosenAgain() {
        StrokeStyle style = new StrokeStyle();
        style.setOutlineSymbol(DashPattern.dashLong);
        LineDesignerDialog designer = new LineDesignerDialog();
        designer.setProperties(style);
        AlertDialog dialog = show(designer);
        // With no width set, the width text shows "-".
        assertEquals("-", text(dialog, R.id.widthValueTextView));

        Switch pressure = (Switch) dialog.findViewById(R.id.pressureSwitch);
        ((Spinner) dialog.findViewById(R.id.lineTypeSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pressure.isEnabled());
        pressure.setChecked(true);
        ok(dialog);

        // An unset width stays null, and the unset end symbol stays null too.
        assertNull(host.stroke.getStrokeWidth());
        assertSame(DashPattern.solid, host.stroke.getOutlineSymbol());
        assertEquals(Boolean.TRUE, host.stroke.getScaled());
        assertNull(host.stroke.getEndSymbol());
    }

    @Test
    public void lineDesignerKeepsPressureTurnedOffAcrossADashedLine() {
        StrokeStyle style = new StrokeStyle();
        style.setOutlineSymbol(DashPattern.solid);
        style.setScaled(true);
        LineDesignerDialog designer = new LineDesignerDialog();
        designer.setProperties(style);
        AlertDialog dialog = show(designer);

        Switch pressure = (Switch) dialog.findViewById(R.id.pressureSwitch);
        Spinner lineType = (Spinner) dialog.findViewById(R.id.lineTypeSpinner);
        // The switch is turned off, a dashed row is picked, and solid is picked again.
        pressure.setChecked(false);
        lineType.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        lineType.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pressure.isChecked());
        ok(dialog);
        // A pressure switch turned off explicitly returns FALSE rather than null.
        assertEquals(Boolean.FALSE, host.stroke.getScaled());
    }

    @Test
    public void textPropertiesReturnsTheChosenStyle() {
        TextStyle style = new TextStyle();
        style.setSize(12f);
        style.setItalic(true);
        style.setAlign(Paint.Align.CENTER);
        TextPropertiesDialog designer = new TextPropertiesDialog();
        designer.setTextProperties(style);
        AlertDialog dialog = show(designer);

        // Size 12 shows as bar position 4.
        assertEquals(4, ((SeekBar) dialog.findViewById(R.id.textSizeSeekBar)).getProgress());
        assertTrue(dialog.findViewById(R.id.italicButton).isSelected());
        Spinner fonts = (Spinner) dialog.findViewById(R.id.fontSpinner);
        // No font yet: the blank first row
        assertEquals(0, fonts.getSelectedItemPosition());

        ((SeekBar) dialog.findViewById(R.id.textSizeSeekBar)).setProgress(13);
        dialog.findViewById(R.id.boldButton).performClick();
        // Clicking italic clears the italic that was set.
        dialog.findViewById(R.id.italicButton).performClick();
        fonts.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("36 pt", text(dialog, R.id.textSizeValueTextView));
        ok(dialog);

        assertEquals(Float.valueOf(36f), host.text.getSize());
        assertEquals(Boolean.TRUE, host.text.isBold());
        assertEquals(Boolean.FALSE, host.text.isItalic());
        // Never-set underline comes back as null; font row 4 is droidSerif, and the alignment
        // comes back as LEFT.
        assertNull(host.text.isUnderline());
        assertSame(FontFamily.droidSerif, host.text.getFont());
        assertEquals(Paint.Align.LEFT, host.text.getAlign());
        // The style passed in keeps its italic.
        assertEquals(Boolean.TRUE, style.isItalic());
    }

    @Test
    public void textPropertiesComeBackAfterTheSystemKilledTheApp() {
        ActivityController<HostActivity> before = Robolectric.buildActivity(HostActivity.class).setup();
        TextStyle style = new TextStyle();
        style.setSize(12f);
        style.setFont(FontFamily.droidSerif);
        TextPropertiesDialog designer = new TextPropertiesDialog();
        designer.setTextProperties(style);
        designer.show(before.get().getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // Bold is changed only in the dialog before the activity's state is saved.
        designer.getDialog().findViewById(R.id.boldButton).performClick();
        Bundle saved = new Bundle();
        // The whole activity cycle ends after saving the state into the bundle.
        before.pause().saveInstanceState(saved).stop().destroy();

        // A new process rebuilds the dialog from the saved state alone
        host = Robolectric.buildActivity(HostActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment manager recreates the dialog under its tag and delivers its result to the
        // new host.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        assertTrue(dialog.findViewById(R.id.boldButton).isSelected());
        // The size and font come from the saved state; italic, never set, stays null.
        assertEquals("12 pt", text(dialog, R.id.textSizeValueTextView));
        ok(dialog);
        assertEquals(Float.valueOf(12f), host.text.getSize());
        assertEquals(Boolean.TRUE, host.text.isBold());
        assertNull(host.text.isItalic());
        assertSame(FontFamily.droidSerif, host.text.getFont());
    }

    @Test
    public void textDecorationIsSeparatedOnlyBetweenTwoValues() {
        // The roboto font is set on the style along with each decoration.
        TextElement element = new TextElement(1, "a");
        TextStyle style = new TextStyle();
        style.setFont(FontFamily.roboto);
        style.setUnderline(true);
        element.applyStyle(style);
        // With underline alone there is no separator.
        assertTrue(element.toSvgPath(0, 0).contains("text-decoration:underline;"));

        style.setUnderline(false);
        style.setStrikethrough(true);
        element.applyStyle(style);
        assertTrue(element.toSvgPath(0, 0).contains("text-decoration:line-through;"));

        style.setUnderline(true);
        element.applyStyle(style);
        // Both values together are separated by a single space.
        assertTrue(element.toSvgPath(0, 0).contains("text-decoration:underline line-through;"));
    }
}
