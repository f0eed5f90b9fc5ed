/*
 * Maps each name to a fixed int id, one public static final constant per name, with no other state
 * or logic. The ids ascend in the same order as the names sort alphabetically, from 0x7f080101 for
 * the first to 0x7f0802b9 for the last. There are gaps between them, so an id means nothing beyond
 * equality and can't be computed from its neighbour. Each field is a compile-time constant, so
 * Java copies its value into every class that reads it, and those classes must be recompiled if a
 * value changes. For the same reason, the fields can serve as switch case labels.
 */
package com.google.android.material;

public final class R$drawable {
  /**
   * This is the lowest id in the class, so a range check starting anywhere below 0x7f080101 covers
   * no constant declared here.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080101;

  public static final int abc_action_bar_item_background_material = 0x7f080102;

  public static final int abc_btn_borderless_material = 0x7f080103;

  public static final int abc_btn_check_material = 0x7f080104;

  public static final int abc_btn_check_material_anim = 0x7f080105;

  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080106;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080107;

  public static final int abc_btn_colored_material = 0x7f080108;

  public static final int abc_btn_default_mtrl_shape = 0x7f080109;

  public static final int abc_btn_radio_material = 0x7f08010a;

  public static final int abc_btn_radio_material_anim = 0x7f08010b;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08010c;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08010d;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08010e;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08010f;

  public static final int abc_cab_background_internal_bg = 0x7f080110;

  public static final int abc_cab_background_top_material = 0x7f080111;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080112;

  public static final int abc_control_background_material = 0x7f080113;

  public static final int abc_dialog_material_background = 0x7f080114;

  public static final int abc_edit_text_material = 0x7f080115;

  public static final int abc_ic_ab_back_material = 0x7f080116;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080117;

  public static final int abc_ic_clear_material = 0x7f080118;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080119;

  public static final int abc_ic_go_search_api_material = 0x7f08011a;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08011b;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08011c;

  public static final int abc_ic_menu_overflow_material = 0x7f08011d;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08011e;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08011f;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080120;

  public static final int abc_ic_search_api_material = 0x7f080121;

  public static final int abc_ic_voice_search_api_material = 0x7f080122;

  public static final int abc_item_background_holo_dark = 0x7f080123;

  public static final int abc_item_background_holo_light = 0x7f080124;

  public static final int abc_list_divider_material = 0x7f080125;

  public static final int abc_list_divider_mtrl_alpha = 0x7f080126;

  public static final int abc_list_focused_holo = 0x7f080127;

  public static final int abc_list_longpressed_holo = 0x7f080128;

  public static final int abc_list_pressed_holo_dark = 0x7f080129;

  public static final int abc_list_pressed_holo_light = 0x7f08012a;

  public static final int abc_list_selector_background_transition_holo_dark = 0x7f08012b;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f08012c;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f08012d;

  public static final int abc_list_selector_disabled_holo_light = 0x7f08012e;

  public static final int abc_list_selector_holo_dark = 0x7f08012f;

  public static final int abc_list_selector_holo_light = 0x7f080130;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080131;

  public static final int abc_popup_background_mtrl_mult = 0x7f080132;

  public static final int abc_ratingbar_indicator_material = 0x7f080133;

  public static final int abc_ratingbar_material = 0x7f080134;

  public static final int abc_ratingbar_small_material = 0x7f080135;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080136;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080137;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080138;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080139;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f08013a;

  public static final int abc_seekbar_thumb_material = 0x7f08013b;

  public static final int abc_seekbar_tick_mark_material = 0x7f08013c;

  public static final int abc_seekbar_track_material = 0x7f08013d;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f08013e;

  public static final int abc_spinner_textfield_background_material = 0x7f08013f;

  /**
   * The previous constant is 0x7f08013f and this one is 0x7f080142, so 0x7f080140 and 0x7f080141
   * have no name here, and a loop over the id range would hit them.
   */
  public static final int abc_switch_thumb_material = 0x7f080142;

  public static final int abc_switch_track_mtrl_alpha = 0x7f080143;

  public static final int abc_tab_indicator_material = 0x7f080144;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f080145;

  public static final int abc_text_cursor_material = 0x7f080146;

  /**
   * The sequence skips from 0x7f080146 to 0x7f08014a, which leaves three undeclared ids,
   * 0x7f080147 through 0x7f080149.
   */
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f08014a;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f08014b;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08014c;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08014d;

  public static final int abc_textfield_search_material = 0x7f08014e;

  public static final int abc_vector_test = 0x7f08014f;

  /**
   * This ends the widest gap so far: after 0x7f08014f, the 47 ids 0x7f080150 through 0x7f08017e
   * are undeclared in this class.
   */
  public static final int avd_hide_password = 0x7f08017f;

  public static final int avd_show_password = 0x7f080180;

  /**
   * Two ids, 0x7f080181 and 0x7f080182, sit unnamed between the previous constant and this one.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f080183;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080184;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f080185;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080186;

  public static final int btn_radio_off_mtrl = 0x7f080187;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080188;

  public static final int btn_radio_on_mtrl = 0x7f080189;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08018a;

  /**
   * The jump from 0x7f08018a to 0x7f0801cb leaves 64 values undeclared (0x7f08018b through
   * 0x7f0801ca), so neighbouring names in this list are not neighbouring ids.
   */
  public static final int design_fab_background = 0x7f0801cb;

