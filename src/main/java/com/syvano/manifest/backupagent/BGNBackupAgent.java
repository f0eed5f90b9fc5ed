/*
 * Stores subscription purchases, a subscription state and a set of order ids in the private
 * "pref_subscription_data" preferences, and lets the Android Backup Service back them up and
 * restore them through a SharedPreferencesBackupHelper. init records the package name and the
 * enabled flag, then a worker runs loadBackupConfig, which checks the manifest backup key, loads
 * the preferences, wakes threads blocked in waitForPrefs and requests a restore. Reads and writes
 * call waitForPrefs first, so worker threads wait for initialization to finish. Writes go through
 * putAsync and writePref, which commits under prefsLock and then reports a data change to
 * BackupManager. The agent callbacks hold the same lock, and onRestoreFinished reloads the
 * preferences.
 */
package com.syvano.manifest.backupagent;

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
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.android.billingclient.api.Purchase;
import com.syvano.analytics.CrashReporter;
import com.syvano.core.EnabledCheck;
import com.syvano.purchases.AnalyticsTracker;
import com.syvano.utils.AppUtils;
import com.syvano.webservice.AesCrypto;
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import common.JsonHelper;
import util.Logger;

/**
 * Lightweight storage handler for subscription information, stored in the
 * "pref_subscription_data" shared preferences and backed up through the Android Backup Service.
 *
 * The application tag must contain the backup metadata key with the value "unused":<br>
 * <pre> {@code
 * <meta-data
 *     android:name="com.google.android.backup.api_key"
 *     android:value="unused" />
 * }</pre>
 * The backup can be disabled by overriding "isBackupRequired" in the BGNApplication class and returning false.
 */
public class BGNBackupAgent extends BackupAgentHelper {
	@Keep
	private static class PurchaseInfo {
		@Expose
		@SerializedName("originalJson")
		private String originalJson;
		@Expose
		@SerializedName("signature")
		private String signature;

		public PurchaseInfo(String originalJson, String signature) {
			this.originalJson = originalJson;
			this.signature = signature;
		}

		@NonNull
		@Override
		public String toString() {
			return gson.toJson(this);
		}
	}

	/**
	 * Set together by loadPrefs under prefsLock and null until it first runs; putAsync drops
	 * writes while the editor is still null.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	/**
	 * prefsLock guards preference access and the backup and restore callbacks; initLock guards the
	 * initializing and initialized flags and is the monitor that waitForPrefs waits on.
	 */
	private static final Object prefsLock = new Object();
	private static final Object initLock = new Object();
	private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	private static final Type purchaseListType = new TypeToken<List<PurchaseInfo>>(){}.getType();
	/**
	 * Order ids already handed to putSubscriptionsList, updated at once on the caller's thread so
	 * a repeated call returns before the stored list is even read.
	 */
	private static final Set<String> subscriptionKeys = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Set when notifyDataChanged starts a restore and cleared in restoreFinished, so only one
	 * requestRestore runs at a time.
	 */
	private static final AtomicBoolean restoreInProgress = new AtomicBoolean();

	/**
	 * Last state passed to setState; it is compared by reference to skip writing a state that has
	 * not changed.
	 */
	private static AnalyticsTracker currentState = AnalyticsTracker.getUnknownState();
	/**
	 * Empty until init runs; setState and isEnabled treat an empty name as not initialized.
	 */
	private static String packageName = "";
	private static boolean initializing = false;
	private static boolean initialized = false;
	private static boolean backupEnabled = false;
	private static Application application;
	/**
	 * Filled lazily by getSubscriptionKeys; null means the stored "c" value has not been read
	 * successfully yet.
	 */
	private static Set<String> cachedKeys;

