/*
 * Fixed integer ids for attributes and dimensions, plus attribute arrays and their index constants
 * for reading styled attributes. A view passes a Styleable array to obtainStyledAttributes and
 * reads each value from the returned TypedArray by the matching index constant. If an attribute is
 * unset, it falls back to the Dimen id of the same name.
 */
package com.evritia.hsvcolorpicker;

public final class ResourceIds {

    /**
     * Ids of single attributes; the Styleable arrays below list them in a fixed order.
     */
    public static final class Attr
    {
        public static final int colorParameter = 2130968695;
        public static final int colorSampleStyle = 2130968698;
        public static final int colorSeekBarStyle = 2130968700;
        public static final int color_pointer_border_width = 2130968702;
        public static final int color_pointer_halo_radius = 2130968703;
        public static final int color_pointer_radius = 2130968704;
        public static final int color_wheel_cursor_halo_width = 2130968705;
        public static final int color_wheel_cursor_thickness = 2130968706;
        public static final int color_wheel_radius = 2130968707;
        public static final int color_wheel_thickness = 2130968708;
    }

    /**
     * Default sizes, read through Resources.getDimensionPixelSize when a layout leaves the
     * matching attribute unset.
     */
    public static final class Dimen
    {
        public static final int activity_horizontal_margin = 2131165258;
        public static final int activity_vertical_margin = 2131165266;
        public static final int barThickness = 2131165268;
        public static final int color_pointer_border_width = 2131165272;
        public static final int color_pointer_halo_radius = 2131165273;
        public static final int color_pointer_radius = 2131165274;
        public static final int color_wheel_cursor_halo_width = 2131165275;
        public static final int color_wheel_cursor_thickness = 2131165276;
        public static final int color_wheel_radius = 2131165277;
        public static final int color_wheel_thickness = 2131165278;
    }

    /**
     * Each index is a position in the array with the same prefix, so reordering an array means
     * renumbering its indexes. For example, ColorWheel_color_wheel_thickness is 6 because
     * Attr.color_wheel_thickness is the seventh entry of ColorWheel.
     */
    public static final class Styleable
    {
        public static final int ColorSample_colorSampleStyle = 0;
        /**
         * Indexes 0 and 1 follow the order colorParameter, then colorSeekBarStyle, in the
         * ColorSeekBar array.
         */
        public static final int ColorSeekBar_colorParameter = 0;
        public static final int ColorSeekBar_colorSeekBarStyle = 1;
        public static final int ColorWheel_color_pointer_border_width = 0;
        public static final int ColorWheel_color_pointer_halo_radius = 1;
        public static final int ColorWheel_color_pointer_radius = 2;
        public static final int ColorWheel_color_wheel_cursor_halo_width = 3;
        public static final int ColorWheel_color_wheel_cursor_thickness = 4;
        public static final int ColorWheel_color_wheel_radius = 5;
        public static final int ColorWheel_color_wheel_thickness = 6;

        public static final int[] ColorSample = new int[] {
                Attr.colorSampleStyle
        };

        public static final int[] ColorSeekBar = new int[] {
                Attr.colorParameter, Attr.colorSeekBarStyle
        };

        /**
         * This order fixes indexes 0 to 6 above, since TypedArray positions follow the array
         * passed in.
         */
        public static final int[] ColorWheel = new int[] {
                Attr.color_pointer_border_width, Attr.color_pointer_halo_radius, Attr.color_pointer_radius,
                Attr.color_wheel_cursor_halo_width, Attr.color_wheel_cursor_thickness, Attr.color_wheel_radius,
                Attr.color_wheel_thickness
        };
    }
}
