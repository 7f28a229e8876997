/*
 * Builds a share chooser for either one sketch or a list of sketch references, exports them
 * through SketchStorage in the chosen file type, and hands the result to the picked target.
 * showShareDialog queries activities for the export MIME type, puts either a gallery viewer or a
 * null "save to device" row at index 0, and routes clicks to scanExported, saveToDevice, a
 * note-creation path or a generic send intent. Whether sketchRefs or sketch is set decides batch
 * or single handling in every export path. Most paths report the outcome to the host activity
 * through ShareResultListener, which the constructor forces the activity to implement.
 */
package com.evritia.skedio.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchInfo;
import com.evritia.skedio.sketch.SketchStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BaseShareHelper shows share dialog and shares sketch to any of available applications
 */
public class BaseShareHelper {

    /**
     * Sent as the only tag in the note-creation intent built by shareToEvernote.
     */
    protected final String appName = "Skedio";

    protected PackageManager packageManager;
    protected Activity activity;
    protected SketchStorage storage;
    /**
     * Set only by the list constructor; every export loop checks it before sketch, so it takes
     * precedence and the unused field stays null.
     */
    protected ArrayList<SketchInfo> sketchRefs = null;
    /**
     * Set only by the single-sketch constructor; when both fields are null the export paths throw
     * IllegalStateException, which none of them catch.
     */
    protected SketchDocument sketch = null;
    protected SketchStorage.FileType fileType;
    protected boolean transparent; // SketchStorage exports then draw no background and no grid
    /**
     * Filled by showShareDialog; index 0 holds either a gallery viewer or a null placeholder for
     * the "save to device" row.
     */
    protected List<ResolveInfo> shareTargets = null;
    /**
     * Same object as activity, cast in the private constructor.
     */
    protected ShareResultListener resultListener;  // share result listener



    /**
     * ShareResultListener interface
     * should be implemented by a caller activity to handle results
     * of share and export operations
     */
    interface ShareResultListener
    {
        /**
         * True after at least one file was exported by scanExported or saveToDevice, or after
         * collectUris finished without an exception, even if it added no URI.
         */
        void onShareResult(boolean allMediaFilesExported);
    }


    /**
     * Constructor with single sketch
     */
    public BaseShareHelper(Activity activity, SketchStorage storage, SketchDocument sketch, SketchStorage.FileType fileType, boolean transparent) {
        this(activity, storage);
        this.sketch = sketch;
        this.fileType = fileType;
        this.transparent = transparent;
    }

    /**
     * Constructor with array of sketch references
     */
    public BaseShareHelper(Activity activity, SketchStorage storage, ArrayList<SketchInfo> sketchRefs, SketchStorage.FileType fileType, boolean transparent) {
        this(activity, storage);
        this.sketchRefs = sketchRefs;
        this.fileType = fileType;
        this.transparent = transparent;
    }

    /**
     * The cast runs first, so an activity that does not implement ShareResultListener gets a
     * RuntimeException before any field is assigned.
     */
    private BaseShareHelper(Activity activity, SketchStorage storage) {
        //check if activity implements ShareResultListener and set it as
        //result listener
        try{
            this.resultListener = (ShareResultListener)activity;
        }
        catch(ClassCastException e){
            e.printStackTrace();
            throw new RuntimeException("Activity must implement ShareResultListener");
        }

        this.activity = activity;
        this.storage = storage;
        packageManager = activity.getPackageManager();
    }

