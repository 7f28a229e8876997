// Stand-in for the Samsung Look SDK (a pen device's SDK, not served here): an air button menu on
// a view. show() lists the adapter's items in a plain popup list at the event's point of the view
// and hands the chosen item's object to the listener. With automatic control on, hovering a pen
// over the view with its side button pressed shows the menu too.
package com.samsung.android.sdk.look.airbutton;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;

public class SlookAirButton {
    public interface ItemSelectListener {
        void onItemSelected(View view, int position, Object data);
    }

    private final View parent;
    private final SlookAirButtonAdapter adapter;
    private int gravity = Gravity.RIGHT;
    private boolean autoControl;
    private ItemSelectListener listener;
    private ListPopupWindow popup;

    /**
     * @param uiType the look of the menu; the stand-in has one, a plain list
     */
    public SlookAirButton(View parent, SlookAirButtonAdapter adapter, int uiType) {
        this.parent = parent;
        this.adapter = adapter;
    }

    /** Which side of the event's point the menu opens on (Gravity.LEFT, RIGHT or centred). */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setAutoControlEnabled(boolean enabled) {
        if (enabled != autoControl) {
            autoControl = enabled;
            parent.setOnHoverListener(enabled ? (view, event) -> {
                if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0
                        && (popup == null || !popup.isShowing())) {
                    show(event);
                }
                return false;
            } : null);
        }
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    /** Shows the menu at the event's point of the parent view. */
    public void show(MotionEvent event) {
        if (popup != null) {
            popup.dismiss();
        }
        popup = new ListPopupWindow(parent.getContext());
        popup.setAdapter(adapter);
        popup.setAnchorView(parent);
        popup.setModal(true);

        int width = 0;
        ViewGroup measureParent = new FrameLayout(parent.getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, measureParent);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = Math.max(width, row.getMeasuredWidth());
        }
        popup.setContentWidth(width);

        int x = (int) event.getX();
        int side = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (side == Gravity.LEFT) {
            x -= popup.getWidth();
        } else if (side != Gravity.RIGHT) {
            x -= popup.getWidth() / 2;
        }
        popup.setHorizontalOffset(x);
        // The list drops below the anchor's bottom edge; this lifts its top to the event's point.
        popup.setVerticalOffset((int) event.getY() - parent.getHeight());

        final ListPopupWindow shown = popup;
        popup.setOnItemClickListener((list, row, position, id) -> {
            shown.dismiss();
            if (listener != null) {
                listener.onItemSelected(list, position, adapter.getItem(position).data);
            }
        });
        popup.show();
    }
}
