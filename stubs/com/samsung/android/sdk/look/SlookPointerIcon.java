// Stand-in for the Samsung Look SDK (a pen device's SDK, not served here): sets the icon shown
// while a pointer hovers over a view, through the platform's android.view.PointerIcon.
package com.samsung.android.sdk.look;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.PointerIcon;
import android.view.View;

public class SlookPointerIcon {
    /**
     * Shows the drawable, drawn at its own size with its centre as hot spot, while a pointer
     * hovers over the view; null brings back the system's icon.
     */
    public void setHoverIcon(View view, Drawable icon) {
        if (icon == null) {
            view.setPointerIcon(null);
            return;
        }
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        view.setPointerIcon(PointerIcon.create(bitmap, width / 2f, height / 2f));
    }
}