    /**
     * Create Uri from File using selected uri type
     *
     * @return if directFileUri is true, returns file uri
     * Otherwise returns content provider content uri
     */
    private Uri toUri(File file, boolean directFileUri) {
        Uri uri;
        if (!directFileUri) {
            // Builds a content URI under the given FileProvider authority; getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured roots.
            uri = FileProvider.getUriForFile(activity, "com.evritia.skedio.files", file);
        }
        else {//direct file URI
            // Plain file URI for targets that are given raw paths instead of content URIs.
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Export sketch and if succeed, add its URI (uri of the file and uri of preview)
     * to uris and previewUris
     *
     * @param directFileUri if true form file uri instead of content uri
     * @throws SketchStorage.NotEnoughMemoryException
     */
    private void addExportedUris(ArrayList<Uri> uris, ArrayList<Uri> previewUris, SketchDocument sketch,
                                 boolean directFileUri) throws SketchStorage.NotEnoughMemoryException {
        // A preview is requested only when the caller supplied a previewUris list; a null result
        // means the export failed and nothing is added.
        SketchStorage.ExportResult pair = storage.exportSketch(sketch, fileType, transparent, previewUris != null, directFileUri);
        if (pair != null) {
            Uri fileUri = toUri(pair.sketchFile, directFileUri);
            if (fileUri != null) {
                // With previews requested and a preview file present, both URIs are added together
                // or neither is; if the export made no preview file, the sketch URI is added
                // alone.
                if ((previewUris != null) && (pair.previewFile != null)) {
                    Uri previewUri = toUri(pair.previewFile, directFileUri);
                    if (previewUri != null) {
                        uris.add(fileUri);
                        previewUris.add(previewUri);
                    }
                }
                else {//no previews
                    uris.add(fileUri);
                }
            }
        }
    }

    /**
     * Scan a single file to make media scanner include it into the list
     *
     * @return true if scanned successfully
     * @throws SketchStorage.NotEnoughMemoryException
     */
    private boolean scanFile(SketchDocument sketch) throws SketchStorage.NotEnoughMemoryException {
        boolean scanned = false;
        // A null file means the export to the pictures directory failed and no broadcast is sent.
        File file = storage.exportToPictures(sketch, fileType, transparent);
        if(file != null) {
            scanned = true;
            // Asks the media scanner to index the new file so gallery apps list it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            this.activity.sendBroadcast(intent);
        }
        return scanned;
    }

    /**
     * Scan exported media file(s) to make them visible to the user
     */
    private void scanExported() {
        String msg = "";
        int exportedCount = 0;
        // Every exit path below shows a toast and calls onShareResult exactly once.
        if(storage.isExternalStorageAvailable()) {
            try{
                if(sketchRefs != null) //many sketches
                {
                    // A load failure throws UnableToLoadException and ends the loop; files already
                    // exported stay in the pictures directory.
                    for (SketchInfo sketchRef : sketchRefs) {
                        SketchDocument sketch = storage.loadSketch(sketchRef.getId());
                        if (scanFile(sketch))
                            ++exportedCount;
                    }
                }
                else { //single sketch
                    if(sketch != null){
                        if(scanFile(sketch))
                            ++exportedCount;
                    }
                    else throw new IllegalStateException();
                }

                if(exportedCount > 0) {
                    // For example, two of three sketches exported gives the text for
                    // R.string.exported, then ": 2", a newline and the pictures directory followed
                    // by "/...".
                    msg = activity.getResources().getString(R.string.exported) + ": " + exportedCount + '\n' + storage.getPicturesDir() + "/...";
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    resultListener.onShareResult(true);
                    return;
                }
                msg = activity.getResources().getString(R.string.export_failed);
            }
            catch (SketchStorage.NotEnoughMemoryException e) {
                e.printStackTrace();
                // Hints the runtime to free memory before the user retries.
                System.gc();
                Toast.makeText(activity, R.string.not_enough_memory_try_again, Toast.LENGTH_LONG).show();
                resultListener.onShareResult(false);
                return;
            }
            catch (SketchStorage.UnableToLoadException e2) {
                msg = activity.getResources().getString(R.string.export_failed);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                resultListener.onShareResult(false);
                return;
            }

        } else
        {
            msg = activity.getResources().getString(R.string.storage_unavailable);
        }

        // Reached when storage is unavailable or when no sketch was exported.
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        resultListener.onShareResult(false);
    }

    /**
     * Query share targets for specified mime type
     *
     * @param mimeType
     * @return list of matching targets
     */
    protected List<ResolveInfo> queryShareTargets(String mimeType) {
        List<ResolveInfo> targets;
        Intent shareIntent;

        // A single sketch, or a list of zero or one, queries ACTION_SEND; a longer list queries
        // ACTION_SEND_MULTIPLE so only activities declaring that action are listed.
        if((sketchRefs == null) || (sketchRefs.size() <= 1))
            shareIntent = new Intent(Intent.ACTION_SEND);
        else
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        shareIntent.setType(mimeType);
        targets = packageManager.queryIntentActivities(shareIntent, 0);
        // Sorts targets by their user-visible label.
        Collections.sort(targets, new ResolveInfo.DisplayNameComparator(packageManager));

        return targets;
    }


    /**
     * Shows share dialog and shares sketch to any of available applications
     */
    public void showShareDialog() {
        String mimeType = SketchStorage.getMimeType(fileType);
        shareTargets = queryShareTargets(mimeType);

        boolean galleryFound = false;
        // The native sketch type skips the gallery lookup, so its first row is always "save to
        // device".
        if((fileType != SketchStorage.FileType.FT_SKEDIO)) {
            Intent imageIntent = new Intent(Intent.ACTION_VIEW);
            imageIntent.setType(mimeType);
            List<ResolveInfo> imageList = packageManager.queryIntentActivities(imageIntent, 0);
            for (ResolveInfo info : imageList) {
                // Only the first viewer whose package name contains either substring is inserted
                // at index 0.
                if (info.activityInfo.packageName.contains("android.gallery") ||
                        info.activityInfo.packageName.contains("Gallery")) {
                    shareTargets.add(0, info);
                    galleryFound = true;
                    break;
                }
            }
        }

        //push "save to device" entry as first element (null)
        if(!galleryFound){
            // The null placeholder is read by the adapter as the "save to device" row and by the
            // click handler as the saveToDevice choice; a gallery row and this row never appear
            // together.
            shareTargets.add(0, null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.share_to));

        final ShareTargetAdapter adapter = (new ShareTargetAdapter(activity, R.layout.share_list_layout,
                shareTargets.toArray(new ResolveInfo[shareTargets.size()])));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                ResolveInfo info = adapter.getItem(which);
                // Index 0 always holds the inserted entry: non-null means gallery, null means save
                // to device.
                if(which == 0) //first entry
                {
                    if(info != null) {//gallery
                        scanExported(); //scan media files to show them in gallery

                    } else {//save to device
                        saveToDevice();
                    }

                } else {//real target
                    if(info != null) {
                        // Targets whose package name contains this substring go through
                        // shareToEvernote instead of the generic intent.
                        if (info.activityInfo.packageName.contains("evernote")) {
                            shareToEvernote();
                        } else {//generic sharing
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            // Packages with this prefix receive file URIs; every other target
                            // receives content URIs.
                            boolean directFileUri = info.activityInfo.packageName.startsWith("com.estrongs.android");
                            // Exports run inside the click callback before the target starts; a
                            // null preview list means no previews are made.
                            collectUris(uris, null, directFileUri);
                            // An empty list, for example after a memory error cleared it, launches
                            // nothing.
                            if (uris.size() > 0) {
                                Intent i = new Intent();
                                // Explicit component, so the chosen activity opens directly
                                // without a system chooser.
                                i.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                // One URI uses ACTION_SEND with a single stream extra; for example
                                // three exported sketches use ACTION_SEND_MULTIPLE with a
                                // parcelable list.
                                if (uris.size() == 1) {
                                    i.setAction(Intent.ACTION_SEND);
                                    i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                                } else {// > 1
                                    i.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                }

                                // Lets the target read the content URIs without holding its own
                                // permission for the provider.
                                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.setType(SketchStorage.getMimeType(fileType));
                                activity.startActivity(i);
                            }
                        }
                    }
                } //real target
            }//onClick
        });// builder.setAdapter
        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * Export sketches and collect their URIs to collection,
     * either as file URIs (if directFileUri is true) or as content URIs
     */
    protected void collectUris(ArrayList<Uri> uris, ArrayList<Uri> previewUris, boolean directFileUri) {
        // Fills uris (and previewUris when given) in the caller's lists; callers decide what to
        // launch from the resulting size.
        String msg = "";
        if(storage.isExternalStorageAvailable()) {
            try{
                if(sketchRefs != null) //many sketches
                {
                    for (SketchInfo sketchRef : sketchRefs) {
                        SketchDocument sketch = storage.loadSketch(sketchRef.getId());
                        addExportedUris(uris, previewUris, sketch, directFileUri);
                    }
                }
                else { //single sketch
                    if(sketch != null){
                        addExportedUris(uris, previewUris, sketch, directFileUri);
                    }
                    else throw new IllegalStateException();
                }
                // Called once the loop ends without an exception, whatever number of URIs was
                // added.
                resultListener.onShareResult(true);

            }
            catch (SketchStorage.NotEnoughMemoryException e) {
                e.printStackTrace();
                System.gc();
                Toast.makeText(activity, R.string.not_enough_memory_try_again, Toast.LENGTH_LONG).show();
                // Clearing keeps callers from launching with a partial batch, since they check for
                // an empty list.
                uris.clear();
                resultListener.onShareResult(false);
                return;
            }
            catch (SketchStorage.UnableToLoadException e2) {
                msg = activity.getResources().getString(R.string.export_failed);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                resultListener.onShareResult(false);
            }

        } else
        {
            msg = activity.getResources().getString(R.string.storage_unavailable);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            resultListener.onShareResult(false);
        }
    }

