/*
 * Tests exporting from the editor. Each test opens a sketch named "My plan: v.2" and drags a
 * rectangle with the rectangle tool. It then presses the export button, picks a file type and the
 * transparency option in the dialog and presses the dialog's positive button, then clicks an entry
 * of the share list that follows. Share targets are registered in the shadow package manager. The
 * tests check the sent intent and its content URI, the cached file, the permission request and
 * both of its results, the saved PNG's corner pixel, the media scan broadcast, and the dialog
 * coming back after stop and restart.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.evritia.skedio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The share button's jobs as a user does them: a sketch is opened as the sketch list opens it, a
 * rectangle is drawn, then the share button, the export dialog and the share targets are pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorExportTest extends EditorDriver {

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted so the export paths that write to the device can
        // run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps each authority's roots in a static map; this test's app has new ones
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The tests expect files named My_plan_v2 from this name: the space becomes an underscore,
        // and the colon, the dot and the space after the colon are dropped.
        open("My plan: v.2");
        // A rectangle drawn with a finger
        press(R.id.rectangleToolButton);
        // A drag in view pixels from (60,60) to (160,120); the corner pixel (1,1) read by the
        // tests lies outside it.
        drag(60, 60, 160, 120);
    }

    /** The share button opens the export dialog. */
    private AlertDialog pressShare() {
        assertTrue(editor.findViewById(R.id.exportButton).performClick());
        idle();
        // The export dialog is the last dialog shown, so getLatestDialog returns it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the file type and the option in the export dialog, then its Share button. */
    private void export(int fileTypeId, boolean transparent) {
        AlertDialog dialog = pressShare();
        ((RadioGroup) dialog.findViewById(R.id.fileTypeGroup)).check(fileTypeId);
        ((CheckBox) dialog.findViewById(R.id.transparentCheckBox)).setChecked(transparent);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks an entry of the share target list that follows the export dialog. */
    private void pickTarget(int position) {
        // The share list is the latest AlertDialog, which is opened once the export dialog's
        // positive button is pressed.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(list).performItemClick(position);
        idle();
    }

    private void addTarget(String action, String type, String packageName) throws Exception {
        ComponentName target = new ComponentName(packageName, packageName + ".Target");
        // Registers an activity with a filter for the action and MIME type, so the share list can
        // offer it as a target.
        shadowOf(editor.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(action);
        filter.addDataType(type);
        shadowOf(editor.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /** Reads a PNG (decodeFile of native graphics needs java.io opened to it). */
    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void shareTargetGetsTheFileUnderItsCleanedNameThroughFileProvider() throws Exception {
        addTarget(Intent.ACTION_SEND, "image/svg+xml", "org.example.mail");
        export(R.id.fileTypeSvg, false);
        // "save to device" comes first, the share targets follow
        pickTarget(1);

        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail", sent.getComponent().getPackageName());
        assertEquals("image/svg+xml", sent.getType());
        // The read grant lets the target open the content URI without needing storage permission
        // of its own.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI joins the FileProvider authority, the share root and the cleaned name; the next
        // lines show that this root maps to share under the cache directory.
        assertEquals(Uri.parse("content://com.evritia.skedio.files/share/My_plan_v2.svg"), uri);
        File file = new File(editor.getCacheDir(), "share/My_plan_v2.svg");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<path"));
    }

    @Test
    public void saveToDeviceWaitsForThePermissionAndKeepsTheChosenTransparency() throws Exception {
        export(R.id.fileTypePng, true);
        pickTarget(0);
        // Request code 1 is the code passed back to onRequestPermissionsResult below.
        assertEquals(1, shadowOf(editor).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        File saved = new File(storage.getExportDir(), "My_plan_v2.png");

        // A denial must show the no-permission toast and write no file.
        editor.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(editor.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());

        // The grant is recorded in the shadow application and also passed in the result, so the
        // export runs and writes the transparent PNG.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        editor.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exported: 1"));
        // Transparent: no paper and no grid around the shape
        assertEquals(Color.TRANSPARENT, decode(saved).getPixel(1, 1));
    }

    @Test
    public void galleryEntrySavesThePictureWithItsBackgroundAndScansIt() throws Exception {
        // With a gallery package handling VIEW for PNG, entry 0 saves to the pictures directory
        // and broadcasts a media scan for that file.
        addTarget(Intent.ACTION_VIEW, "image/png", "com.android.gallery3d");
        export(R.id.fileTypePng, false);
        pickTarget(0);

        File picture = new File(storage.getPicturesDir(), "My_plan_v2.png");
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(picture), scan.getData());
        // The export is not transparent, so the corner pixel takes the paper colour of the
        // sketch's style.
        assertEquals(editor.getSketch().getStyle().getPaperColor(), decode(picture).getPixel(1, 1));
    }

    @Test
    public void exportLeftOpenWhileAwayReopensWithTheChoiceOnReturn() {
        AlertDialog dialog = pressShare();
        ((RadioGroup) dialog.findViewById(R.id.fileTypeGroup)).check(R.id.fileTypeSkedio);
        ((CheckBox) dialog.findViewById(R.id.transparentCheckBox)).setChecked(true);

        // Stopping the activity dismisses the dialog; after restart and resume, a new dialog must
        // show with the Skedio type and transparency still chosen.
        controller.pause().stop();
        idle();
        assertFalse(dialog.isShowing());
        controller.restart().resume();
        idle();

        AlertDialog reopened = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reference comparison checks that a new dialog object is shown, not the dismissed
        // one.
        assertTrue(reopened != dialog && reopened.isShowing());
        assertEquals(R.id.fileTypeSkedio,
                ((RadioGroup) reopened.findViewById(R.id.fileTypeGroup)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) reopened.findViewById(R.id.transparentCheckBox)).isChecked());
    }
}