	/**
	 * With forceLoadData the stored list is re-read while prefsLock is held; Java monitors are
	 * reentrant, so the nested synchronized block in getSubscriptions does not deadlock.
	 */
	private static void loadPrefs(Context context, boolean forceLoadData) {
		synchronized (prefsLock) {
			// Init prefs.
			prefs = context.getSharedPreferences("pref_subscription_data", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();

			// Optional load/cache data.
			if (forceLoadData) getSubscriptions();
		}
	}

	/**
	 * Used internally by the library.
	 * DO NOT USE ON YOUR OWN!
	 *
	 * @param state The subscription state to be set.
	 */
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public static void setState(AnalyticsTracker state) {
		// A state set before init is dropped.
		if (TextUtils.isEmpty(packageName)) return;
		if (state != null && currentState != state) {
			currentState = state;

			// Written on a worker because writeState calls waitForPrefs, which may block.
			AppUtils.runAsync(() -> writeState(state));
		}
	}

	/**
	 * Commits on the calling worker thread; putString with a null value removes the key, which is
	 * how clearSubscriptions deletes "a". The backup notice is sent after leaving the lock.
	 */
	private static void writePref(String key, String value) {
		synchronized (prefsLock) {
			if (prefsEditor != null) prefsEditor.putString(key, value).commit();
		}

		notifyDataChanged(false);
	}

	private static void writeState(AnalyticsTracker state) {
		waitForPrefs();
		// Key "b" holds the encrypted enum name; getState reverses this with decrypt and valueOf.
		putAsync("b", AesCrypto.encrypt(state.name()));
	}

	/**
	 * Used internally by the library.
	 * DO NOT USE ON YOUR OWN!
	 *
	 * @param purchases The set of subscriptions to be added.
	 */
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public static void putSubscriptions(@NonNull Collection<Purchase> purchases) {
		// The ArrayList copy is what the async job later reads, so changes the caller makes to its
		// own collection afterwards do not reach it.
		putSubscriptionsList(new ArrayList<>(purchases));
	}

	/**
	 * Runs on a worker: it reads the stored list, appends the new purchases, and saves;
	 * saveSubscriptions then drops entries with the same order id and acknowledged flag.
	 */
	private static void addSubscriptionsInternal(List<Purchase> purchases) {
		List<Purchase> actives = getSubscriptions();
		actives.addAll(purchases);

		AppUtils.mapInto(actives, subscriptionKeys, Purchase::getOrderId);
		saveSubscriptions(actives);
	}

	private static void putSubscriptionsList(@NonNull List<Purchase> purchases) {
		if (!isEnabled()) return;
		if (purchases.size() == 0) return;
		// Skips the whole write when every order id is already known; for example, putting a
		// purchase with order id X a second time returns here.
		if (AppUtils.containsAllMapped(subscriptionKeys, purchases, Purchase::getOrderId)) return;

		if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent",
				"putSubscriptions: Called.", new Throwable());

		// Keys are recorded before the async write starts, so a second call right after this one
		// is skipped even if the first write has not finished.
		AppUtils.mapInto(purchases, subscriptionKeys, Purchase::getOrderId);
		AppUtils.runAsync(() -> addSubscriptionsInternal(purchases));
	}

	/**
	 * Runs on a worker; it saves only when a list was read.
	 */
	private static void removeSubscriptionsInternal(Collection<Purchase> purchases) {
		List<Purchase> actives = getSubscriptions();
		if (actives != null) {
			actives.removeAll(purchases);

			AppUtils.copyMatchingSafely(subscriptionKeys, purchases, Purchase::getOrderId);
		}

		if (actives != null) saveSubscriptions(actives);
	}

	private static boolean isEnabled() {
		// True only after init has set the package name and while backup has not been disabled by
		// the application or by loadBackupConfig.
		return !TextUtils.isEmpty(packageName) && backupEnabled;
	}

	/**
	 * Used internally by the library.
	 * DO NOT USE ON YOUR OWN!
	 *
	 * @param purchases The purchases to remove from the set.
	 */
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public static void removeSubscriptions(@NonNull Collection<Purchase> purchases) {
		if (!isEnabled()) return;
		if (purchases.size() == 0) return;

		if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent",
				"removeSubscriptions: Called.", new Throwable());

