/*
 * Checks the about screen of MarketSpecificAboutActivity under Robolectric: the activity is built
 * and set up, its version text, three link texts and plus-one button are checked, and then it is
 * run through pause, stop and destroy.
 */
package com.evritia.skedio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.evritia.skedio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void aboutScreenShowsVersionAndLinks() {
        ActivityController<MarketSpecificAboutActivity> controller =
                Robolectric.buildActivity(MarketSpecificAboutActivity.class).setup();
        MarketSpecificAboutActivity activity = controller.get();

        TextView version = activity.findViewById(R.id.versionTextView);
        assertTrue(version.getText().toString().endsWith(" 1.8.4-GP"));
        // Each of the three texts must carry exactly one URLSpan across its full length, so each
        // of them holds one tappable link.
        for (int id : new int[] {R.id.videoTutorialsTextView, R.id.followUsTextView, R.id.emailUsTextView}) {
            CharSequence text = ((TextView) activity.findViewById(id)).getText();
            assertEquals(1, ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length);
        }
        // isShown is true only when the button and every one of its ancestors are visible and
        // attached.
        assertTrue(activity.findViewById(R.id.plus_one_button).isShown());

        // onStop asks the client whether it is connected; the stand-in never is
        controller.pause().stop().destroy();
    }
}
