package android.support.v7.mediarouter;

/**
 * Nearly every field in the nested classes is a static final int with a literal initializer, which
 * makes it a compile-time constant. Java copies such values into each class that uses them. If a
 * number here changes, any user compiled against the old value keeps the old number until it is
 * recompiled too.
 */
public final class R {

    /**
     * This class holds int constants whose names start with abc_, mr_, search_ and status_. Their
     * values run from 2131755008 to 2131755208 and are all distinct and ascending in declaration
     * order. That range does not overlap drawable's, so any one of these values appears in only one of
     * the two classes.
     */
    public final static class string {
        /**
         * Values in this class run one apart through abc_toolbar_collapse_description. That runs
         * from 2131755008 up to 2131755036, which is 29 entries.
         */
        public static final int abc_action_bar_home_description = 2131755008;
        public static final int abc_action_bar_up_description = 2131755009;
        public static final int abc_action_menu_overflow_description = 2131755010;
        public static final int abc_action_mode_done = 2131755011;
        public static final int abc_activity_chooser_view_see_all = 2131755012;
        public static final int abc_activitychooserview_choose_application = 2131755013;
        public static final int abc_capital_off = 2131755014;
        public static final int abc_capital_on = 2131755015;
        public static final int abc_font_family_body_1_material = 2131755016;
        public static final int abc_font_family_body_2_material = 2131755017;
        public static final int abc_font_family_button_material = 2131755018;
        public static final int abc_font_family_caption_material = 2131755019;
        public static final int abc_font_family_display_1_material = 2131755020;
        public static final int abc_font_family_display_2_material = 2131755021;
        public static final int abc_font_family_display_3_material = 2131755022;
        public static final int abc_font_family_display_4_material = 2131755023;
        public static final int abc_font_family_headline_material = 2131755024;
        public static final int abc_font_family_menu_material = 2131755025;
        public static final int abc_font_family_subhead_material = 2131755026;
        public static final int abc_font_family_title_material = 2131755027;
        public static final int abc_search_hint = 2131755028;
        public static final int abc_searchview_description_clear = 2131755029;
        public static final int abc_searchview_description_query = 2131755030;
        public static final int abc_searchview_description_search = 2131755031;
        public static final int abc_searchview_description_submit = 2131755032;
        public static final int abc_searchview_description_voice = 2131755033;
        public static final int abc_shareactionprovider_share_with = 2131755034;
        public static final int abc_shareactionprovider_share_with_application = 2131755035;
        public static final int abc_toolbar_collapse_description = 2131755036;
        /**
         * The numbering jumps here from 2131755036 to 2131755135. Later jumps come before
         * search_menu_title and status_bar_notification_info_overflow. The numbers in those gaps
         * do not appear in this class, so a new entry must not assume its value will be the
         * previous one plus one.
         */
        public static final int mr_button_content_description = 2131755135;
        public static final int mr_cast_button_connected = 2131755136;
        public static final int mr_cast_button_connecting = 2131755137;
        public static final int mr_cast_button_disconnected = 2131755138;
        public static final int mr_chooser_searching = 2131755139;
        public static final int mr_chooser_title = 2131755140;
        public static final int mr_controller_album_art = 2131755141;
        public static final int mr_controller_casting_screen = 2131755142;
        public static final int mr_controller_close_description = 2131755143;
        /**
         * Unlike the fields around it, this is a blank final with no initializer, so it is not a
         * compile-time constant. Callers read it from this class at run time instead of copying
         * the number into their own code. It therefore cannot be used as a switch case label or an
         * annotation value. Reading it first initializes class string.
         */
        public static final int mr_controller_collapse_group;
        public static final int mr_controller_disconnect = 2131755145;
        /**
         * This is a blank final just like mr_controller_collapse_group. The static block below
         * must assign it exactly once, or the class will not compile.
         */
        public static final int mr_controller_expand_group;
        public static final int mr_controller_no_info_available = 2131755147;
        public static final int mr_controller_no_media_selected = 2131755148;
        public static final int mr_controller_pause = 2131755149;
        public static final int mr_controller_play = 2131755150;
        public static final int mr_controller_stop = 2131755151;
        public static final int mr_controller_stop_casting = 2131755152;
        public static final int mr_controller_volume_slider = 2131755153;
        public static final int mr_system_route_name = 2131755154;
        public static final int mr_user_route_category_name = 2131755155;
        public static final int search_menu_title = 2131755192;
        public static final int status_bar_notification_info_overflow = 2131755208;

