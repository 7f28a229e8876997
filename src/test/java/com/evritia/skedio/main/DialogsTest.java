/*
 * Tests the sketch dialogs as fragments shown on a Host activity that implements each dialog's
 * listener and writes the callback's arguments into one string field. A test builds a dialog,
 * fills in its inputs through its setters, shows it through show, then reads or changes its views.
 * It then presses a button through click and compares host.result with the expected text. setUp
 * builds a fresh Host before each test, so result starts out null. One test saves the activity's
 * state and builds a new Host from that Bundle, to check that the dialog comes back with its
 * settings.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evritia.skedio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** Stands in for the sketch list and the editor, which host these dialogs in the app. */
    public static class Host extends AppCompatActivity implements AddSketchDialog.OnAddSketchListener,
            EditSketchDialog.OnEditSketchListener, DeleteSketchDialog.OnDeleteSketchListener,
            EraserRadiusDialog.OnEraserRadiusSetListener, SnapPropertiesDialog.SnapPropertiesListener {
        /**
         * Null until a listener runs; each callback overwrites it with its arguments joined by
         * "/", so a test sees only the last callback.
         */
        String result;

        public void onAddSketch(String fileName, int styleIndex) { result = fileName + "/" + styleIndex; }
        public void onConfirmEdit(String name, boolean saveAsCopy) { result = name + "/" + saveAsCopy; }
        public void onDeleteConfirmed() { result = "deleted"; }
        public void onRadiusSet(float radius) { result = "" + radius; }
        public void onSnapPropertiesSet(boolean grid, boolean angle) { result = grid + "/" + angle; }
    }

    private Host host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * show commits the fragment transaction asynchronously; idling the main looper runs it, so
     * getDialog returns the dialog that the fragment built.
     */
    private AlertDialog show(DialogFragment fragment) {
        fragment.show(host.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Idling after the click lets the dismissal and any posted work finish before the test reads
     * host.result.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void addSketchCancelTellsHostNothing() {
        // Cancel must leave result null, so the negative button calls no listener method.
        click(show(new AddSketchDialog()), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, host.result);
    }

    @Test
    public void editSketchTitleFollowsSaveAsCopy() {
        EditSketchDialog rename = new EditSketchDialog();
        rename.setSketchName("Old");
        AlertDialog dialog = show(rename);
        assertEquals("Rename sketch", text(dialog, R.id.alertTitle));
        assertEquals("Old", text(dialog, R.id.fileNameEditText));
        // Pressing OK without an edit passes the preset name and saveAsCopy false, which gives
        // "Old/false".
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Old/false", host.result);

        EditSketchDialog copy = new EditSketchDialog();
        copy.setSketchName("Old");
        copy.setSaveAsCopy(true);
        dialog = show(copy);
        assertEquals("Save copy as", text(dialog, R.id.alertTitle));
        ((EditText) dialog.findViewById(R.id.fileNameEditText)).setText("New");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("New/true", host.result);
    }

    @Test
    public void editSketchComesBackAfterTheSystemKilledTheApp() {
        ActivityController<Host> before = Robolectric.buildActivity(Host.class).setup();
        EditSketchDialog copy = new EditSketchDialog();
        copy.setSketchName("Old");
        copy.setSaveAsCopy(true);
        copy.show(before.get().getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        // The state is saved before stop, and this Bundle is all a rebuilt process gets; the old
        // activity and its fragment manager are destroyed afterwards.
        before.pause().saveInstanceState(saved).stop().destroy();

        // A new process rebuilds the dialog from the saved state alone
        host = Robolectric.buildActivity(Host.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        assertEquals("Save copy as", text(dialog, R.id.alertTitle));
        assertEquals("Old", text(dialog, R.id.fileNameEditText));
        // The rebuilt dialog still reports true, so the copy flag and the name were carried
        // through the saved state.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Old/true", host.result);
    }

    @Test
    public void deletePromptIsSingularUpToOneAndCountsMore() {
        DeleteSketchDialog one = new DeleteSketchDialog();
        one.setCount(1);
        // A count of 1 gives the singular prompt; this dialog is dismissed before the next one is
        // shown under the same tag.
        assertEquals("Delete this sketch?", text(show(one), android.R.id.message));
        one.dismiss();

        DeleteSketchDialog three = new DeleteSketchDialog();
        three.setCount(3);
        AlertDialog dialog = show(three);
        assertEquals("Delete 3 sketches?", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("deleted", host.result);
    }

    @Test
    public void eraserRadiusRoundsAndShowsDiameter() {
        EraserRadiusDialog eraser = new EraserRadiusDialog();
        eraser.setRadius(6.5f);
        AlertDialog dialog = show(eraser);
        SeekBar bar = dialog.findViewById(R.id.radiusSeekBar);
        // The test expects radius = progress + 4, with the label showing the diameter: 6.5 rounds
        // to 7, giving progress 3 and "14 pt"; progress 8 gives radius 12, "24 pt" and a reported
        // 12.0.
        assertEquals(3, bar.getProgress());
        assertEquals("14 pt", text(dialog, R.id.radiusValueTextView));
        bar.setProgress(8);
        assertEquals("24 pt", text(dialog, R.id.radiusValueTextView));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("12.0", host.result);
    }

    @Test
    public void snapPropertiesReportSwitchStatesOnOk() {
        SnapPropertiesDialog snap = new SnapPropertiesDialog();
        snap.setSnapValues(true, false);
        AlertDialog dialog = show(snap);
        // setSnapValues(true, false) starts grid on and angle off; turning angle on before OK must
        // report both as true.
        Switch angle = dialog.findViewById(R.id.switchSnapAngle);
        assertTrue(((Switch) dialog.findViewById(R.id.switchSnapGrid)).isChecked());
        assertFalse(angle.isChecked());
        angle.setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("true/true", host.result);
    }
}
