// Stand-in for the Samsung Look SDK (a pen device's SDK, not served here): the items of an air
// button menu, given to the plain popup list that SlookAirButton shows as one row each (icon and
// text).
package com.samsung.android.sdk.look.airbutton;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SlookAirButtonAdapter extends BaseAdapter {
    private final ArrayList<AirButtonItem> items;

    public SlookAirButtonAdapter(ArrayList<AirButtonItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AirButtonItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        AirButtonItem item = items.get(position);
        row.setText(item.description);
        row.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
        row.setCompoundDrawablePadding(row.getPaddingLeft());
        return row;
    }

    /** One menu entry: its icon, its text, and the object handed to the listener on selection. */
    public static class AirButtonItem {
        final Drawable image;
        final String description;
        final Object data;

        public AirButtonItem(Drawable image, String description, Object data) {
            this.image = image;
            this.description = description;
            this.data = data;
        }
    }
}