		AppUtils.copyMatchingSafely(subscriptionKeys, purchases, Purchase::getOrderId);
		AppUtils.runAsync(() -> removeSubscriptionsInternal(purchases));
	}

	/**
	 * Used internally by the library.
	 * DO NOT USE ON YOUR OWN!
	 */
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public static void clearSubscriptions() {
		if (!isEnabled()) return;

		if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent",
				"clearSubscribeInformation: Called.", new Throwable());

		// Only the in-memory keys and the stored list "a" are cleared; the state "b" and the key
		// set "c" stay as they are.
		subscriptionKeys.clear();
		waitForPrefs();

		// A null value makes writePref remove the "a" entry.
		putAsync("a", null);
	}

	/**
	 * Call a request to restore the subscription backup.
	 */
	public static void requestRestore() {
		// The restore request runs on a worker; restoreData asks notifyDataChanged to also start a
		// restore.
		AppUtils.runAsync(BGNBackupAgent::restoreData);
	}

	private static void restoreData() {
		notifyDataChanged(true);
	}

	/**
	 * Used internally by the library.
	 * DO NOT USE ON YOUR OWN!
	 */
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public static AnalyticsTracker getState() {
		// Returns the unknown state when disabled or when nothing is stored under "b"; otherwise
		// the stored enum name, with the newest stored purchase attached.
		if (!isEnabled()) return AnalyticsTracker.getUnknownState();

		waitForPrefs();
		String state;
		synchronized (prefsLock) {
			state = prefs.getString("b", "");
		}

		if (!TextUtils.isEmpty(state)) {
			// valueOf throws IllegalArgumentException if the decrypted text is not the name of a
			// constant.
			AnalyticsTracker tracker = AnalyticsTracker.valueOf(AesCrypto.decrypt(state));
			List<Purchase> purchases = getSubscriptions();
			if (purchases != null && purchases.size() > 0) {
				// Ascending order by getPurchaseTime() makes the last element the one with the largest getPurchaseTime()
				// value.
				Collections.sort(purchases, new Comparator<Purchase>() {
					@Override
					public int compare(Purchase o1, Purchase o2) {
						return Long.compare(o1.getPurchaseTime(), o2.getPurchaseTime());
					}
				});

				// Example: purchase times 100, 300 and 200 sort to 100, 200, 300, so the purchase
				// with time 300 is attached.
				tracker.withPurchase(purchases.get(purchases.size() - 1));
			}

			return tracker;
		}

		return AnalyticsTracker.getUnknownState();
	}

	private static PurchaseInfo toInfo(Purchase purchase) {
		return new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
	}

	/**
	 * Returns null when the stored JSON cannot be parsed; getSubscriptions treats any null as a
	 * broken list.
	 */
	private static Purchase toPurchase(PurchaseInfo info) {
		try {
			return new Purchase(info.originalJson, info.signature);
		} catch (JSONException ignored) {
			Logger.error("BGNBackupAgent", "Error while parsing subscription info.", ignored);
			return null;
		}
	}

	/**
	 * Used when saving: entries with the same order id and acknowledged flag count as one.
	 */
	private static boolean isSameSubscription(Purchase a, Purchase b) {
		return a.getOrderId().equals(b.getOrderId()) && a.isAcknowledged() == b.isAcknowledged();
	}

	/**
	 * Used when reading: entries with the same order id and auto-renewing flag count as one.
	 */
	private static boolean isSameSubscriptionState(Purchase a, Purchase b) {
		return a.getOrderId().equals(b.getOrderId()) && a.isAutoRenewing() == b.isAutoRenewing();
	}

	/**
	 * Serializes each purchase as its original JSON and signature, encrypts the JSON array, and
	 * writes it under "a" on a worker.
	 */
	private static void saveSubscriptions(@NonNull Collection<Purchase> subscriptions) {
		ArrayList<PurchaseInfo> infos = new ArrayList<>();

		AppUtils.deduplicate(subscriptions, BGNBackupAgent::isSameSubscription);
		AppUtils.mapInto(subscriptions, infos, BGNBackupAgent::toInfo);

		String input = AesCrypto.encrypt(gson.toJson(infos));
		waitForPrefs();
		putAsync("a", input);
	}

	/**
	 * Used internally by the library.
	 * DO NOT USE ON YOUR OWN!
	 */
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	@NonNull
	public static List<Purchase> getSubscriptions() {
		// While disabled the result is an empty immutable list.
		if (!isEnabled()) {
			if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "getSubscriptions: Returning empty list from condition 1.");
			return Collections.emptyList();
		}

		waitForPrefs();
		List<Purchase> parsed = new ArrayList<>();

		String input;
		synchronized (prefsLock) {
			input = prefs.getString("a", "");
		}

		if (!TextUtils.isEmpty(input)) {
			// gson returns null for an input that is the JSON literal null, so that case becomes
			// an empty list.
			List<PurchaseInfo> infos = gson.fromJson(AesCrypto.decrypt(input), purchaseListType);
			if (infos == null) infos = new ArrayList<>();

			// The LinkedHashSet keeps the stored order while passing the infos on to toPurchase.
			AppUtils.mapInto(new LinkedHashSet<>(infos), parsed, BGNBackupAgent::toPurchase);
		} else {
			if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "getSubscriptions: Returning empty list from condition 2.");
			return parsed;
		}

		// One unreadable entry discards everything; for example, with three stored entries of
		// which one has malformed JSON, the stored list is cleared and an empty list is returned.
		if (parsed.contains(null)) {
			if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "getSubscriptions: Returning empty list from condition 3.");
			clearSubscriptions();
			return Collections.emptyList();
		}

		AppUtils.deduplicate(parsed, BGNBackupAgent::isSameSubscriptionState);
		if (parsed.size() == 0 && AppUtils.isDebuggable()) {
			Log.w("BGNBackupAgent", "getSubscriptions: Returning empty list from condition 4.");
		}

		return parsed;
	}

	/**
	 * On the main thread this returns at once without waiting. Other threads block on initLock
	 * while init is in progress until loadBackupConfig calls notifyAll. The flags are checked
	 * again inside the lock so a notifyAll that happens just before the lock is taken is not
	 * missed; an interrupt ends the wait early.
	 */
	private static void waitForPrefs() {
		if (AppUtils.isMainThread()) {
			if (AppUtils.isDebuggable())
				Logger.warning("BGNBackupAgent", "waitForPrefs called from main thread.", new Throwable());

			return;
		}

		if (initializing && !initialized) {
			synchronized (initLock) {
				if (initializing && !initialized) {
					try {
						initLock.wait();
					} catch (InterruptedException ignored) {
					}
				}
			}
		}
	}

	private static void loadPrefsAsync(Context context, boolean forceLoadData) {
		AppUtils.runAsync(() -> loadPrefs(context, forceLoadData));
	}

	/**
	 * Checks for the availability of backup function in the application.
	 */
	private static void loadBackupConfig(Context context) {
		// The manifest check runs only when the application has not disabled backup.
		if (isEnabled()) {
			synchronized (prefsLock) {
				String apiKey = "";
				// Check for the API key.
				boolean notDetected = false;
				boolean usingInvalid = false;
				try {
					ApplicationInfo ai = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;

					// A missing metaData bundle throws, is caught below, and leaves apiKey empty.
					apiKey = ai.metaData.getString("com.google.android.backup.api_key", "");
					// Only debuggable builds turn a missing or non-"unused" key into the
					// exceptions below.
					if (TextUtils.isEmpty(apiKey)) notDetected = AppUtils.isDebuggable();
					else if (!"unused".equals(apiKey)) usingInvalid = AppUtils.isDebuggable();
				} catch (Exception err) {
					if (AppUtils.isDebuggable()) Logger.warning("BGNBackupAgent", "Exception while initializing backup agent.", err);
				}

				if (notDetected) {
					throw new IllegalStateException("The application must contain the backup metadata key. " +
							"For more information, check com.syvano.manifest.backupagent.BGNBackupAgent. " +
							"You can also disable the backup by " +
							"overriding \"isBackupRequired\" in the BGNApplication class and returning false.");
				}

				if (usingInvalid) {
					throw new IllegalArgumentException("The recent update regarding to Android Backup Service requires the \"unused\" value to be used." +
							" Please remove the metadata value in the AndroidManifest.xml of the project and let the library implement it.");
				}

				// In other builds a missing key is reported to CrashReporter and turns backup off,
				// while a key other than "unused" leaves backup on.
				if (TextUtils.isEmpty(apiKey)) {
					CrashReporter.recordException(new IllegalStateException("Backup key is not found in AndroidManifest, backup is disabled."));
					backupEnabled = false;
				}

				// The preferences are loaded even when the check above has just turned backup off.
				loadPrefsAsync(context, false);
			}
		}

		// Reached whenever the checks above do not throw, even when backup is off, so threads
		// blocked in waitForPrefs are woken.
		synchronized (initLock) {
			initialized = true;
			initializing = false;

			initLock.notifyAll();
		}

		if (backupEnabled) BGNBackupAgent.requestRestore();
	}

	/**
	 * Initializes the backup agent for subscription purposes.
	 *
	 * @param context The context used to initialize the agent.
	 */
	@SuppressLint("CommitPrefEdits")
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public static void init(@NonNull Context context) {
		// Try to get the application.
		if (context instanceof Application) {
			AppUtils.initDebuggable(context);
			application = (Application) context;
			int flags = application.getApplicationInfo().flags;
		}

		// Only the first call gets past this block; later calls return while init is running or
		// after it has finished.
		synchronized (initLock) {
			// Do not dispose and reinitialize components.
			if (initializing || initialized) return;
			initializing = true;

			// Enabled unless the application decides otherwise.
			backupEnabled = !(context instanceof EnabledCheck) || ((EnabledCheck) context).isEnabled();
		}

		// The lambda below and the package name use the application context rather than the
		// context that was passed in.
		if (context.getApplicationContext() != context) {
			context = context.getApplicationContext();
		}
		packageName = context.getPackageName();
		// Validation process
		if (prefs == null || prefsEditor == null) {
			Context appContext = context;
			AppUtils.runAsync(() -> loadBackupConfig(appContext));
		}
	}

	/**
	 * Always reports a data change for the package; with shouldRestore it also starts a restore,
	 * but only if the application was captured in init and no restore is running. The else branch
	 * covers both cases. Any Throwable from the backup calls is ignored.
	 */
	private static void notifyDataChanged(boolean shouldRestore) {
		try {
			BackupManager.dataChanged(packageName);
			if (shouldRestore) {
				if (application != null && !restoreInProgress.getAndSet(true)) {
					new BackupManager(application).requestRestore(new RestoreObserver() {
						@Override
						public void onUpdate(int nowBeingRestored, String currentPackage) {
							super.onUpdate(nowBeingRestored, currentPackage);
							Logger.info("BGNBackupAgent",
									AppUtils.formatString("Backup restore onUpdate called with state %1$d on package: %2$s",
											nowBeingRestored, currentPackage));
						}

						@Override
						public void restoreStarting(int numPackages) {
							super.restoreStarting(numPackages);
							Logger.info("BGNBackupAgent",
									AppUtils.formatString("Backup restore is starting with number of packages: %d", numPackages));
						}

						@Override
						public void restoreFinished(int error) {
							super.restoreFinished(error);
							// Clearing the flag lets the next requestRestore start a new restore.
							restoreInProgress.set(false);
							Logger.info("BGNBackupAgent", AppUtils.formatString("Restore finished, success: %s", error == BackupManager.SUCCESS));
						}
					});
				} else {
					Logger.info("BGNBackupAgent", "Backup restore is already called and in progress.");
				}
			}
		} catch (Throwable ignored) {

		}
	}

	/**
	 * Writes are dropped while disabled or before loadPrefs has created the editor.
	 */
	private static void putAsync(String key, String value) {
		if (!isEnabled()) return;
		if (prefsEditor == null) return;

		AppUtils.runAsync(() -> writePref(key, value));
	}

	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public static void putSubscriptionKeys(Collection<Purchase> purchases) {
		Set<String> availableKeys = getSubscriptionKeys();
		if (availableKeys != null && AppUtils.containsAllMapped(availableKeys, purchases, Purchase::getOrderId)) return;

		Set<String> newList = new HashSet<>();
		AppUtils.mapInto(purchases, newList, Purchase::getOrderId);

		if (availableKeys != null) newList.addAll(availableKeys);
		String value = AesCrypto.encrypt(JsonHelper.gson.toJson(newList));

		putAsync("c", value);

		// Update cached keys.
		if (cachedKeys != null) cachedKeys.addAll(newList);
	}

	private static Set<String> getSubscriptionKeys() {
		if (cachedKeys == null) {
			waitForPrefs();

			// A missing value gives an empty set. If decryption or parsing fails, cachedKeys stays
			// null, null is returned, and the next call tries again.
			String input = prefs.getString("c", "");
			if (!TextUtils.isEmpty(input)) {
				String decrypted = AesCrypto.decrypt(input);
				if (!TextUtils.isEmpty(decrypted)) {
					try {
						Set<String> result = JsonHelper.gson.fromJson(decrypted, new TypeToken<Set<String>>(){}.getType());
						cachedKeys = new HashSet<>();
						cachedKeys.addAll(result);
					} catch (Exception ignored) {

					}
				}
			} else {
				cachedKeys = new HashSet<>();
			}
		}

		return cachedKeys;
	}

	/**
	 * Reload prefs.
	 */
	private void reloadPrefs() {
		// Re-reads the restored file into the static preferences and loads the stored list.
		loadPrefsAsync(getBaseContext(), true);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Logger.info("BGNBackupAgent", "Backup started.");

		synchronized (prefsLock) {
			// Holding prefsLock keeps the helper from reading the preferences file while writePref
			// is committing.
			super.onBackup(oldState, data, newState);
		}

		Logger.info("BGNBackupAgent", "Backup finished.");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(getBaseContext(), "pref_subscription_data.xml");
		addHelper("subscription_backup", helper);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Logger.info("BGNBackupAgent", "Restore started.");

		synchronized (prefsLock) {
			// Holding prefsLock keeps the restored file from being written while a commit is in
			// progress.
			super.onRestore(data, appVersionCode, newState);
		}

		Logger.info("BGNBackupAgent", "Restore finished.");
	}

	@Override
	public void onRestoreFinished() {
		super.onRestoreFinished();
		Logger.info("BGNBackupAgent", "On restoration finished callback.");
		// Reload runs on a worker so the static preference objects reflect the restored data.
		AppUtils.runAsync(this::reloadPrefs);
	}
}
