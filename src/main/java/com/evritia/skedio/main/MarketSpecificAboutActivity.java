/*
 * Sets up the about screen: it builds a Google API client with the Plus API, turns the tutorial,
 * follow and email texts into links, shows a version label and sets up a +1 button. The client
 * connects in onStart and disconnects in onStop, so it is live only while the activity is visible.
 */
package com.evritia.skedio.main;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.evritia.skedio.R;

public class MarketSpecificAboutActivity extends BaseActivity {
    //*******************************************************************************************************************
    // Fields
    //*******************************************************************************************************************
    private PlusOneButton plusOneButton;

    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so onStart always has a client to connect.
        this.apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.plus.Plus.API)
                .build();

        setContentView(R.layout.activity_about);

        this.plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

        this.videoTutorialsTextView = (TextView) this.findViewById(R.id.videoTutorialsTextView);
        this.followUsTextView = (TextView) this.findViewById(R.id.followUsTextView);
        this.emailUsTextView = (TextView) this.findViewById(R.id.emailUsTextView);
        this.versionTextView = (TextView) this.findViewById(R.id.versionTextView);

        Linkify.addLinks(videoTutorialsTextView, Linkify.WEB_URLS);
        Linkify.addLinks(followUsTextView, Linkify.WEB_URLS);
        Linkify.addLinks(emailUsTextView, Linkify.EMAIL_ADDRESSES);

        // Only these two views get a movement method, so only their links respond to taps.
        videoTutorialsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        followUsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Appends the fixed version suffix to the localized label, e.g. "Version 1.8.4-GP".
        this.versionTextView.setText(getString(R.string.version) + " 1.8.4-GP");
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skips disconnect when no connection was made.
        if (this.apiClient.isConnected()) {
            this.apiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the button is set up again each time the activity returns to
        // the foreground.
        this.plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.example.app", 0);
    }
}
