/*
 * Drives a debug-panel activity. onPreCreate must run first and sets a flag that onCreate checks
 * before it inflates the layout. onCreate picks a contrasting text color from the theme
 * background, binds the registered debug items and four flag switches to DebugFlags, shows an
 * observed debug message, and wires a password field whose row fades out once the typed text
 * matches DebugFlags.password. Each switch change logs an analytics event and writes the new value
 * through DebugFlags.
 */
package com.syvano.core.debugpanel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.ResourceIds;
import com.syvano.core.debugpanel.items.DebugItem;
import com.syvano.utils.AppUtils;
import com.syvano.utils.NullableChain;
import com.google.android.material.internal.TextWatcherAdapter;

import initializer.AppInitializer;

import java.lang.ref.WeakReference;
import java.util.List;

public class BGNDebugPanelActivityHandler {
    /**
     * Host activity; every view lookup, preference read and analytics event in this class goes
     * through it.
     */
    private final BgnBaseActivity activity;
    /**
     * Set only by onPreCreate; onCreate throws IllegalStateException while it is still false.
     */
    private boolean preCreated = false;

    /**
     * readHiddenFlag turns these bytes into a UTF-8 string and uses it as the intent extra key;
     * being public and static, the same key is reachable from outside the class.
     */
    public final static byte[] passwordKeyBytes = {115, 104, 111, 119, 80, 97, 115, 115, 119, 111, 114, 100};

    /**
     * Message container and its text, found in onCreate before updateMessage first runs;
     * updateMessage needs both.
     */
    private View panelView;
    private TextView messageView;

    public BGNDebugPanelActivityHandler(final BgnBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The flag is read before the listener is attached, so the initial setChecked logs nothing.
     * When DebugFlags reports an override, the row is dimmed and its click handler is removed.
     * Otherwise, a tap anywhere on the parent row toggles the switch, which then fires
     * onSwitchChanged.
     */
    private void bindSwitch(CompoundButton debugSwitch, final String prefKey) {
        debugSwitch.setChecked(DebugFlags.isEnabled(prefKey));
        debugSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(prefKey, buttonView, isChecked));
        ViewGroup switchParent = (ViewGroup) debugSwitch.getParent();
        setRowEnabled(debugSwitch, prefKey, DebugFlags.hasOverride(prefKey));
        if (DebugFlags.hasOverride(prefKey)) {
            switchParent.setOnClickListener(null);
            debugSwitch.setChecked(DebugFlags.isEnabled(prefKey));
        } else {
            switchParent.setOnClickListener(v -> toggleSwitch(debugSwitch, v));
        }
    }

    /**
     * Acts on the parent of v, not on v itself, so v must sit inside a ViewGroup. A null or empty
     * prefKey leaves the row untouched. Locked rows are disabled, unclickable, unfocusable and
     * drawn at half opacity; unlocked rows are restored to full opacity.
     */
    public static void setRowEnabled(View v, String prefKey, boolean isLocked) {
        if (TextUtils.isEmpty(prefKey))
            return;

        ViewGroup switchParent = (ViewGroup) v.getParent();
        if (isLocked) {
            switchParent.setEnabled(false);
            switchParent.setClickable(false);
            switchParent.setFocusable(false);
            switchParent.setAlpha(0.5f);
        } else {
            switchParent.setEnabled(true);
            switchParent.setClickable(true);
            switchParent.setFocusable(true);
            switchParent.setAlpha(1f);
        }
    }

    private void onSwitchChanged(final String prefKey, CompoundButton buttonView, boolean isChecked) {
        // Example: prefKey "test_ads" switched off logs "Debug_screen_test_ads_switch_off".
        AnalyticsTracker.createPrefixedEvent(activity, "Debug_screen_" + prefKey + "_switch_" + (isChecked ? "on" : ("off"))).log();
        DebugFlags.setFlag(activity.getBgnApplication(), prefKey, isChecked);
    }

    private static void toggleSwitch(CompoundButton debugSwitch, View ignored) {
        debugSwitch.toggle();
    }

    private static void bindItem(final ViewGroup holder, final SharedPreferences prefs, final DebugItem debugItem) {
        debugItem.bindView(holder, prefs);
    }

    /**
     * Button and switch widgets extend TextView and are recolored too; any other view is skipped.
     */
    private static void applyTextColor(@ColorInt final int textColor, final View v) {
        if (v instanceof TextView) ((TextView) v).setTextColor(textColor);
    }

    private static Boolean readHiddenFlag(final Intent intent) {
        // A missing extra yields true, so the password row stays visible unless the intent
        // explicitly carries false.
        return intent.getBooleanExtra(AppUtils.bytesToUtf8(passwordKeyBytes), true);
    }

    private void updateMessage(final String msg) {
        AppInitializer.ensureInitialized();
        // Null or empty text hides the whole panel with GONE; any other text is shown and makes
        // the panel visible.
        if (!TextUtils.isEmpty(msg)) {
            messageView.setText(msg);
            com.syvano.utils.ViewUtils.setVisible(panelView);
        } else {
            com.syvano.utils.ViewUtils.setGone(panelView);
        }
    }

