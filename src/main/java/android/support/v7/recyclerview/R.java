package android.support.v7.recyclerview;

/**
 * Holds only compile-time int constants, so any class that reads them keeps a copy of each value;
 * changing a value here takes effect elsewhere only after those classes are recompiled.
 */
public final class R {
    /**
     * Constant ids in no particular numeric order; each name maps to one fixed value, and no two
     * names here share a value.
     */
    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165325;
        public static final int fastscroll_margin = 2131165326;
        public static final int fastscroll_minimum_range = 2131165327;
        public static final int notification_action_icon_size = 2131165347;
        public static final int notification_action_text_size = 2131165348;
        public static final int notification_big_circle_margin = 2131165349;
        public static final int notification_content_margin_start = 2131165350;
        public static final int notification_large_icon_height = 2131165351;
        public static final int notification_large_icon_width = 2131165352;
        public static final int notification_main_column_padding_top = 2131165353;
        public static final int notification_media_narrow_margin = 2131165354;
        public static final int notification_right_icon_size = 2131165355;
        public static final int notification_right_side_padding_top = 2131165356;
        public static final int notification_small_icon_background_padding = 2131165357;
        public static final int notification_small_icon_size_as_large = 2131165358;
        public static final int notification_subtext_size = 2131165359;
        public static final int notification_top_pad = 2131165360;
        public static final int notification_top_pad_large_text = 2131165361;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165335;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165336;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165337;
        public static final int compat_button_inset_horizontal_material = 2131165279;
        public static final int compat_button_inset_vertical_material = 2131165280;
        public static final int compat_button_padding_horizontal_material = 2131165281;
        public static final int compat_button_padding_vertical_material = 2131165282;
        public static final int compat_control_corner_material = 2131165283;
    }

    /**
     * Each int array below is paired with index constants named after it, and those indices are
     * positions within that array.
     */
    public static final class styleable {
        public static final int[] FontFamily = {2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * The indices are not in declaration order: android_fontWeight is 1 and android_fontStyle
         * is 2. Always use the named constant rather than assuming positions.
         */
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968779, 2130968787, 2130968788};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * Eleven entries, so the valid RecyclerView_ indices run from 0 to 10.
         */
        public static final int[] RecyclerView = {16842948, 16842993, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968823, 2130968934, 2130968960, 2130968966};
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }
}
