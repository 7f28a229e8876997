// Stand-in for the Samsung Look SDK (a pen device's SDK, not served here): the SDK's entry point.
// It acts as a pen device: once initialized it reports the air button menu, and the hover icon
// where the platform can set a view's pointer icon (Android 7.0 on).
package com.samsung.android.sdk.look;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Slook {
    private static final int AIR_BUTTON = 1;
    private static final int HOVER_ICON = 4;

    private boolean initialized;

    public Slook() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        initialized = true;
    }

    /** Whether the given pen feature can be used; none can before initialize. */
    public boolean isFeatureEnabled(int type) {
        if (!initialized) {
            return false;
        }
        switch (type) {
            case AIR_BUTTON:
                return true;
            case HOVER_ICON:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            default:
                return false;
        }
    }
}
