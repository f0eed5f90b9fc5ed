/*
 * Keeps a device backup of billing purchases and a subscription state in a private
 * shared-preferences file, and restores it through Android's backup service. initialize sets
 * static flags and, on a background thread, checks the backup API key in the manifest metadata,
 * opens the preferences, wakes any thread blocked in waitForPrefs and requests a restore. The
 * static add, remove, update and load methods share purchaseKeys, prefs and prefsEditor. Writes go
 * through saveString on a background thread under prefsLock and then signal BackupManager. The
 * agent instance registers a SharedPreferencesBackupHelper and reopens the preferences once a
 * restore finishes.
 */
package com.valsalor.analyticsmodule;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class BGNBackupAgent extends BackupAgentHelper {
    /**
     * Guards prefs, prefsEditor and the helper's backup and restore calls, so the preferences file
     * is not committed while the helper copies it.
     */
    private static final Object prefsLock = new Object();
    /**
     * Monitor for the initializing and initialized flags: waitForPrefs waits on it and
     * initialize's background task notifies all waiters.
     */
    private static final Object readyLock = new Object();
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Type purchaseListType = new TypeToken<List<PurchaseInfo>>() {
    }.getType();
    /**
     * Order IDs already queued for storage; addNewPurchases drops a whole batch when any of its
     * order IDs is already here.
     */
    private static final Set<String> purchaseKeys = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set while a requested restore is outstanding, so a second request is logged and dropped
     * until restoreFinished clears it.
     */
    private static final AtomicBoolean restoreInProgress = new AtomicBoolean(false);
    /**
     * updateState skips the write when the new state equals this value.
     */
    private static SubscriptionState subscriptionState = SubscriptionState.UNKNOWN;
    private static String packageName = "";
    private static boolean initializing = false;
    private static boolean initialized = false;
    /**
     * True only when the initializing context implements Configurable and reports enabled; cleared
     * again if the manifest key is empty. Almost every static entry point returns early while it
     * is false.
     */
    private static boolean backupEnabled = false;
    /**
     * Mirrors the manifest allowBackup flag; it is only reported through isAllowBackup and gates
     * no operation here.
     */
    private static boolean allowBackup = false;
    private static SharedPreferences.Editor prefsEditor;
    private static SharedPreferences prefs;
    private static Application application;

    /**
     * Writes one string with a blocking commit on a background thread, then schedules a backup. It
     * does nothing when the package name is empty, backup is off or the editor is not open yet, so
     * a call made before initPrefs has run is lost.
     */
    private static void saveString(@NonNull String key, @NonNull String value) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return;

        if (prefsEditor == null)
            return;

        ThreadUtils.runInBackground(() -> {
            synchronized (prefsLock) {
                // Re-read inside the lock because initPrefs replaces the editor after a restore.
                SharedPreferences.Editor editor = prefsEditor;
                if (editor != null) {
                    editor
                            .putString(key, value)
                            .commit();
                }
            }

            notifyDataChanged(false);
        });
    }

    /**
     * Stores the state name, encoded with StringCodec, under key "b". waitForPrefs runs first on
     * the background thread, so the editor normally exists by the time saveString checks it.
     */
    static void updateState(SubscriptionState state) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || state == null)
            return;

        if (subscriptionState == state)
            return;

        ThreadUtils.runInBackground(() -> {
            waitForPrefs();
            saveString("b", StringCodec.encode(state.name()));
        });
    }

    /**
     * Copies the collection, so later changes to the caller's collection do not affect the queued
     * write.
     */
    static void addPurchases(@NonNull Collection<Purchase> purchases) {
        addNewPurchases(new ArrayList<>(purchases));
    }

    /**
     * Merges purchases into the stored list under key "a". The whole batch is skipped if any order
     * ID is already known; for example, adding orders X and Y after X was stored writes neither.
     */
    private static void addNewPurchases(@NonNull List<Purchase> purchases) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return;

        if (purchases.size() == 0)
            return;

        if (ThreadUtils.containsAnyKey(purchaseKeys, purchases, Purchase::getOrderId))
            return;

        // Keys are recorded before the background write, so a repeat call made before that write
        // runs is already rejected.
        ThreadUtils.transferTo(purchases, purchaseKeys, Purchase::getOrderId);

        ThreadUtils.runInBackground(() -> {
            // loadPurchases returns null when backup is off or a stored entry fails to parse
            // (after clearing everything), and then nothing is written.
            List<Purchase> theList = loadPurchases();
            if (theList != null) {
                theList.addAll(purchases);
                // Re-adds the key of every stored purchase, which refills purchaseKeys after a
                // process restart left it empty.
                ThreadUtils.transferTo(theList, purchaseKeys, Purchase::getOrderId);
            }

            if (theList != null) {
                savePurchases(theList);
            }
        });
    }

    /**
     * Forgets the order IDs right away, then rewrites the stored list without the given purchases
     * on a background thread. removeAll matches entries through Purchase.equals, not through the
     * order ID alone.
     */
    static void removePurchases(@NonNull Collection<Purchase> purchases) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return;

        if (purchases.size() == 0)
            return;

        ThreadUtils.removeKeys(purchaseKeys, purchases, Purchase::getOrderId);

        ThreadUtils.runInBackground(() -> {
            List<Purchase> theList = loadPurchases();
            if (theList != null) {
                theList.removeAll(purchases);

                ThreadUtils.removeKeys(purchaseKeys, purchases, Purchase::getOrderId);
            }

            if (theList != null) {
                savePurchases(theList);
            }
        });
    }

    /**
     * Schedules a backup and asks BackupManager for a restore, off the calling thread.
     */
    public static void requestRestore2() {
        ThreadUtils.runInBackground(() -> notifyDataChanged(true));
    }

    /**
     * Serializes each purchase as its original JSON and signature, encodes the JSON array with
     * StringCodec and stores it under key "a". The same order ID with different acknowledged flags
     * counts as two entries.
     */
    private static void savePurchases(@NonNull Collection<Purchase> purchases) {
        List<PurchaseInfo> purchaseInfoList = new ArrayList<>();

        // Two entries count as the same purchase when getOrderId() is equal and isAcknowledged() is equal.
        ThreadUtils.removeDuplicates(purchases, (p1, p2) ->
                p1.getOrderId().equals(p2.getOrderId())
                        && p1.isAcknowledged() == p2.isAcknowledged());

        ThreadUtils.transferTo(purchases, purchaseInfoList, p -> new PurchaseInfo(p.getOriginalJson(), p.getSignature()));

        String encoded = StringCodec.encode(gson.toJson(purchaseInfoList));

        waitForPrefs();

        saveString("a", encoded);
    }

    // Blocks until the background initialization has finished; never blocks the main thread.
    private static void waitForPrefs() {
        // On the main thread it logs a stack trace in debuggable builds and returns without
        // waiting.
        if (ThreadUtils.isMainThread()) {
            if (BGNMessagingService.isDebuggable()) {
                Logger.debug("BGNBackupAgent", "waitForPrefs called from main thread.", new Throwable());
            }
            return;
        }

        // Checked without the lock and again inside it, so a notifyAll that happens between the
        // two checks does not leave this thread waiting.
        if (initializing && !initialized) {
            synchronized (readyLock) {
                if (initializing && !initialized) {
                    try {
                        // An interrupt ends the wait early and is swallowed.
                        readyLock.wait();
                    } catch (InterruptedException e) {
                        //Ignored.
                    }
                }
            }
        }
    }

    /**
     * Always schedules a backup through the static dataChanged. With restore true it also requests
     * a restore, unless no Application was captured or a restore is already running. Any
     * exception, including one from requestRestore, is swallowed.
     */
    private static void notifyDataChanged(boolean restore) {
        try {
            BackupManager.dataChanged(packageName);
            if (restore) {
                // getAndSet checks and claims the guard in one atomic step, so two concurrent
                // callers cannot both start a restore.
                if (application == null || restoreInProgress.getAndSet(true)) {
                    Logger.info("BGNBackupAgent", "Backup restore is already called and in progress.");
                } else {
                    new BackupManager(application).requestRestore(
                            new RestoreObserver() {
                                @Override
                                public void restoreStarting(int numPackages) {
                                    super.restoreStarting(numPackages);
                                    Logger.info("BGNBackupAgent", ThreadUtils.format("Backup restore is starting with number of packages: %d", numPackages));
                                }

                                @Override
                                public void restoreFinished(int error) {
                                    super.restoreFinished(error);
                                    // Clears the guard whatever the error code; only an error code
                                    // of 0 is logged as success.
                                    restoreInProgress.set(false);
                                    Logger.info("BGNBackupAgent", ThreadUtils.format("Restore finished, success: %s", error == 0));
                                }

                                @Override
                                public void onUpdate(int nowBeingRestored, String currentPackage) {
                                    super.onUpdate(nowBeingRestored, currentPackage);
                                    Logger.info("BGNBackupAgent", ThreadUtils.format("Backup restore onUpdate called with state %1$d on package: %2$s", nowBeingRestored, currentPackage));
                                }
                            });
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Empties the whole preferences file, both the purchase list and the state, then schedules a
     * backup.
     */
    private static void clearPrefs() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return;

        if (prefsEditor == null)
            return;

        ThreadUtils.runInBackground(() -> {
            synchronized (prefsLock) {
                prefsEditor
                        .clear()
                        .commit();

            }

            notifyDataChanged(false);
        });
    }

    /**
     * Forgets all known order IDs, then clears the stored data.
     */
    static void reset() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return;

        purchaseKeys.clear();

        waitForPrefs();

        clearPrefs();
    }

    /**
     * Decodes the state name stored under "b" and applies the newest stored purchase to it.
     * Sorting by purchase time in ascending order puts the newest last; for example, with
     * purchases at times 100 and 250 the one at 250 is applied. Returns UNKNOWN when backup is off
     * or no state is stored.
     */
    static SubscriptionState loadState() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return SubscriptionState.UNKNOWN;

        waitForPrefs();

        String encoded;

        synchronized (prefsLock) {
            encoded = prefs.getString("b", "");
        }

        if (TextUtils.isEmpty(encoded)) {
            return SubscriptionState.UNKNOWN;
        }

        //noinspection ConstantConditions
        SubscriptionState state = SubscriptionState.valueOf(StringCodec.decode(encoded));

        List<Purchase> purchases = loadPurchases();
        if (purchases != null && purchases.size() > 0) {
            Collections.sort(purchases, (p1, p2) -> Long.compare(p1.getPurchaseTime(), p2.getPurchaseTime()));
            state.applyPurchase(purchases.get(purchases.size() - 1));
        }

        return state;
    }

    /**
     * Decodes the list stored under key "a" and rebuilds a Purchase from each entry, keeping
     * stored order. Returns an empty list when nothing is stored, and null when backup is off or
     * any entry fails to parse.
     */
    @Nullable
    static List<Purchase> loadPurchases() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return null;

        waitForPrefs();

        List<Purchase> purchaseList = new ArrayList<>();

        String encoded;

        synchronized (prefsLock) {
            encoded = prefs.getString("a", "");
        }

        if (TextUtils.isEmpty(encoded)) {
            return purchaseList;
        } else {
            Collection<PurchaseInfo> list = new LinkedHashSet<>(gson.<List<PurchaseInfo>>fromJson(
                    StringCodec.decode(encoded), purchaseListType));

            // A parse failure maps the entry to null, which is detected below.
            ThreadUtils.transferTo(list, purchaseList, p -> {
                try {
                    return new Purchase(p.originalJson, p.signature);
                } catch (JSONException ex) {
                    Logger.error("BGNBackupAgent", "Error while parsing subscription info.", ex);
                    return null;
                }
            });
        }

        // A single unparsable entry clears all stored data and makes the call return null.
        if (purchaseList.contains(null)) {
            reset();
            return null;
        }

        // Here duplicates are matched on order ID and auto-renewing flag, unlike the acknowledged
        // flag used when saving.
        ThreadUtils.removeDuplicates(purchaseList, (p1, p2) ->
                p1.getOrderId().equals(p2.getOrderId())
                        && p1.isAutoRenewing() == p2.isAutoRenewing());

        return purchaseList;
    }

    /**
     * False when backup is off, a stored entry is unreadable or the list is empty; it blocks like
     * loadPurchases.
     */
    public static boolean hasPurchases() {
        List<Purchase> purchases = BGNBackupAgent.loadPurchases();
        return purchases != null && purchases.size() > 0;
    }

    /**
     * Captures the Application and its allowBackup flag on every call that passes one; the rest
     * runs once, guarded by readyLock. In debuggable builds the background task throws when the
     * manifest backup key is missing or holds any value other than "unused".
     */
    @SuppressLint("CommitPrefEdits")
    static void initialize(@NonNull Context context) {
        if (context instanceof Application) {
            BGNMessagingService.initialize(context);
            application = (Application) context;
            allowBackup = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
        }

        synchronized (readyLock) {
            if (initializing || initialized)
                return;

            initializing = true;
            // Set under readyLock together with initializing, so only the first caller's context
            // decides it.
            backupEnabled = context instanceof Configurable && ((Configurable) context).isEnabled();
        }

        // Switches to the application context, so the background task keeps no reference to an
        // Activity or Service passed in.
        if (context.getApplicationContext() != context)
            context = context.getApplicationContext();

        packageName = context.getPackageName();

        if (prefs == null || prefsEditor == null) {
            Context finalContext = context;
            ThreadUtils.runInBackground(() -> {
                if (backupEnabled) {
                    boolean throwMissingKey = false;
                    boolean throwInvalidKey = false;
                    synchronized (prefsLock) {
                        String backupKey = "";
                        try {
                            backupKey = finalContext.getPackageManager()
                                    .getPackageInfo(finalContext.getPackageName(),
                                            PackageManager.GET_META_DATA)
                                    .applicationInfo
                                    .metaData
                                    .getString("com.google.android.backup.api_key", "");

                            if (TextUtils.isEmpty(backupKey)) {
                                throwMissingKey = BGNMessagingService.isDebuggable();
                            } else if (!"unused".equals(backupKey)) {
                                throwInvalidKey = BGNMessagingService.isDebuggable();
                            }
                        } catch (Exception e) {
                            if (BGNMessagingService.isDebuggable()) {
                                Logger.debug("BGNBackupAgent", "Exception while initializing backup agent.", e);
                            }
                        }

                        if (throwMissingKey) {
                            throw new IllegalStateException("The application must contain the backup metadata key. For more information, check com.valsalor.analyticsmodule.BGNSubscriberBackupAgent. You can also disable the backup by overriding \"isBackupRequired\" in the BGNApplication class and returning false.");
                        } else if (throwInvalidKey) {
                            throw new IllegalArgumentException("The recent update regarding to Android Backup Service requires the \"unused\" value to be used. Please remove the metadata value in the AndroidManifest.xml of the project and let the library implement it.");
                        }

                        // An empty key reports an error and turns backup off, but initPrefs still
                        // runs.
                        if (TextUtils.isEmpty(backupKey)) {
                            ThreadUtils.reportError(new IllegalStateException("Backup key is not found in AndroidManifest, backup is disabled."));
                            backupEnabled = false;
                        }

                        // initPrefs schedules its own background task, so the preferences open
                        // asynchronously rather than before initialized is set below.
                        initPrefs(finalContext, false);
                    }
                }

                // Runs whether or not backup is enabled, releasing every thread blocked in
                // waitForPrefs.
                synchronized (readyLock) {
                    initialized = true;
                    initializing = false;
                    readyLock.notifyAll();
                }

                // Each completed initialization with backup enabled requests a restore.
                if (backupEnabled) {
                    BGNBackupAgent.requestRestore2();
                }
            });
        }

    }

    /**
     * Opens pref_subscription_data and a fresh editor under prefsLock. With load true it also
     * reads the stored purchases, which runs the parse check that clears data holding an
     * unreadable entry.
     */
    private static void initPrefs(Context context, boolean load) {
        ThreadUtils.runInBackground(() -> {
            synchronized (prefsLock) {
                prefs = context.getSharedPreferences("pref_subscription_data", MODE_PRIVATE);
                prefsEditor = prefs.edit();

                if (load) {
                    loadPurchases();
                }
            }
        });
    }

    public static boolean isAllowBackup() {
        return allowBackup;
    }

    public static boolean isBackupEnabled() {
        return backupEnabled;
    }

    /**
     * Reopens the preferences, so the static handles reflect the file the restore just wrote.
     */
    private void reloadPrefs() {
        initPrefs(getBaseContext(), true);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Logger.info("BGNBackupAgent", "Backup started.");

        // Holding prefsLock keeps saveString and clearPrefs from committing while the helper reads
        // the preferences.
        synchronized (prefsLock) {
            super.onBackup(oldState, data, newState);
        }

        Logger.info("BGNBackupAgent", "Backup finished.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        addHelper("subscription_backup", new SharedPreferencesBackupHelper(getBaseContext(), "pref_subscription_data.xml"));
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Logger.info("BGNBackupAgent", "Restore started.");

        // Same lock as onBackup, so local commits cannot interleave with restored data being
        // written.
        synchronized (prefsLock) {
            super.onRestore(data, appVersionCode, newState);
        }

        Logger.info("BGNBackupAgent", "Restore finished.");
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Logger.info("BGNBackupAgent", "On restoration finished callback.");

        // Reopening runs off the callback thread.
        ThreadUtils.runInBackground(this::reloadPrefs);
    }

    @Keep
    private static class PurchaseInfo {
        @SerializedName("originalJson")
        @Expose
        private String originalJson;

        @SerializedName("signature")
        @Expose
        private String signature;

        public PurchaseInfo(String originalJson, String signature) {
            this.originalJson = originalJson;
            this.signature = signature;
        }

        @Override
        @NonNull
        public String toString() {
            return gson.toJson(this);
        }
    }


}
