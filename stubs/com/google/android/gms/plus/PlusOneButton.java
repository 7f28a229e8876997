// Stand-in for Google+'s +1 button (a sign-in service, not served here): a plain "+1" button
// that shows in the layout but stays disabled, as no service can record a +1.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
    private final Button button;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        button.setText("+1");
        button.setEnabled(false);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Sets up the button to +1 the given address; without the service it stays disabled. */
    public void initialize(String url, int activityRequestCode) {
        button.setEnabled(false);
    }
}