  public static final int design_ic_visibility = 0x7f0801cc;

  public static final int design_ic_visibility_off = 0x7f0801cd;

  public static final int design_password_eye = 0x7f0801ce;

  public static final int design_snackbar_background = 0x7f0801cf;

  /**
   * The previous id is 0x7f0801cf, so 0x7f0801d0 through 0x7f080211 (66 values) have no constant
   * here.
   */
  public static final int ic_clock_black_24dp = 0x7f080212;

  /**
   * This constant is 0x15 above the previous one at 0x7f080212, which leaves 20 ids between them
   * undeclared.
   */
  public static final int ic_keyboard_black_24dp = 0x7f080227;

  public static final int ic_m3_chip_check = 0x7f08022d;

  public static final int ic_m3_chip_checked_circle = 0x7f08022e;

  public static final int ic_m3_chip_close = 0x7f08022f;

  /**
   * Five ids, 0x7f080230 through 0x7f080234, separate this constant from the previous 0x7f08022f.
   */
  public static final int ic_mtrl_checked_circle = 0x7f080235;

  public static final int ic_mtrl_chip_checked_black = 0x7f080236;

  public static final int ic_mtrl_chip_checked_circle = 0x7f080237;

  public static final int ic_mtrl_chip_close_circle = 0x7f080238;

  /**
   * The step from 0x7f080238 to 0x7f08025e skips 37 ids, so the block that starts here can't be
   * reached by counting on from the block above.
   */
  public static final int m3_appbar_background = 0x7f08025e;

  public static final int m3_popupmenu_background_overlay = 0x7f08025f;

  public static final int m3_radiobutton_ripple = 0x7f080260;

  public static final int m3_selection_control_ripple = 0x7f080261;

  public static final int m3_tabs_background = 0x7f080262;

  public static final int m3_tabs_line_indicator = 0x7f080263;

  public static final int m3_tabs_rounded_line_indicator = 0x7f080264;

  public static final int m3_tabs_transparent_background = 0x7f080265;

  /**
   * Exactly one id, 0x7f080266, lies unnamed between the previous constant and this one.
   */
  public static final int material_cursor_drawable = 0x7f080267;

  public static final int material_ic_calendar_black_24dp = 0x7f080268;

  public static final int material_ic_clear_black_24dp = 0x7f080269;

  public static final int material_ic_edit_black_24dp = 0x7f08026a;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f08026b;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f08026c;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f08026d;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f08026e;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f08026f;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080270;

  /**
   * The sequence resumes 0xc above the previous 0x7f080270, so 11 ids are undeclared in between.
   */
  public static final int mtrl_dialog_background = 0x7f08027c;

  public static final int mtrl_dropdown_arrow = 0x7f08027d;

  public static final int mtrl_ic_arrow_drop_down = 0x7f08027e;

  public static final int mtrl_ic_arrow_drop_up = 0x7f08027f;

  public static final int mtrl_ic_cancel = 0x7f080280;

  public static final int mtrl_ic_error = 0x7f080281;

  public static final int mtrl_navigation_bar_item_background = 0x7f080282;

  public static final int mtrl_popupmenu_background = 0x7f080283;

  public static final int mtrl_popupmenu_background_overlay = 0x7f080284;

  public static final int mtrl_tabs_default_indicator = 0x7f080285;

  /**
   * A single id, 0x7f080286, is skipped between 0x7f080285 and this constant.
   */
  public static final int navigation_empty_icon = 0x7f080287;

  /**
   * Four ids, 0x7f080288 through 0x7f08028b, are skipped before this one, while the eleven
   * constants from here to 0x7f080297 run without gaps.
   */
  public static final int notification_action_background = 0x7f08028c;

  public static final int notification_bg = 0x7f08028d;

  public static final int notification_bg_low = 0x7f08028e;

  public static final int notification_bg_low_normal = 0x7f08028f;

  public static final int notification_bg_low_pressed = 0x7f080290;

  public static final int notification_bg_normal = 0x7f080291;

  public static final int notification_bg_normal_pressed = 0x7f080292;

  public static final int notification_icon_background = 0x7f080293;

  public static final int notification_template_icon_bg = 0x7f080294;

  public static final int notification_template_icon_low_bg = 0x7f080295;

  public static final int notification_tile_bg = 0x7f080296;

  public static final int notify_panel_notification_icon_bg = 0x7f080297;

  /**
   * After 0x7f080297 the next named id is 0x7f0802b5, which leaves 29 values undeclared.
   */
  public static final int test_custom_background = 0x7f0802b5;

  /**
   * Two ids, 0x7f0802b6 and 0x7f0802b7, are skipped, and the next constant at 0x7f0802b9 is the
   * highest in the class.
   */
  public static final int tooltip_frame_dark = 0x7f0802b8;

  public static final int tooltip_frame_light = 0x7f0802b9;

  /**
   * The private constructor, together with final, blocks instances and subclasses, so callers read
   * the constants statically, e.g. R$drawable.tooltip_frame_light.
   */
  private R$drawable() {}
}
