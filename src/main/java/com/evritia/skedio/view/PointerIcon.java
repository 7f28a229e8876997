/*
 * Sets the hover pointer icon of the sketch view through the Samsung Look SDK's SlookPointerIcon,
 * choosing from drawables indexed by the ICON_ constants. The constructor fills the list in
 * constant order for the chosen style. setIcon acts only when the id changes: it rotates scale
 * icons to the given angle, installs the drawable, and then dispatches a synthetic hover exit
 * followed by a hover enter to the view.
 */
package com.evritia.skedio.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.look.SlookPointerIcon;
import com.evritia.skedio.R;
import com.evritia.skedio.util.RotatableBitmapDrawable;

import java.util.ArrayList;

public class PointerIcon extends SlookPointerIcon {
    public static final int ICON_EMPTY = 1;
    public static final int ICON_MOVE = 2;
    public static final int ICON_SCALE_HORIZONTAL = 3;
    public static final int ICON_SCALE_VERTICAL = 4;
    public static final int ICON_SCALE_DIAGONAL_1 = 5;
    public static final int ICON_SCALE_DIAGONAL_2 = 6;
    public static final int ICON_ROTATE = 7;
    public static final int ICON_DEFAULT = 0;
    /**
     * Used as the metaState of both synthetic hover events.
     */
    public static final int META_FAKE_EVENT = 487667;
    private View sketchView;
    private ArrayList<Drawable> icons;
    /**
     * Id last applied; it starts at ICON_DEFAULT, so a first request for ICON_DEFAULT does
     * nothing.
     */
    private int curIconId;

    public PointerIcon(Context context, View sketchView, int style) {
        this.sketchView = sketchView;
        icons = new ArrayList<Drawable>();
        icons.add(null); // 0 index, used when custom icon is switched off

        // The order of the adds must match the ICON_ values: 1 empty, 2 move, 3–6 the four scale
        // icons, 7 rotate.
        icons.add(context.getResources().getDrawable(R.drawable.ic_empty));
        // For a style other than 0 or 1 only indices 0 and 1 are filled, so a larger id would make
        // icons.get throw IndexOutOfBoundsException.
        if (style == 0) { // light icon set
            icons.add(context.getResources().getDrawable(R.drawable.ic_move_light));
            // Scale icons are rebuilt as RotatableBitmapDrawable from the resource bitmap so
            // setIcon can turn them; the cast needs these resources to load as BitmapDrawable.
            icons.add(new RotatableBitmapDrawable(context.getResources(), ((BitmapDrawable)
                    context.getResources().getDrawable(R.drawable.ic_scale_horizontal_light)).getBitmap()));
            icons.add(new RotatableBitmapDrawable(context.getResources(), ((BitmapDrawable)
                    context.getResources().getDrawable(R.drawable.ic_scale_vertical_light)).getBitmap()));
            icons.add(new RotatableBitmapDrawable(context.getResources(), ((BitmapDrawable)
                    context.getResources().getDrawable(R.drawable.ic_scale_diagonal_1_light)).getBitmap()));
            icons.add(new RotatableBitmapDrawable(context.getResources(), ((BitmapDrawable)
                    context.getResources().getDrawable(R.drawable.ic_scale_diagonal_2_light)).getBitmap()));
            icons.add(context.getResources().getDrawable(R.drawable.ic_rotate_light));
        }
        else if (style == 1) { // default icon set
            icons.add(context.getResources().getDrawable(R.drawable.ic_move));
            icons.add(new RotatableBitmapDrawable(context.getResources(), ((BitmapDrawable)
                    context.getResources().getDrawable(R.drawable.ic_scale_horizontal)).getBitmap()));
            icons.add(new RotatableBitmapDrawable(context.getResources(), ((BitmapDrawable)
                    context.getResources().getDrawable(R.drawable.ic_scale_vertical)).getBitmap()));
            icons.add(new RotatableBitmapDrawable(context.getResources(), ((BitmapDrawable)
                    context.getResources().getDrawable(R.drawable.ic_scale_diagonal_1)).getBitmap()));
            icons.add(new RotatableBitmapDrawable(context.getResources(), ((BitmapDrawable)
                    context.getResources().getDrawable(R.drawable.ic_scale_diagonal_2)).getBitmap()));
            icons.add(context.getResources().getDrawable(R.drawable.ic_rotate));
        }

        curIconId = ICON_DEFAULT; // initially using default cursor
    }

    public void setIcon(MotionEvent event, int iconId, float angle) {
        // Repeat calls with the same id return at once, so a new angle only takes effect on an id
        // change; each id has one shared drawable, so a rotation stays on it for later uses.
        if (iconId != curIconId) {
            curIconId = iconId;
            // Index 0 yields null, which is passed unchanged to setHoverIcon for ICON_DEFAULT.
            Drawable customIcon = icons.get(iconId);

            if (customIcon instanceof RotatableBitmapDrawable) {
                ((RotatableBitmapDrawable) customIcon).setRotation(angle); // rotate icon
            }

            setHoverIcon(sketchView, customIcon); // setting cursor icon
            // Leave and re-enter hover so the new icon is shown right away
            MotionEvent ev1 = MotionEvent.obtain(event.getDownTime(), event.getEventTime() + 1, MotionEvent.ACTION_HOVER_EXIT, event.getX(), event.getY(), META_FAKE_EVENT);
            ev1.setSource(InputDevice.SOURCE_CLASS_POINTER);
            MotionEvent ev2 = MotionEvent.obtain(event.getDownTime(), event.getEventTime() + 2, MotionEvent.ACTION_HOVER_ENTER, event.getX(), event.getY(), META_FAKE_EVENT);
            ev2.setSource(InputDevice.SOURCE_CLASS_POINTER);
            sketchView.dispatchGenericMotionEvent(ev1);
            sketchView.dispatchGenericMotionEvent(ev2);
            // Both events came from MotionEvent.obtain, so they go back to its pool once dispatch
            // returns.
            ev1.recycle();
            ev2.recycle();
        }
    }
}
