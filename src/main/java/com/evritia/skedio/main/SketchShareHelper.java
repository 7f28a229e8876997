/*
 * Exposes BaseShareHelper's two constructors unchanged, one for a single open sketch and one for a
 * list of sketch references; all dialog and export behavior is inherited.
 */
package com.evritia.skedio.main;

import android.app.Activity;

import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.sketch.SketchStorage;

import java.util.ArrayList;

/**
 * SketchShareHelper shows share dialog and shares sketch to any of available applications
 */
public class SketchShareHelper extends BaseShareHelper {

    /**
     * Passes every argument straight to the single-sketch constructor.
     */
    public SketchShareHelper(Activity activity, SketchStorage storage, SketchDocument sketch, SketchStorage.FileType fileType, boolean transparent) {
        super(activity, storage, sketch, fileType, transparent);
    }

    public SketchShareHelper(Activity activity, SketchStorage storage, ArrayList<SketchInfo> sketchRefs,
                             SketchStorage.FileType fileType, boolean transparent) {
        super(activity, storage, sketchRefs, fileType, transparent);
    }
}
