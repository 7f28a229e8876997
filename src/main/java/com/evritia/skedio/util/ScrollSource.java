/*
 * Lets a scrollable object report new and old scroll offsets to a listener.
 */
package com.evritia.skedio.util;

public interface ScrollSource {
    void setOnScrollChangedListener(OnScrollChangedListener listener);

    interface OnScrollChangedListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }
}
