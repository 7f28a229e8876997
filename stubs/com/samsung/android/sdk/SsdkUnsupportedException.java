// Stand-in for the Samsung Look SDK (a pen device's SDK, not served here): the exception the SDK
// throws when the device cannot run it. The stand-in runs everywhere, so it is never thrown here.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    /**
     * @param message why the SDK cannot run
     * @param type the kind of failure
     */
    public SsdkUnsupportedException(String message, int type) {
        super(message);
    }
}
