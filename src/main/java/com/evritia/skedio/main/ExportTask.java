package com.evritia.skedio.main;

import android.app.Activity;

import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchStorage;

/**
 * Exports the edited sketch through SketchShareHelper: start() offers the share targets, and
 * startAfterPermission() saves to the device once WRITE_EXTERNAL_STORAGE (request code 1) is
 * granted.
 */
public class ExportTask {

    private final SketchShareHelper shareHelper;

    public ExportTask(Activity activity, SketchStorage storage, SketchDocument sketch,
                      SketchStorage.FileType fileType, boolean transparent) {
        shareHelper = new SketchShareHelper(activity, storage, sketch, fileType, transparent);
    }

    public void start() {
        shareHelper.showShareDialog();
    }

    public void startAfterPermission() {
        shareHelper.saveToDevice();
    }
}
