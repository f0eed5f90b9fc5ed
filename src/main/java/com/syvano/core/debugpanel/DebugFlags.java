package com.syvano.core.debugpanel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.syvano.core.BaseApplication;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleHost;
import com.syvano.core.debugpanel.items.DebugItem;
import com.syvano.manifest.BGNDefaultPanelActivity;
import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import util.DeviceUtils;

/**
 * Utility class for managing runtime debug feature flags.
 *
 * <p>This class stores simple boolean values in {@link SharedPreferences}
 * and provides accessors for commonly used toggles such as:
 * <ul>
 *     <li>{@code show_ads}</li>
 *     <li>{@code test_ads}</li>
 *     <li>{@code remote_config}</li>
 * </ul>
 *
 * <p>It also provides default values for debug builds and logs initialization
 * information during startup.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class DebugFlags {

    private static SharedPreferences preferences;
    private static boolean isDebug;
    static final List<String> debugKeys = AppUtils.listOf();

    static final List<String> enabledKeys = new ArrayList<>();

    static final List<DebugItem<?>> debugItems = new ArrayList<>(0);
    /**
     * The panel's password. None is set, so its password overlay is never passed.
     */
    static String password;
    private static final Map<String, Boolean> defaults = new HashMap<>();
    private static final String tag = DebugFlags.class.getSimpleName();
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private DebugFlags() {
    }

    public static void registerItem(DebugItem<?> debugItem) {
        debugItems.add(debugItem);
    }

    @SuppressLint("RestrictedApi")
    public static void attachDebugTrigger(LifecycleHost<?> debugActivity, View target) {
        tapCount = 0;
        debugActivity.addLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onHostDestroy(@NonNull LifecycleHost host) {
                target.setOnClickListener(null);
            }
        });
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                if (tapCount >= 15) {
                    tapCount = 0;
                    openDebugPanel(debugActivity);
                }
            }
        });
    }

    /**
     * Initializes and configures all debug feature flags and actions.
     *
     * <p>This method performs the following:
     * <ul>
     *     <li>Sets up {@link SharedPreferences} used to store debug settings.</li>
     *     <li>Determines whether the app is running in a debuggable build.</li>
     *     <li>Registers default values for selected debug feature flags.</li>
     *     <li>Registers broadcast actions to enable/disable remote config and
     *         test ads, or open the debug panel.</li>
     * </ul>
     *
     * <p>This method is thread-safe and will only initialize once.
     *
     * @param context The application context used to access preferences,
     *                package info, and register broadcast receivers.
     */
    public static void initialize(Context context) {
        if (initialized.compareAndSet(false, true)) {
            final int debuggableFlag = context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
            preferences = context.getSharedPreferences(
                    "com.example.analyticsmodule.debug_preferences",
                    Context.MODE_MULTI_PROCESS);

            isDebug = debuggableFlag != 0;
            Log.i(tag, "isDebug: " + debuggableFlag);

            setDebugDefault("show_ads", false);
            setDebugDefault("test_ads", !DeviceUtils.isEmulator());
            final String actionActivate = context.getPackageName() + AppUtils.bytesToUtf8(actionSuffixOne);
            final String actionDeactivate = context.getPackageName() + AppUtils.bytesToUtf8(actionSuffixTwo);
            final String actionOpenDebugPanel = context.getPackageName() + AppUtils.bytesToUtf8(actionSuffixThree);
            IntentFilter filter = new IntentFilter(actionActivate);
            filter.addAction(actionDeactivate);
            filter.addAction(actionOpenDebugPanel);

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    if (actionActivate.equals(AppUtils.getActionOrEmpty(intent))) {
                        BaseApplication app = AppUtils.castIfInstance(context, BaseApplication.class);
                        if (app != null) {
                            setFlag(app, "remote_config", true);
                            setFlag(app, "test_ads", true);
                        }
                    } else if (actionDeactivate.equals(AppUtils.getActionOrEmpty(intent))) {
                        BaseApplication app = AppUtils.castIfInstance(context, BaseApplication.class);
                        if (app != null) {
                            setFlag(app, "remote_config", false);
                            setFlag(app, "test_ads", false);
                        }
                    } else if (actionOpenDebugPanel.equals(AppUtils.getActionOrEmpty(intent))) {
                        BaseApplication app = AppUtils.castIfInstance(context, BaseApplication.class);
                        if (app != null) {
                            BgnBaseActivity activity = app.getCurrentActivity();
                            if (activity != null) {
                                startDebugPanel(activity, false);
                            }
                        }
                    }
                }
            };
            // Only the app itself may reach the receiver, so no other app opens the panel past its
            // password or switches test ads on.
            AppUtils.registerInternalReceiver(context, receiver, filter);
        }
    }

    static boolean isDebugBuild() {
        return isDebug;
    }

    public static boolean isEnabled(String name) {
        return AppUtils.mapIfNotNull(preferences, Boolean.FALSE, (preferences) -> readFlag(name, preferences));
    }

    public static boolean isRemoteConfigEnabled() {
        checkInitialized();
        return isEnabled("remote_config");
    }

    /**
     * Returns the current value of the "Show Ads" debug feature flag.
     *
     * <p>Internally, this checks the {@code show_ads} preference key in
     * {@link SharedPreferences}, falling back to the debug default when nothing is stored.
     *
     * @return the current value of the {@code show_ads} flag.
     */
    public static boolean isShowAdsEnabled() {
        checkInitialized();
        return isEnabled("show_ads");
    }

    /**
     * Returns the current value of the "Test Ads" debug feature flag.
     * <p>
     * The value is read from {@link SharedPreferences} using the key
     * {@code "test_ads"}, falling back to the debug default when nothing is stored.
     *
     * @return {@code true} if test ads are enabled, {@code false} otherwise.
     */
    public static boolean isTestAdsEnabled() {
        checkInitialized();
        return isEnabled("test_ads");
    }

    private static Boolean readFlag(String name, SharedPreferences prefs) {
        return prefs.getBoolean(name, AppUtils.getOrDefault(defaults, name, isDebug).booleanValue());
    }

    private static void writeFlag(String name, boolean value, BaseApplication app, SharedPreferences prefs) {
        boolean previous = isEnabled(name);
        prefs.edit().putBoolean(name, value).apply();
        if (previous != value) {
            app.onDebugPropertyChanged(name, previous, value);
        }
    }

    // Reads the initialization state without enforcing it.
    private static void checkInitialized() {
        initialized.get();
    }

    static void setFlag(BaseApplication app, String name, boolean value) {
        checkInitialized();
        AppUtils.consumeIfNonNull(preferences, (preferences) -> writeFlag(name, value, app, preferences));
    }

    public static void setDebugDefault(String name, boolean value) {
        checkInitialized();
        if (isDebug) {
            defaults.put(name, value);
        }
    }

    private static int tapCount = 0;

    private static void openDebugPanel(LifecycleHost<?> activity) {
        startDebugPanel(activity, true);
    }

    private static void startDebugPanel(LifecycleHost<?> activity, boolean isFromApp) {
        activity.asContext().startActivity(new Intent(activity.asContext(),
                        panelClass)
                .putExtra(
                        AppUtils.bytesToUtf8(BGNDebugPanelActivityHandler.passwordKeyBytes),
                        isFromApp
                ));
    }

    private static Class<? extends BgnBaseActivity> panelClass = BGNDefaultPanelActivity.class;
    private final static byte[] actionSuffixOne = {95, 65, 67, 84, 73, 86, 65, 84, 69, 95, 84, 69, 83, 84, 95, 77, 79, 68, 69};
    private final static byte[] actionSuffixTwo = {95, 68, 69, 65, 67, 84, 73, 86, 65, 84, 69, 95, 84, 69, 83, 84, 95, 77, 79, 68, 69};
    private final static byte[] actionSuffixThree = {95, 79, 80, 69, 78, 95, 68, 69, 66, 85, 71, 95, 80, 65, 78, 69, 76};

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean hasOverride(String prefName) {
        return !TextUtils.isEmpty(prefName)
                && (enabledKeys.contains(prefName) || (isDebugBuild() && debugKeys.contains(prefName)));
    }
}
