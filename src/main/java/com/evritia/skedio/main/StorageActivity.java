/*
 * Gives subclasses a SketchStorage obtained in onCreate and released in onDestroy, so getStorage
 * returns null before onCreate runs. onActivityResult and onResume only delegate to the
 * superclass.
 */
package com.evritia.skedio.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evritia.skedio.sketch.SketchStorage;

/**
 * Base class for application activities which use the sketches' storage
 */
public abstract class StorageActivity extends AppCompatActivity {
    private SketchStorage storage;

    public SketchStorage getStorage() {
        return storage;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storage = SketchStorage.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the storage after the superclass has finished its own teardown.
        storage.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
