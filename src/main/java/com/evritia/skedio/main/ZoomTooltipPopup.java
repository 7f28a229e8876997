package com.evritia.skedio.main;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evritia.skedio.R;

/**
 * Shows the zoom level as "NNN%" at the top centre of the sketch view for a moment after each zoom
 * step. It can show only while hover is enabled, that is while the view's surface exists.
 */
public class ZoomTooltipPopup {
    private static final long SHOW_MILLIS = 1000;

    private View anchor;
    private TextView label;
    private PopupWindow popup;
    private int offsetY;
    private boolean hoverEnabled;

    private Runnable hide = new Runnable() {
        @Override
        public void run() {
            popup.dismiss();
        }
    };

    public ZoomTooltipPopup(SketchEditorActivity activity, View anchor) {
        this.anchor = anchor;
        label = (TextView) activity.getLayoutInflater().inflate(R.layout.zoom_tooltip, null);
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setTouchable(false);
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setHoverEnabled(boolean enabled) {
        hoverEnabled = enabled;
    }

    public void showPercent(int percent) {
        label.setText(percent + "%");
        if (hoverEnabled) {
            if (!popup.isShowing()) {
                popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offsetY);
            }
            // Each step keeps the popup up for another moment
            anchor.removeCallbacks(hide);
            anchor.postDelayed(hide, SHOW_MILLIS);
        }
    }

    public void dismiss() {
        anchor.removeCallbacks(hide);
        popup.dismiss();
    }
}
