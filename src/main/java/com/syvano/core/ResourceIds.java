/*
 * Gives the debug panel's code one place to read its layout ID and view IDs, taken from this
 * package's R class. The private constructor keeps the class from being instantiated.
 */
package com.syvano.core;

/**
 * The debug panel's layout and the views its handler looks up.
 */
public final class ResourceIds {
    /**
     * The ID of the whole panel layout; each of the other fields is a view ID inside it.
     */
    public static final int debugPanelLayout = R.layout.debug_panel;
    public static final int passwordLayout = R.id.debug_password_layout;
    public static final int contentLayout = R.id.debug_content_layout;
    public static final int messageLayout = R.id.debug_message_layout;
    public static final int messageText = R.id.debug_message_text;
    public static final int itemContainer = R.id.debug_item_container;
    public static final int showAdsSwitch = R.id.debug_show_ads_switch;
    public static final int testAdsSwitch = R.id.debug_test_ads_switch;
    public static final int remoteConfigSwitch = R.id.debug_remote_config_switch;
    public static final int premiumSwitch = R.id.debug_premium_switch;
    public static final int passwordEditText = R.id.debug_password_edit_text;

    private ResourceIds() {
    }
}
