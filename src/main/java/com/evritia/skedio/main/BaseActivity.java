package com.evritia.skedio.main;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Base class of the About screen, holding the text views that the screen fills in
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected TextView videoTutorialsTextView;
    protected TextView followUsTextView;
    protected TextView emailUsTextView;
    protected TextView versionTextView;
}
