/*
 * Defers startup work until multidex is ready, routes shared preferences through
 * ProcessSafePreferences, and lets registered interceptors cancel activity launches.
 * attachBaseContext saves version data through AppUtils.runAsync, installs multidex or disables
 * providers, and then attaches a locale-adjusted context. onCreate stores the singleton and hands
 * the library initialisation to runWhenReady. Below Lollipop, runWhenReady queues work in
 * pendingTasks until installMultiDex clears multiDexPending and posts a drain to the main looper.
 * Subclasses name the app and decide whether the base context is wrapped.
 */
package com.syvano.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import network.ApiConfig;

import appstate.AppStateProvider;

import app.prefs.FeatureStatus;
import app.prefs.MultiProcessBroadcastSender;
import app.prefs.ProcessSafePreferences;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.core.debugpanel.DebugFlags;
import com.syvano.core.debugpanel.PanelPreferences;
import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BaseApplication extends Application implements FeatureStatus, EnabledCheck {
    /**
     * Static so package code can read it through isContextWrapping without the instance; it is
     * false until attachBaseContext stores shouldWrapContext().
     */
    private static boolean contextWrapping;

    private static BaseApplication instance;
    private final Handler mainHandler;
    private final ActivityTracker activityTracker = new ActivityTracker();
    /**
     * Filled by runWhenReady while multidex is pending; the blocking queue accepts offers from any
     * thread, and the drain takes tasks in insertion order.
     */
    private final Queue<Runnable> pendingTasks = new LinkedBlockingQueue<>();
    private final List<ProviderInfo> disabledProviders = new ArrayList<>();
    /**
     * Checked by all four launch overrides; a true result from any entry makes the override return
     * without starting anything.
     */
    private final List<IntentInterceptor> activityInterceptors = new ArrayList<>();

    private AppUtils.ItemAction<String> prefsNameFilter;
    @Nullable
    private String debugMessage;
    private final List<AppUtils.ItemAction<String>> debugMessageObservers = new ArrayList<>();
    /**
     * Set in the initializer below Lollipop and cleared only by installMultiDex; runWhenReady and
     * getSharedPreferences branch on it.
     */
    private boolean multiDexPending;

    {
        mainHandler = new Handler(Looper.getMainLooper());
        multiDexPending = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public abstract String getAppName();
    public abstract boolean shouldWrapContext();

    static boolean isContextWrapping() {
        return contextWrapping;
    }

    /**
     * Called with the base context, so its getSharedPreferences call goes to that context, not to
     * this class's override. Any failure, such as a missing package entry, is swallowed and the
     * stored values stay as last written.
     */
    private void saveVersionInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            SharedPreferences preferences = context.getSharedPreferences("version_preferences", Context.MODE_PRIVATE);
            int currentVersionCode = packageInfo.versionCode;
            long currentVersionFirstInstall = packageInfo.firstInstallTime;
            long currentVersionLastUpdate = packageInfo.lastUpdateTime;
            if (currentVersionLastUpdate > currentVersionFirstInstall
                    && preferences.contains("version_code")) {
                preferences.getInt("version_code", 0);
            }

            // Every run overwrites all three keys with the installed package's values; commit
            // blocks its caller, here the task started through AppUtils.runAsync.
            preferences.edit()
                    .putInt("version_code", currentVersionCode)
                    .putLong("first_install_time", currentVersionFirstInstall)
                    .putLong("last_update_time", currentVersionLastUpdate)
                    .commit();
        } catch (Exception e) {
            // We did not manage to save our version info.
        }
    }

    public final boolean isMultiDexReady() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || !multiDexPending;
    }

    public final void setPrefsNameFilter(BgnBaseActivity activity, AppUtils.ItemAction<String> filter) {
        prefsNameFilter = filter;
        activity.addLifecycleCallbacks(new OnceLifecycleCallbacks<BgnBaseActivity>() {
            @Override
            public void onHostDestroy(@NonNull BgnBaseActivity activity) {
                prefsNameFilter = null;
            }
        });
    }

    /**
     * Gives the supplier passed to ProcessSafePreferences.openPrefs the platform implementation;
     * calling getSharedPreferences there would re-enter the override.
     */
    private SharedPreferences superSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(name, mode);
    }

    private void runPendingTasks() {
        AppUtils.drainQueue(pendingTasks, Runnable::run);
    }

    /**
     * Each of the four helpers only forwards the intent to the interceptor; its boolean decides
     * whether the calling override stops the launch.
     */
    private static boolean interceptStartActivities(Intent activityIntent, IntentInterceptor interceptor) {
        return interceptor.intercept(activityIntent);
    }

    private static boolean interceptStartActivitiesBundle(Intent activityIntent, IntentInterceptor interceptor) {
        return interceptor.intercept(activityIntent);
    }

    private static boolean interceptStartActivity(Intent activityIntent, IntentInterceptor interceptor) {
        return interceptor.intercept(activityIntent);
    }

    private static boolean interceptStartActivityBundle(Intent activityIntent, IntentInterceptor interceptor) {
        return interceptor.intercept(activityIntent);
    }

    /**
     * Reached only when attachBaseContext skips installMultiDex. The query covers this package and
     * this process uid; if anything throws, providers handled before the failure stay disabled and
     * recorded.
     */
    private void disableUnusedProviders(Context context) {
        // Records and disables this package's content providers that are reported as not enabled.
        PackageManager packageManager = context.getPackageManager();
        try {
            List<ProviderInfo> providerInfoList = packageManager.queryContentProviders(
                    context.getPackageName(), android.os.Process.myUid(), 0);

            if (providerInfoList != null) {
                for (ProviderInfo providerInfo : providerInfoList) {
                    if (providerInfo.enabled) continue;

                    ComponentName componentName = new ComponentName(
                            providerInfo.packageName, providerInfo.name);
                    disabledProviders.add(providerInfo);
                    packageManager.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
            }
        } catch (Exception e) {
            // Providers could not be queried or disabled; ignored.
        }
    }

    /**
     * With the default true, attachBaseContext installs multidex on every API level; only a
     * subclass returning false sends pre-Lollipop devices to disableUnusedProviders, where
     * multiDexPending stays set and runWhenReady keeps queueing.
     */
    public boolean isProviderDisableEnabled() {
        return true;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * The flag is cleared before the drain is posted, so runWhenReady runs new tasks at once while
     * earlier queued ones wait for the main looper; a task submitted directly can therefore run
     * before one queued earlier. Called from attachBaseContext, the queued tasks run only after
     * that method returns.
     */
    public final void installMultiDex(Context base) {
        MultiDex.install(base);
        multiDexPending = false;
        mainHandler.post(this::runPendingTasks);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    protected void attachBaseContext(Context base) {
        AppUtils.runAsync(() -> saveVersionInfo(base));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || isProviderDisableEnabled()) {
            installMultiDex(base);
        } else {
            disableUnusedProviders(base);
        }

        // Stored before super.attachBaseContext so isContextWrapping already reports the choice
        // while the wrapped context is attached.
        contextWrapping = shouldWrapContext();
        super.attachBaseContext(LocaleContextWrapper.applyLocale(base, contextWrapping));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // If installMultiDex already ran in attachBaseContext, as it does with the default
        // isProviderDisableEnabled, this block runs synchronously inside onCreate; otherwise it
        // waits in pendingTasks.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                final BaseApplication context = BaseApplication.this;

                // Initialize the AppState provider.
                AppStateProvider.init(context);

                // Initialize our process safe preference wrapper.
                ProcessSafePreferences.init(context);
                MultiProcessBroadcastSender.init(context);

                // Initialize our API configuration class.
                ApiConfig.init(context);
                AppUtils.setWebViewDataSuffix(context);

                // Initialize the panel preferences.
                PanelPreferences.initPreferences(context);
                DebugFlags.initialize(context);
                // Registered last, so the tracker read by getCurrentActivity hears of no activity
                // before this block runs.
                registerActivityLifecycleCallbacks(activityTracker);
            }
        });
    }

    @Override
    public final SharedPreferences getSharedPreferences(String name, int mode) {
        if (multiDexPending) {
            return super.getSharedPreferences(name, mode);
        }

        // Example: once multidex is ready, "settings" opened with MODE_PRIVATE goes to wrap unless
        // isPrefsFile matches it for this package; the same name with MODE_MULTI_PROCESS goes to
        // openPrefs, which receives the platform store as a lazy supplier.
        boolean shared = ((mode & Context.MODE_MULTI_PROCESS) != 0
                || ProcessSafePreferences.isPrefsFile(getPackageName(), name));
        if (shared) {
            return ProcessSafePreferences.openPrefs(this, name,
                    () -> superSharedPreferences(name, mode));
        } else {
            return ProcessSafePreferences.wrap(this, name, super.getSharedPreferences(name,
                    mode), false);
        }
    }

    /**
     * When ready, the runnable runs on the caller's thread before this returns; otherwise it runs
     * later on the main thread from the drain posted by installMultiDex.
     */
    public final void runWhenReady(Runnable runnable) {
        if (isMultiDexReady()) {
            runnable.run();
        } else {
            pendingTasks.offer(runnable);
        }
    }

    @Nullable
    public final BgnBaseActivity getCurrentActivity() {
        return activityTracker.getCurrentActivity();
    }

    /**
     * The message the debug panel shows; nothing in the app sets one.
     */
    @Nullable
    public String getDebugMessage() {
        return debugMessage;
    }

    /**
     * The observer follows the debug message until the activity is destroyed.
     */
    public void observeDebugMessage(BgnBaseActivity activity, AppUtils.ItemAction<String> observer) {
        // Duplicates are kept; each registration adds its own callback, and each callback removes
        // one matching entry on onHostDestroy.
        debugMessageObservers.add(observer);
        activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
            @Override
            public void onHostDestroy(@NonNull BgnBaseActivity host) {
                debugMessageObservers.remove(observer);
            }
        });
    }

    @CallSuper
    public void onDebugPropertyChanged(String propertyName, boolean previousValue, boolean newValue) {
        // Example: propertyName "verbose_logs" passes "verbose_logsdebug_property_changed" to
        // createPrefixedEvent, with user_choice set to newValue. Overrides must call super to keep
        // this event.
        AnalyticsTracker.createPrefixedEvent(this, propertyName + "debug_property_changed")
                .addParam("user_choice", newValue)
                .log();
    }

    // Overrides with filters.
    @Override
    public void startActivities(Intent[] intents) {
        // One intercepted intent cancels the whole array: the method returns before
        // super.startActivities, so no intent starts, including those checked earlier. The bundle
        // overload below follows the same rule.
        for (Intent activityIntent : intents) {
            if (AppUtils.anyMatchReversed(activityInterceptors,
                interceptor -> interceptStartActivities(activityIntent, interceptor))) return;
        }

        super.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        for (Intent activityIntent : intents) {
            if (AppUtils.anyMatchReversed(activityInterceptors,
                interceptor -> interceptStartActivitiesBundle(activityIntent, interceptor))) return;
        }

        super.startActivities(intents, options);
    }

    @Override
    public void startActivity(Intent intent) {
        if (AppUtils.anyMatchReversed(activityInterceptors,
            interceptor -> interceptStartActivity(intent, interceptor))) return;

        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (AppUtils.anyMatchReversed(activityInterceptors,
            interceptor -> interceptStartActivityBundle(intent, interceptor))) return;

        super.startActivity(intent, options);
    }

    /**
     * Removes the first equal entry; removing an interceptor that is not in the list changes
     * nothing.
     */
    public void removeActivityInterceptor(IntentInterceptor interceptor) {
        activityInterceptors.remove(interceptor);
    }

    // Always true preference.
    @Override
    public boolean isEnabled() {
        return true;
    }
}