    /**
     * Share to Evernote app
     * Data sharing is done by file URIs
     */
    protected void shareToEvernote() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Previews are made only for the native file type, so the note gets a viewable image next
        // to the native file.
        ArrayList<Uri> previewUris = null;
        if(fileType == SketchStorage.FileType.FT_SKEDIO)
            previewUris = new ArrayList<Uri>();

        // Always file URIs on this path.
        collectUris(uris, previewUris, true); //file URIs
        if(!uris.isEmpty()) {

            ArrayList<String> tagList = new ArrayList<String>();
            ArrayList<Uri> allUris = new ArrayList<Uri>();
            tagList.add(appName);
            // Preview URIs come before the sketch files in the stream list.
            if (previewUris != null)
                allUris.addAll(previewUris);
            allUris.addAll(uris);

            Intent intent = new Intent();
            intent.setAction("com.evernote.action.CREATE_NEW_NOTE");
            intent.putExtra("TAG_NAME_LIST", tagList);

            // The title is set only in single-sketch mode; list mode sends no title.
            if(sketch != null)
                intent.putExtra(Intent.EXTRA_TITLE, sketch.getInfo().getName());

            intent.putExtra(Intent.EXTRA_STREAM, allUris);
            //grant read access to the URIs
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);

        }
    }


    /**
     * Save sketches to the export directory on device's storage
     */
    public void saveToDevice() {
        String msg = "";
        int permissionWrite = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Request code 1 delivers the answer to the activity's permission callback; this method
        // then returns without exporting or calling onShareResult, so it must be called again once
        // access is granted.
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            return;
        }

        if(storage.isExternalStorageAvailable()) {
            int exportedCount = 0;
            try {
                if(sketchRefs != null) //many sketches
                {
                    for (SketchInfo sketchRef : sketchRefs) {
                        SketchDocument sketch = storage.loadSketch(sketchRef.getId());
                        // exportToFile returns false on a failed export; the sketch is simply left
                        // out of the count.
                        if (storage.exportToFile(sketch, fileType, transparent))
                            ++exportedCount;
                    }
                }
                else { //single sketch
                    if(sketch != null){
                        if(storage.exportToFile(sketch, fileType, transparent))
                            ++exportedCount;
                    }
                    else throw new IllegalStateException();
                }

                if(exportedCount > 0) {
                    // Same message format as scanExported, but pointing at the export directory.
                    msg = activity.getResources().getString(R.string.exported) + ": " + exportedCount + '\n' + storage.getExportDir() + "/...";
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    resultListener.onShareResult(true);
                    return;
                }
                msg = activity.getResources().getString(R.string.export_failed);
            }
            catch (SketchStorage.NotEnoughMemoryException e) {
                e.printStackTrace();
                System.gc();
                Toast.makeText(activity, R.string.not_enough_memory_try_again, Toast.LENGTH_LONG).show();
                resultListener.onShareResult(false);
                return;
            }
            catch (SketchStorage.UnableToLoadException e2) {
                msg = activity.getResources().getString(R.string.export_failed);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                resultListener.onShareResult(false);
                return;
            }

        } else
        {
            msg = activity.getResources().getString(R.string.storage_unavailable);
        }

        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        resultListener.onShareResult(false);
    }




    /**
     * ShareTargetAdapter - class implements share target list
     */
    private class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {

        private Activity    activity;
        private int         layoutId;
        private PackageManager packageManager;

        /**
         * The array becomes the adapter's items, so position matches the index in shareTargets.
         */
        public ShareTargetAdapter(Activity activity, int layoutId, ResolveInfo[] targets) {
            super(activity, layoutId, targets);
            this.activity = activity;
            this.layoutId = layoutId;
            packageManager = this.activity.getPackageManager();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater layoutInflater = this.activity.getLayoutInflater();
            View rowView = layoutInflater.inflate(layoutId, parent, false);
            ImageView actionIcon = (ImageView)rowView.findViewById(R.id.actionIcon);
            TextView actionName = (TextView)rowView.findViewById(R.id.actionName);
            ResolveInfo info = getItem(position);

            // Only the null placeholder at index 0 gets the fixed label and folder icon; every
            // other row shows the target's own label and icon.
            if((position == 0) && (info == null))
            {
                actionName.setText(R.string.save_to_device);
                actionIcon.setImageResource(R.drawable.ic_folder);
            }
            else {
                actionName.setText(info.loadLabel(packageManager));
                actionIcon.setImageDrawable(info.loadIcon(packageManager));
            }

            return rowView;
        } // getView()

    } // ShareTargetAdapter

}
