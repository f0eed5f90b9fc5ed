/*
 * Keeps pending subscription purchases processed in the background by running a periodic
 * WorkManager job. scheduleWorker enqueues one unique periodic request built by getRequest. Each
 * run of doWork registers this worker as a purchase-state and acknowledgement listener, starts
 * PurchasesManager, then blocks on mLock until onAllAcknowledgementsFinished wakes it or a timeout
 * passes. Callbacks record errors in isAnyFailedToVerify, and after a timeout markAsFailed sets
 * isFailed so late callbacks are ignored. The run then unregisters through clearResources and
 * reports success only when all acknowledgements finished without an onError.
 */
package com.syvano.purchases;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.analytics.CrashReporter;
import com.syvano.utils.AppUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import util.Logger;

import purchasesupport.AckListener;

import billing.PurchaseListener;
import billing.PurchaseState;

@Keep
@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class BGNPendingSubscriptionWorker extends Worker implements PurchaseListener, AckListener {
	public static final String UNIQUE_WORK_NAME = "BGNPendingSubscriptionWorker";
	private static final String TAG = "BGNPendingSubWorker";
	// Used twice in release builds: as the period in hours and as the initial delay in minutes.
	private static final long WAIT_TIME = 3;
	// Only ever used doubled, which gives a 30 second initial delay in debuggable builds.
	private static final long WAIT_TIME_DEBUG = 15;
	// Longest time doWork waits in release builds: 1000 * 60 * 5 = 300,000 ms, five minutes. The
	// debug value is one minute.
	private static final long LOCK_WAIT_TIME = 1000 * 60 * 5;
	private static final long LOCK_WAIT_TIME_DEBUG = 60000;
	// Preference flag that the first run sets; after that, release builds stop logging the
	// scheduled and working analytics events.
	private static final String WORKER_EVENT_RECORDED = "worker_event_recorded";
	// Means 15 minutes for the debug period and the release backoff, but 15 seconds for the debug
	// backoff.
	private static final long RETRY_WORKER_TIME = 15;
	// Monitor that doWork waits on; onAllAcknowledgementsFinished notifies it to end the wait
	// early.
	private final Object mLock = new Object();
	// Atomic because listener callbacks write it while the worker thread reads it after the wait.
	private final AtomicBoolean isSuccessfullyCompleted = new AtomicBoolean(false);
	private boolean isAnyFailedToVerify = false;
	private boolean isFailed = false;


	public BGNPendingSubscriptionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	// Enqueues the worker under UNIQUE_WORK_NAME. Nothing is scheduled for a null context. In a
	// non-main process it is skipped only when the startup provider is not declared and
	// isSubprocessPrevented returns false. The WorkManager calls run through AppUtils.execute, not
	// on the caller's thread.
	public static void scheduleWorker(@NonNull final Context context) {
		if (context == null) return;
		if (!AppUtils.isMainProcess(context)
				&& !AppUtils.isProviderDeclared(context, InitializationProvider.class)
				&& !PurchasesManager.isSubprocessPrevented(context)) {
			Logger.info(TAG, "scheduleWorker has called from a sub-process and initialization is not permitted. Returning.");
			return;
		}

		AppUtils.execute(false, () -> {
			// WorkManager.initialize throws when WorkManager is already initialized, for example
			// by its startup provider. The exception is ignored, and the existing instance is
			// fetched next.
			try {
				WorkManager.initialize(context, new Configuration.Builder().build());
			} catch (Exception ignored) {
			}
			final WorkManager manager;
			try {
				// If no instance can be obtained, scheduling is abandoned without any log.
				manager = WorkManager.getInstance(context);
			} catch (Exception ignored) {
				return;
			}
			Logger.debug(TAG, "Scheduling pending subscription worker.");

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			// Debuggable builds log the scheduled event on every call; release builds log it only
			// until the first run sets WORKER_EVENT_RECORDED.
			if (AppUtils.isDebuggable()) {
				if (!preferences.getBoolean(WORKER_EVENT_RECORDED, false)) {
					preferences.edit().remove(WORKER_EVENT_RECORDED).apply();
				}
				com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(context, "PendingSubWorker_scheduled").log();
			} else {
				if (!preferences.getBoolean(WORKER_EVENT_RECORDED, false))
					com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(context, "PendingSubWorker_scheduled").log();
			}

			// KEEP leaves an already enqueued request untouched, so repeated calls do not restart
			// the period. Debuggable builds use REPLACE, so a changed request takes effect at
			// once.
			manager.enqueueUniquePeriodicWork(UNIQUE_WORK_NAME,
					AppUtils.isDebuggable() ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP,
					getRequest());
		});
	}

	// Both requests need a connected network. Debuggable builds run every 15 minutes, first after
	// 30 seconds, with a linear backoff of 15 seconds. Release builds run every 3 hours, first
	// after 3 minutes, with a linear backoff of 15 minutes. The backoff applies when doWork
	// returns retry.
	private static PeriodicWorkRequest getRequest() {
		if (AppUtils.isDebuggable()) {
			return new PeriodicWorkRequest.Builder(BGNPendingSubscriptionWorker.class, RETRY_WORKER_TIME, TimeUnit.MINUTES)
					.setInitialDelay(WAIT_TIME_DEBUG * 2, TimeUnit.SECONDS)
					.setConstraints(new Constraints.Builder()
							.setRequiredNetworkType(NetworkType.CONNECTED)
							.build())
					.setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_WORKER_TIME, TimeUnit.SECONDS)
					.build();
		} else {
			return new PeriodicWorkRequest.Builder(BGNPendingSubscriptionWorker.class, WAIT_TIME, TimeUnit.HOURS)
					.setInitialDelay(WAIT_TIME, TimeUnit.MINUTES)
					.setConstraints(new Constraints.Builder()
							.setRequiredNetworkType(NetworkType.CONNECTED)
							.build())
					.setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_WORKER_TIME, TimeUnit.MINUTES)
					.build();
		}
	}

	// Formats a duration as hours:minutes:seconds.millis; 3,723,456 ms gives "01:02:03.456". Hours
	// wrap at 24, so 25 hours shows as 01.
	private String getFormattedElapsedTime(long timeInMs) {
		long hours = TimeUnit.MILLISECONDS.toHours(timeInMs) % 24;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMs) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMs) % 60;
		long millis = timeInMs % 1000;
		return String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
	}

	// Undoes the setup doWork made. The client is disconnected, its callbacks flushed and its
	// flags reset only when no other listener remains registered, so other users of
	// PurchasesManager keep their connection.
	private void clearResources() {
		PurchasesManager.toastEnabled = true;
		PurchasesManager.removeStateListener(this);
		PurchasesManager.removeAckListener(this);

		if (!PurchasesManager.hasActiveListeners()) {
			PurchasesManager.scheduleDisconnect();
			PurchasesManager.flushClientCallbacks();
			PurchasesManager.resetSubscriptionFlags();
		}
	}

	// Runs on WorkManager's background thread and blocks it while purchases are checked. Returns
	// failure when the application context is not an Application. Returns success when every
	// acknowledgement finished with no error. Any other case returns retry, including a timeout or
	// an interrupted wait.
	@SuppressLint("ApplySharedPref")
	@NonNull
	@Override
	public Result doWork() {
		Logger.debug(TAG, "Executing subscription worker.");
		if (!(getApplicationContext() instanceof Application)) {
			String errorMessage = "Application context is not an instance of Application. Instead, class is < " + getApplicationContext().getClass() + ">. Subscription worker cannot work, returning failure.";
			Logger.error(TAG, errorMessage);
			CrashReporter.recordException(new IllegalArgumentException(errorMessage));
			// No listener is registered yet, so this wait normally lasts the full five seconds
			// before failure is returned.
			synchronized (mLock) {
				try {
					mLock.wait(5000);
				} catch (InterruptedException e) {
					Logger.error(TAG, "Worker interrupted.");
				}
			}
			return Result.failure();
		}
		Logger.info(TAG, "Calling purchases manager for initialization.");
		// Reset so the flag reflects only this run.
		isSuccessfullyCompleted.set(false);
		Application application = (Application) getApplicationContext();
		AppUtils.initDebuggable(application);
		// Listeners are added before queueStartup so that callbacks fired during startup reach
		// this worker.
		PurchasesManager.toastEnabled = false;
		PurchasesManager.addAckListener(this);
		PurchasesManager.addStateListener(this);
		PurchasesManager.queueStartup(application);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		if (!preferences.getBoolean(WORKER_EVENT_RECORDED, false)) {
			com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(application, "PendingSubWorker_working").log();
			// commit writes synchronously, which is why ApplySharedPref is suppressed; the flag is
			// stored before the run goes on.
			preferences.edit().putBoolean(WORKER_EVENT_RECORDED, true).commit();
		}

		boolean isDebuggable;
		try {
			// Read from ApplicationInfo, apart from AppUtils.isDebuggable, only to choose the
			// timeout.
			isDebuggable = (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception ignored) {
			isDebuggable = false;
		}
		long lockWaitTime = isDebuggable ? LOCK_WAIT_TIME_DEBUG : LOCK_WAIT_TIME;
		long startMs = SystemClock.elapsedRealtime();
		if (!isSuccessfullyCompleted.get()) {
			synchronized (mLock) {
				// Checked again under the lock. If onAllAcknowledgementsFinished already set the
				// flag before this point, waiting would only run out the whole timeout.
				if (!isSuccessfullyCompleted.get()) {
					try {
						mLock.wait(lockWaitTime);
					} catch (InterruptedException e) {
						Logger.warning(TAG, "Worker interrupted. Releasing connections and returning retry.", AppUtils.asException(e));
					}
				}
			}
		}
		// An early wake-up leaves elapsedTime below lockWaitTime; reaching it means the wait timed
		// out.
		long elapsedTime = SystemClock.elapsedRealtime() - startMs;
		Logger.info(TAG, "Processed pending purchases. Elapsed time: " + getFormattedElapsedTime(elapsedTime));
		if (elapsedTime >= lockWaitTime) {
			// After a timeout, isFailed makes later callbacks return at once, and the result
			// becomes retry.
			markAsFailed();
			Logger.info(TAG, "Will retry this process in another time.");
		}
		// Runs on every path past the Application check, so the listeners are removed before the
		// run ends.
		clearResources();

		return isSuccessfullyCompleted.get() ? Result.success() : Result.retry();
	}

	@Override
	public boolean isListenAllChanges() {
		return PurchaseListener.super.isListenAllChanges();
	}

	@Override
	public boolean shouldInitializeBillingClient() {
		return PurchaseListener.super.shouldInitializeBillingClient();
	}

	@Override
	public boolean isRemoveAllInstances() {
		return PurchaseListener.super.isRemoveAllInstances();
	}

	// Logs only in debuggable builds. Like the other guarded callbacks, it does nothing once the
	// run has timed out.
	public void onAcknowledgementStarted(int purchasesCount) {
		if (isFailed) return;
		if (AppUtils.isDebuggable()) {
			Logger.info(TAG, "Acknowledgement process started from worker. Count: " + purchasesCount);
		}
	}

	@Override
	public void onAllAcknowledgementsFinished() {
		if (isFailed) return;
		Logger.info(TAG, "All acknowledgements are finished, releasing worker.");
		if (!isAnyFailedToVerify)
			isSuccessfullyCompleted.set(true);
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	// Marks the run as failed to verify and logs an analytics event. A message such as "invalid
	// token" becomes "Error_worker_invalid_token"; without a message, the event text carries the
	// result code. The exception is logged only in debuggable builds.
	public void onError(@Nullable Purchase purchase, int resultCode, @Nullable String message, @Nullable Exception e) {
		if (isFailed) return;
		Logger.errorWithCause(TAG, "Error while trying to acknowledge purchase. Code: " + resultCode + ", message: " + message, AppUtils.isDebuggable() ? e : null);
		if (!TextUtils.isEmpty(message)) {
			com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(getApplicationContext(), "Error_worker_" + message.replaceAll(" ", "_")).log();
		} else {
			com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(getApplicationContext(), "Error while trying to acknowledge purchase. Code: " + resultCode).log();
		}
		isAnyFailedToVerify = true;
	}

	public void onNewPurchaseDetected() {
		AckListener.super.onNewPurchaseDetected();
	}

	@Override
	public void onPurchaseAcknowledged(@Nullable Purchase purchase) {
		if (isFailed) return;
		Logger.info(TAG, AppUtils.isDebuggable() ? "Purchase is acknowledged. Purchase details: " + purchase : "Purchase is acknowledged.");
		// The event name ends with the first SKU of the purchase, or with nothing when the
		// purchase is null.
		com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(getApplicationContext(), "purchase_acknowledged_" + (purchase == null ? "" : purchase.getSkus().get(0))).log();
	}

	public void onPurchaseNotAcknowledged(@Nullable Purchase purchase) {
		if (isFailed) return;
		Logger.info(TAG, AppUtils.isDebuggable() ? "Purchase is not acknowledged. Details: " + purchase : "Purchase is not acknowledged.");
	}

	public void onPurchaseNotVerified(@Nullable Purchase purchase, @Nullable String extra) {
		if (isFailed) return;
		Logger.info(TAG, AppUtils.isDebuggable() ? "Purchase is not verified. Purchase details: " + purchase : "Purchase is not verified.");
	}

	@Override
	public void onPurchaseStateChanged(PurchaseState state) {
		PurchaseListener.super.onPurchaseStateChanged(state);
	}

	public void onPurchaseVerified(@Nullable Purchase purchase) {
		if (isFailed) return;
		Logger.info(TAG, AppUtils.isDebuggable() ? "Purchase is verified. Purchase details: " + purchase : "Purchase is verified.");
		com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(getApplicationContext(), "purchase_verified_" + (purchase == null ? "" : purchase.getSkus().get(0))).log();
	}

	@Override
	public void onPurchaseVerifyCallback(boolean verified) {
		PurchaseListener.super.onPurchaseVerifyCallback(verified);
	}

	@Override
	public void onPurchasesCheckFinished() {
		PurchaseListener.super.onPurchasesCheckFinished();
	}

	@Override
	public void onPurchasesReady(List<SkuDetails> purchases) {
		if (isFailed) return;
		Logger.info(TAG, "Purchases are ready. Size: " + purchases.size());
	}

	@Override
	public void onPurchasesUpdated(boolean hasSubscription, boolean extra) {
		if (isFailed) return;
		Logger.info(TAG, "Purchases updated. Has sub: " + hasSubscription);
		com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(getApplicationContext(), "purchase_updated_with_" + hasSubscription).log();
	}

	@Override
	public void onPurchasesUpdatedCallback(BillingResult billingResult, List<Purchase> purchase) {
		PurchaseListener.super.onPurchasesUpdatedCallback(billingResult, purchase);
	}

	// Called only after a timeout. It makes doWork return retry and silences every callback
	// guarded by isFailed.
	private void markAsFailed() {
		isSuccessfullyCompleted.set(false);
		isAnyFailedToVerify = true;
		isFailed = true;
	}
}