    public void onCreate() {
        if (!this.preCreated)
            throw new IllegalStateException("onPreCreate must be called before onCreate in debug activity " +
                    "from BGNDebugPanelActivityHandler.");

        AppInitializer.ensureInitialized();

        activity.setContentViewWithViews(ResourceIds.debugPanelLayout,
                false,
                ResourceIds.passwordLayout,
                ResourceIds.contentLayout);

        // Fallback background, used when the theme has no colorBackground attribute.
        @ColorInt int textColor = 0xFFFAFAFA;

        // Pick a dark or light text color from the theme's background color.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        if (theme.resolveAttribute(android.R.attr.colorBackground,
                typedValue,
                true))
            textColor = typedValue.data;

        // A luminance above 0.6 means a light background, so dark text is used. Example: the
        // fallback 0xFFFAFAFA has a luminance of about 0.96, which gives 0xFF363636; a black
        // background (0.0) gives white text. The same flag is passed to setLightStatusBar.
        boolean isTextColorDark = ColorUtils.calculateLuminance(textColor) > 0.6;
        textColor = isTextColorDark ? 0xFF363636 : 0xFFFFFFFF;

        View rootView = activity.getWindow().getDecorView();
        com.syvano.utils.ViewUtils.setLightStatusBar(rootView, isTextColorDark);
        panelView = activity.findViewById(ResourceIds.messageLayout);
        messageView = activity.findViewById(ResourceIds.messageText);

        // The support and platform action bars are each hidden, but only if present.
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().hide();
        if (activity.getActionBar() != null)
            activity.getActionBar().hide();

        List<DebugItem<?>> debugItemList = DebugFlags.debugItems;
        // Items are bound before the recolor pass below, so their views also pick up the chosen
        // text color.
        if (debugItemList.size() > 0) {
            ViewGroup container = activity.findViewById(ResourceIds.itemContainer);
            // All items share one private preferences file, which is handed to each item's
            // bindView.
            final SharedPreferences prefs = activity.getSharedPreferences("com.example.analyticsmodule.debug_preferences", Context.MODE_PRIVATE);
            AppUtils.forEachItem(debugItemList, debugItem -> bindItem(container, prefs, debugItem));
        }

        final int itemTextColor = textColor;
        // Walks the whole decor view and recolors every TextView descendant, including the
        // switches bound below.
        com.syvano.utils.ViewUtils.forEachDescendant(activity.getWindow().getDecorView(), view -> applyTextColor(itemTextColor, view));

        // Each switch is keyed by the DebugFlags name it both reads and writes.
        bindSwitch(activity.findViewById(ResourceIds.showAdsSwitch), "show_ads");
        bindSwitch(activity.findViewById(ResourceIds.testAdsSwitch), "test_ads");
        bindSwitch(activity.findViewById(ResourceIds.remoteConfigSwitch), "remote_config");
        bindSwitch(activity.findViewById(ResourceIds.premiumSwitch), "premium");

        // Shows the current message now, then registers updateMessage, with this activity as
        // owner, for later changes.
        updateMessage(activity.getBgnApplication().getDebugMessage());
        activity.getBgnApplication().observeDebugMessage(activity, this::updateMessage);

        final EditText passwordField = activity.findViewById(ResourceIds.passwordEditText);
        final View passwordRow = activity.findViewById(ResourceIds.passwordLayout);
        // A null intent also falls back to true; only an explicit false extra hides the password
        // row and logs the hidden event.
        final boolean isHidden = NullableChain.of(activity.getIntent())
                .map(BGNDebugPanelActivityHandler::readHiddenFlag)
                .orElse(true);
        if (!isHidden) {
            passwordRow.setVisibility(View.GONE);
            AnalyticsTracker.createPrefixedEvent(activity, "Debug_screen_password_hidden").log();
        }

        passwordField.addTextChangedListener(new TextWatcherAdapter() {
            // Latches after the first match, so later edits that match again do nothing.
            private boolean entered = false;

            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                // The whole field text must equal DebugFlags.password exactly.
                if (editable.toString().equals(DebugFlags.password) && !entered) {
                    entered = true;
                    final InputMethodManager inputMethodManager = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hide the keyboard.
                    WeakReference<ResultReceiver> ultraLazyReceiver = new WeakReference<>(new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            // If the IME reports that the keyboard was left showing, a second hide
                            // is issued on the main looper.
                            if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                                inputMethodManager.hideSoftInputFromWindow(
                                        passwordField.getWindowToken(),
                                        0);
                            }
                        }
                    });
                    // The receiver is passed with this first hide request so that the retry above
                    // can run.
                    inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(),
                            0,
                            ultraLazyReceiver.get());

                    com.syvano.utils.ViewUtils.fadeOut(passwordRow);
                    AnalyticsTracker.createPrefixedEvent(activity, "Debug_screen_password_entered").log();
                }
            }
        });
    }

    /**
     * Logs the screen view and sets preCreated; it must be called before onCreate.
     */
    public void onPreCreate() {
        AnalyticsTracker.createPrefixedEvent(activity, "Debug_screen_view").log();
        activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
            @Override
            public void onHostDestroy(BgnBaseActivity baseActivity) {
            }
        });
        preCreated = true;
    }
}