        static {
            // These two assignments fill the holes left in the run above. 2131755144 sits between
            // 2131755143 and 2131755145, and 2131755146 sits between 2131755145 and 2131755147.
            // That keeps every value in string distinct and in ascending order. Changing either value
            // here needs only this class recompiled, because callers never inlined it.
            mr_controller_collapse_group = 2131755144;
            mr_controller_expand_group = 2131755146;
        }

    }
    /**
     * This class holds int constants in the range 2131230726 to 2131231282. They are strictly
     * ascending in declaration order with no value repeated, and the range lies wholly below every
     * value in class string.
     */
    public final static class drawable {
        /**
         * Values run one apart from here through abc_vector_test, from 2131230726 to 2131230808,
         * which is 83 entries. After that the numbering jumps to 2131230915.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_mtrl_alpha = 2131230766;
        public static final int abc_list_focused_holo = 2131230767;
        public static final int abc_list_longpressed_holo = 2131230768;
        public static final int abc_list_pressed_holo_dark = 2131230769;
        public static final int abc_list_pressed_holo_light = 2131230770;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
        public static final int abc_list_selector_background_transition_holo_light = 2131230772;
        public static final int abc_list_selector_disabled_holo_dark = 2131230773;
        public static final int abc_list_selector_disabled_holo_light = 2131230774;
        public static final int abc_list_selector_holo_dark = 2131230775;
        public static final int abc_list_selector_holo_light = 2131230776;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public static final int abc_popup_background_mtrl_mult = 2131230778;
        public static final int abc_ratingbar_indicator_material = 2131230779;
        public static final int abc_ratingbar_material = 2131230780;
        public static final int abc_ratingbar_small_material = 2131230781;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
        public static final int abc_seekbar_thumb_material = 2131230787;
        public static final int abc_seekbar_tick_mark_material = 2131230788;
        public static final int abc_seekbar_track_material = 2131230789;
        public static final int abc_spinner_mtrl_am_alpha = 2131230790;
        public static final int abc_spinner_textfield_background_material = 2131230791;
        public static final int abc_switch_thumb_material = 2131230792;
        public static final int abc_switch_track_mtrl_alpha = 2131230793;
        public static final int abc_tab_indicator_material = 2131230794;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
        public static final int abc_text_cursor_material = 2131230796;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230798;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230802;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230803;
        public static final int abc_textfield_default_mtrl_alpha = 2131230804;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_material = 2131230807;
        public static final int abc_vector_test = 2131230808;
        /**
         * Runs of consecutive values restart at several points after this, with jumps between
         * them. Examples are 2131230916 to 2131230934 and 2131231019 to 2131231025. Any code that
         * steps through a range of these values must stay inside one run.
         */
        public static final int ic_audiotrack_dark = 2131230915;
        public static final int ic_audiotrack_light = 2131230916;
        public static final int ic_dialog_close_dark = 2131230934;
        public static final int ic_dialog_close_light = 2131230935;
        /**
         * The collapse frames 00 to 15 are consecutive, so frame n is 2131230951 + n. For example,
         * frame 05 is 2131230956 and frame 15 is 2131230966.
         */
        public static final int ic_group_collapse_00 = 2131230951;
        public static final int ic_group_collapse_01 = 2131230952;
        public static final int ic_group_collapse_02 = 2131230953;
        public static final int ic_group_collapse_03 = 2131230954;
        public static final int ic_group_collapse_04 = 2131230955;
        public static final int ic_group_collapse_05 = 2131230956;
        public static final int ic_group_collapse_06 = 2131230957;
        public static final int ic_group_collapse_07 = 2131230958;
        public static final int ic_group_collapse_08 = 2131230959;
        public static final int ic_group_collapse_09 = 2131230960;
        public static final int ic_group_collapse_10 = 2131230961;
        public static final int ic_group_collapse_11 = 2131230962;
        public static final int ic_group_collapse_12 = 2131230963;
        public static final int ic_group_collapse_13 = 2131230964;
        public static final int ic_group_collapse_14 = 2131230965;
        public static final int ic_group_collapse_15 = 2131230966;
        /**
         * The expand frames 00 to 15 begin right after collapse frame 15, so frame n is 2131230967
         * + n. For example, frame 15 is 2131230982.
         */
        public static final int ic_group_expand_00 = 2131230967;
        public static final int ic_group_expand_01 = 2131230968;
        public static final int ic_group_expand_02 = 2131230969;
        public static final int ic_group_expand_03 = 2131230970;
        public static final int ic_group_expand_04 = 2131230971;
        public static final int ic_group_expand_05 = 2131230972;
        public static final int ic_group_expand_06 = 2131230973;
        public static final int ic_group_expand_07 = 2131230974;
        public static final int ic_group_expand_08 = 2131230975;
        public static final int ic_group_expand_09 = 2131230976;
        public static final int ic_group_expand_10 = 2131230977;
        public static final int ic_group_expand_11 = 2131230978;
        public static final int ic_group_expand_12 = 2131230979;
        public static final int ic_group_expand_13 = 2131230980;
        public static final int ic_group_expand_14 = 2131230981;
        public static final int ic_group_expand_15 = 2131230982;
        public static final int ic_media_pause_dark = 2131231014;
        public static final int ic_media_pause_light = 2131231015;
        public static final int ic_media_play_dark = 2131231016;
        public static final int ic_media_play_light = 2131231017;
        public static final int ic_media_stop_dark = 2131231018;
        public static final int ic_media_stop_light = 2131231019;
        /**
         * The connected frames 00 to 30 come in dark and light pairs that alternate. Frame n dark
         * is 2131231025 + 2n, and light is one more. For example, frame 10 gives 2131231045 and
         * 2131231046, and frame 30 gives 2131231085 and 2131231086. A value computed from a frame
         * number this way holds only while the run has no gaps.
         */
        public static final int ic_mr_button_connected_00_dark = 2131231025;
        public static final int ic_mr_button_connected_00_light = 2131231026;
        public static final int ic_mr_button_connected_01_dark = 2131231027;
        public static final int ic_mr_button_connected_01_light = 2131231028;
        public static final int ic_mr_button_connected_02_dark = 2131231029;
        public static final int ic_mr_button_connected_02_light = 2131231030;
        public static final int ic_mr_button_connected_03_dark = 2131231031;
        public static final int ic_mr_button_connected_03_light = 2131231032;
        public static final int ic_mr_button_connected_04_dark = 2131231033;
        public static final int ic_mr_button_connected_04_light = 2131231034;
        public static final int ic_mr_button_connected_05_dark = 2131231035;
        public static final int ic_mr_button_connected_05_light = 2131231036;
        public static final int ic_mr_button_connected_06_dark = 2131231037;
        public static final int ic_mr_button_connected_06_light = 2131231038;
        public static final int ic_mr_button_connected_07_dark = 2131231039;
        public static final int ic_mr_button_connected_07_light = 2131231040;
        public static final int ic_mr_button_connected_08_dark = 2131231041;
        public static final int ic_mr_button_connected_08_light = 2131231042;
        public static final int ic_mr_button_connected_09_dark = 2131231043;
        public static final int ic_mr_button_connected_09_light = 2131231044;
        public static final int ic_mr_button_connected_10_dark = 2131231045;
        public static final int ic_mr_button_connected_10_light = 2131231046;
        public static final int ic_mr_button_connected_11_dark = 2131231047;
        public static final int ic_mr_button_connected_11_light = 2131231048;
        public static final int ic_mr_button_connected_12_dark = 2131231049;
        public static final int ic_mr_button_connected_12_light = 2131231050;
        public static final int ic_mr_button_connected_13_dark = 2131231051;
        public static final int ic_mr_button_connected_13_light = 2131231052;
        public static final int ic_mr_button_connected_14_dark = 2131231053;
        public static final int ic_mr_button_connected_14_light = 2131231054;
        public static final int ic_mr_button_connected_15_dark = 2131231055;
        public static final int ic_mr_button_connected_15_light = 2131231056;
        public static final int ic_mr_button_connected_16_dark = 2131231057;
        public static final int ic_mr_button_connected_16_light = 2131231058;
        public static final int ic_mr_button_connected_17_dark = 2131231059;
        public static final int ic_mr_button_connected_17_light = 2131231060;
        public static final int ic_mr_button_connected_18_dark = 2131231061;
        public static final int ic_mr_button_connected_18_light = 2131231062;
        public static final int ic_mr_button_connected_19_dark = 2131231063;
        public static final int ic_mr_button_connected_19_light = 2131231064;
        public static final int ic_mr_button_connected_20_dark = 2131231065;
        public static final int ic_mr_button_connected_20_light = 2131231066;
        public static final int ic_mr_button_connected_21_dark = 2131231067;
        public static final int ic_mr_button_connected_21_light = 2131231068;
        public static final int ic_mr_button_connected_22_dark = 2131231069;
        public static final int ic_mr_button_connected_22_light = 2131231070;
        public static final int ic_mr_button_connected_23_dark = 2131231071;
        public static final int ic_mr_button_connected_23_light = 2131231072;
        public static final int ic_mr_button_connected_24_dark = 2131231073;
        public static final int ic_mr_button_connected_24_light = 2131231074;
        public static final int ic_mr_button_connected_25_dark = 2131231075;
        public static final int ic_mr_button_connected_25_light = 2131231076;
        public static final int ic_mr_button_connected_26_dark = 2131231077;
        public static final int ic_mr_button_connected_26_light = 2131231078;
        public static final int ic_mr_button_connected_27_dark = 2131231079;
        public static final int ic_mr_button_connected_27_light = 2131231080;
        public static final int ic_mr_button_connected_28_dark = 2131231081;
        public static final int ic_mr_button_connected_28_light = 2131231082;
        public static final int ic_mr_button_connected_29_dark = 2131231083;
        public static final int ic_mr_button_connected_29_light = 2131231084;
        public static final int ic_mr_button_connected_30_dark = 2131231085;
        public static final int ic_mr_button_connected_30_light = 2131231086;
        /**
         * The connecting frames follow straight on from connected frame 30 with the same pairing.
         * Frame n dark is 2131231087 + 2n, and light is one more. For example, frame 30 gives
         * 2131231147 and 2131231148.
         */
        public static final int ic_mr_button_connecting_00_dark = 2131231087;
        public static final int ic_mr_button_connecting_00_light = 2131231088;
        public static final int ic_mr_button_connecting_01_dark = 2131231089;
        public static final int ic_mr_button_connecting_01_light = 2131231090;
        public static final int ic_mr_button_connecting_02_dark = 2131231091;
        public static final int ic_mr_button_connecting_02_light = 2131231092;
        public static final int ic_mr_button_connecting_03_dark = 2131231093;
        public static final int ic_mr_button_connecting_03_light = 2131231094;
        public static final int ic_mr_button_connecting_04_dark = 2131231095;
        public static final int ic_mr_button_connecting_04_light = 2131231096;
        public static final int ic_mr_button_connecting_05_dark = 2131231097;
        public static final int ic_mr_button_connecting_05_light = 2131231098;
        public static final int ic_mr_button_connecting_06_dark = 2131231099;
        public static final int ic_mr_button_connecting_06_light = 2131231100;
        public static final int ic_mr_button_connecting_07_dark = 2131231101;
        public static final int ic_mr_button_connecting_07_light = 2131231102;
        public static final int ic_mr_button_connecting_08_dark = 2131231103;
        public static final int ic_mr_button_connecting_08_light = 2131231104;
        public static final int ic_mr_button_connecting_09_dark = 2131231105;
        public static final int ic_mr_button_connecting_09_light = 2131231106;
        public static final int ic_mr_button_connecting_10_dark = 2131231107;
        public static final int ic_mr_button_connecting_10_light = 2131231108;
        public static final int ic_mr_button_connecting_11_dark = 2131231109;
        public static final int ic_mr_button_connecting_11_light = 2131231110;
        public static final int ic_mr_button_connecting_12_dark = 2131231111;
        public static final int ic_mr_button_connecting_12_light = 2131231112;
        public static final int ic_mr_button_connecting_13_dark = 2131231113;
        public static final int ic_mr_button_connecting_13_light = 2131231114;
        public static final int ic_mr_button_connecting_14_dark = 2131231115;
        public static final int ic_mr_button_connecting_14_light = 2131231116;
        public static final int ic_mr_button_connecting_15_dark = 2131231117;
        public static final int ic_mr_button_connecting_15_light = 2131231118;
        public static final int ic_mr_button_connecting_16_dark = 2131231119;
        public static final int ic_mr_button_connecting_16_light = 2131231120;
        public static final int ic_mr_button_connecting_17_dark = 2131231121;
        public static final int ic_mr_button_connecting_17_light = 2131231122;
        public static final int ic_mr_button_connecting_18_dark = 2131231123;
        public static final int ic_mr_button_connecting_18_light = 2131231124;
        public static final int ic_mr_button_connecting_19_dark = 2131231125;
        public static final int ic_mr_button_connecting_19_light = 2131231126;
        public static final int ic_mr_button_connecting_20_dark = 2131231127;
        public static final int ic_mr_button_connecting_20_light = 2131231128;
        public static final int ic_mr_button_connecting_21_dark = 2131231129;
        public static final int ic_mr_button_connecting_21_light = 2131231130;
        public static final int ic_mr_button_connecting_22_dark = 2131231131;
        public static final int ic_mr_button_connecting_22_light = 2131231132;
        public static final int ic_mr_button_connecting_23_dark = 2131231133;
        public static final int ic_mr_button_connecting_23_light = 2131231134;
        public static final int ic_mr_button_connecting_24_dark = 2131231135;
        public static final int ic_mr_button_connecting_24_light = 2131231136;
        public static final int ic_mr_button_connecting_25_dark = 2131231137;
        public static final int ic_mr_button_connecting_25_light = 2131231138;
        public static final int ic_mr_button_connecting_26_dark = 2131231139;
        public static final int ic_mr_button_connecting_26_light = 2131231140;
        public static final int ic_mr_button_connecting_27_dark = 2131231141;
        public static final int ic_mr_button_connecting_27_light = 2131231142;
        public static final int ic_mr_button_connecting_28_dark = 2131231143;
        public static final int ic_mr_button_connecting_28_light = 2131231144;
        public static final int ic_mr_button_connecting_29_dark = 2131231145;
        public static final int ic_mr_button_connecting_29_light = 2131231146;
        public static final int ic_mr_button_connecting_30_dark = 2131231147;
        public static final int ic_mr_button_connecting_30_light = 2131231148;
        public static final int ic_mr_button_disabled_dark = 2131231149;
        public static final int ic_mr_button_disabled_light = 2131231150;
        public static final int ic_mr_button_disconnected_dark = 2131231151;
        public static final int ic_mr_button_disconnected_light = 2131231152;
        public static final int ic_mr_button_grey = 2131231153;
        public static final int ic_vol_type_speaker_dark = 2131231209;
        public static final int ic_vol_type_speaker_group_dark = 2131231210;
        public static final int ic_vol_type_speaker_group_light = 2131231211;
        public static final int ic_vol_type_speaker_light = 2131231212;
        public static final int ic_vol_type_tv_dark = 2131231213;
        public static final int ic_vol_type_tv_light = 2131231214;
        public static final int mr_button_connected_dark = 2131231225;
        public static final int mr_button_connected_light = 2131231226;
        public static final int mr_button_connecting_dark = 2131231227;
        public static final int mr_button_connecting_light = 2131231228;
        public static final int mr_button_dark = 2131231229;
        public static final int mr_button_light = 2131231230;
        public static final int mr_dialog_close_dark = 2131231231;
        public static final int mr_dialog_close_light = 2131231232;
        public static final int mr_dialog_material_background_dark = 2131231233;
        public static final int mr_dialog_material_background_light = 2131231234;
        /**
         * This and mr_group_expand are the only blank finals in drawable. They take their values in the
         * static block below, so they stay out of the compile-time constants that callers copy in.
         */
        public static final int mr_group_collapse;
        public static final int mr_group_expand;
        public static final int mr_media_pause_dark = 2131231237;
        public static final int mr_media_pause_light = 2131231238;
        public static final int mr_media_play_dark = 2131231239;
        public static final int mr_media_play_light = 2131231240;
        public static final int mr_media_stop_dark = 2131231241;
        public static final int mr_media_stop_light = 2131231242;
        public static final int mr_vol_type_audiotrack_dark = 2131231243;
        public static final int mr_vol_type_audiotrack_light = 2131231244;
        public static final int notification_action_background = 2131231248;
        public static final int notification_bg = 2131231249;
        public static final int notification_bg_low = 2131231250;
        public static final int notification_bg_low_normal = 2131231251;
        public static final int notification_bg_low_pressed = 2131231252;
        public static final int notification_bg_normal = 2131231253;
        public static final int notification_bg_normal_pressed = 2131231254;
        public static final int notification_icon_background = 2131231255;
        public static final int notification_template_icon_bg = 2131231256;
        public static final int notification_template_icon_low_bg = 2131231257;
        public static final int notification_tile_bg = 2131231258;
        public static final int notify_panel_notification_icon_bg = 2131231259;
        public static final int tooltip_frame_dark = 2131231281;
        public static final int tooltip_frame_light = 2131231282;

        static {
            // These assigned values fill the gap between mr_dialog_material_background_light
            // (2131231234) and mr_media_pause_dark (2131231237). That keeps drawable strictly ascending
            // with no repeats. Dropping either line is a compile error, because a blank static
            // final must be definitely assigned by the end of class initialization.
            mr_group_collapse = 2131231235;
            mr_group_expand = 2131231236;
        }

    }

}
