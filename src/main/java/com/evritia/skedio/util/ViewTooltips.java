/*
 * Shows a view's tooltip text as a short Toast centred on the view horizontally. The Toast goes
 * above the view, or below it when the view sits within one estimated toast height of the screen
 * top. The behaviour can be wired to long-press.
 */
package com.evritia.skedio.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ViewTooltips {

	/**
	 * Reads the content description at press time; the long click is consumed only when text was
	 * shown.
	 */
	public static void attachTooltip(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showTooltip(v, v.getContentDescription());
			}
		});
	}

	public static boolean showTooltip(View view, CharSequence tooltipText) {
	    if (!TextUtils.isEmpty(tooltipText)) {
	        final int[] screenPos = new int[2];
	        final Rect displayFrame = new Rect();
	        view.getLocationOnScreen(screenPos);
	        view.getWindowVisibleDisplayFrame(displayFrame);

	        final Context context = view.getContext();
	        final int viewWidth = view.getWidth();
	        final int viewHeight = view.getHeight();
	        final int viewCenterX = screenPos[0] + viewWidth / 2;
	        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	        // A 48 dp guess at the toast height, converted to pixels by the display density.
	        final int estimatedToastHeight = (int) (48 * context.getResources().getDisplayMetrics().density);

	        final Toast cheatSheet = Toast.makeText(context, tooltipText, Toast.LENGTH_SHORT);
	        final boolean showBelow = screenPos[1] < estimatedToastHeight;

	        // CENTER_HORIZONTAL measures the x offset from the screen centre: a view centred at
	        // x=100 on a 1080-pixel screen gives -440.
	        if (showBelow) {
	            // Show below
	            // Offset is positive because the Y position has already been translated
	            // from the target view by Gravity.TOP.
	            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
	                    viewCenterX - screenWidth / 2, screenPos[1] - displayFrame.top + viewHeight);
	        } else {
	            // Show above.
	            // The Y offset from the top places the toast one estimated toast height
	            // above the target view.
	            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
	                    viewCenterX - screenWidth / 2,
	                    screenPos[1] - displayFrame.top - estimatedToastHeight);
	        }

	        cheatSheet.show();
	        return true;
	    }
	    // Null or empty text shows nothing and returns false.
	    return false;
	}

	public static boolean showContentDescriptionTooltip(View view) {
		return showTooltip(view, view.getContentDescription());
	}
}
