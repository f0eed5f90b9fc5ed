/*
 * Maps each name to a fixed int id as a public static final constant, with no other state or
 * logic, and the ids rise in the same order as the names sort alphabetically.
 */
package com.google.android.material;

public final class R$bool {
  public static final int abc_action_bar_embed_tabs = 0x7f050000;

  public static final int abc_config_actionMenuItemAllCaps = 0x7f050001;

  /**
   * Ids jump from 0x7f050001 to 0x7f05000b here, which leaves nine values undeclared, so one id
   * must never be derived from another by adding an offset.
   */
  public static final int m3_sys_typescale_body_large_text_all_caps = 0x7f05000b;

  public static final int m3_sys_typescale_body_medium_text_all_caps = 0x7f05000c;

  public static final int m3_sys_typescale_body_small_text_all_caps = 0x7f05000d;

  public static final int m3_sys_typescale_display_large_text_all_caps = 0x7f05000e;

  public static final int m3_sys_typescale_display_medium_text_all_caps = 0x7f05000f;

  public static final int m3_sys_typescale_display_small_text_all_caps = 0x7f050010;

  public static final int m3_sys_typescale_headline_large_text_all_caps = 0x7f050011;

  public static final int m3_sys_typescale_headline_medium_text_all_caps = 0x7f050012;

  public static final int m3_sys_typescale_headline_small_text_all_caps = 0x7f050013;

  public static final int m3_sys_typescale_label_large_text_all_caps = 0x7f050014;

  public static final int m3_sys_typescale_label_medium_text_all_caps = 0x7f050015;

  public static final int m3_sys_typescale_label_small_text_all_caps = 0x7f050016;

  public static final int m3_sys_typescale_title_large_text_all_caps = 0x7f050017;

  public static final int m3_sys_typescale_title_medium_text_all_caps = 0x7f050018;

  public static final int m3_sys_typescale_title_small_text_all_caps = 0x7f050019;

  public static final int mtrl_btn_textappearance_all_caps = 0x7f05001a;

  /**
   * The private constructor and the final class together block instances and subclasses, so the
   * constants are read statically, e.g. R$bool.abc_action_bar_embed_tabs.
   */
  private R$bool() {}
}
