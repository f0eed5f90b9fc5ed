/*
 * Spreads preference changes across the app's processes with package-scoped broadcasts.
 * scheduleBroadcast debounces sends for each preferences name: every new change cancels the
 * pending send, restarts a two-second delay and adds the time already waited, and once ten seconds
 * have built up the next change sends at once. Outgoing intents carry the name, the sending
 * process and ProcessSafePreferences.buildPendingBundle. The receiver drops broadcasts from its
 * own process and hands the rest to ProcessSafePreferences.dispatchChanges on the same scheduler
 * thread. init must run before getInstance returns an instance.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.syvano.utils.AppUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import util.KeyValue;
import util.NamedThreadFactory;

@SuppressLint("LongLogTag")
public class MultiProcessBroadcastSender {
    private static MultiProcessBroadcastSender instance;
    /**
     * Cap on the delay that repeated changes may build up for one name; cancelPending sends right
     * away once the stored total reaches it.
     */
    private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(10);

    private final Context context;
    private final String processName, broadcastAction;
    /**
     * One thread runs both the delayed sends and the receiver's restores, so they run one after
     * another and never at the same moment.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("BGNMultiProcessBroadcastSender-mpbe"));
    /**
     * For each name, the scheduled send and the elapsedRealtime at which it was scheduled, used to
     * measure how long it waited before being cancelled.
     */
    private final Map<String, KeyValue<Future<?>, Long>> delayedTasks = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Future<?>> restoreTasks = Collections.synchronizedMap(new HashMap<>());
    /**
     * For each name, the milliseconds of waiting summed over cancelled sends; sendBroadcast clears
     * the entry whenever a broadcast goes out.
     */
    private final Map<String, Long> elapsedTimes = Collections.synchronizedMap(new HashMap<>());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        private void restorePreferences(String prefsName, Context context, Intent intent) {
            ProcessSafePreferences.dispatchChanges(context, prefsName, intent.getBundleExtra("BGNExtraPrefsIgnoredKeys"));
            restoreTasks.remove(prefsName);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            // The application context is used when available, so the queued restore holds it
            // rather than the context passed to the receiver.
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }

            if (context == null) {
                return;
            }

            // Only handle this app's preference change action
            if (AppUtils.equalsSafe(broadcastAction, AppUtils.getActionOrEmpty(intent))) {
                // Check if the broadcast should be ignored
                String senderProcess = AppUtils.getExtraOrEmpty(intent, "BGNProcessNameExtra");

                // A process ignores its own broadcasts, so only the other processes run a restore.
                if (AppUtils.equalsSafe(senderProcess, processName)) {
                    return;
                }

                // Fetch the preferences name
                final String prefsName = AppUtils.getExtraOrEmpty(intent, "BGNPrefsNameExtra");

                if (!TextUtils.isEmpty(prefsName)) {
                    // Schedule restore task
                    Future<?> oldRestoreTask = restoreTasks.remove(prefsName);

                    // An unfinished restore for the same name is interrupted, so the newest
                    // intent's restore takes its place.
                    if (oldRestoreTask != null && !oldRestoreTask.isDone()) {
                        oldRestoreTask.cancel(true);
                    }

                    // The lambda needs an effectively final copy, because context is reassigned
                    // above.
                    Context finalContext = context;
                    Future<?> task = scheduler.submit(() -> restorePreferences(prefsName, finalContext, intent));
                    restoreTasks.put(prefsName, task);
                } else {
                    Log.w("BGNMultiProcessBroadcastSender", "Received broadcast with empty preference name. Skipping restore task.");
                }
            }
        }
    };

    MultiProcessBroadcastSender(Context context) {
        this.context = context;
        this.processName = AppUtils.getProcessName(context);
        // The package-specific action serves both as the receiver filter and as the action of
        // outgoing intents.
        this.broadcastAction = context.getPackageName() + "_MULTI_PREFS_CHANGED";

        // Registration comes last because the receiver relies on processName and broadcastAction,
        // which must already be set.
        registerReceiver();
    }

    /**
     * Example: changes arrive at 0, 1, 2 and so on up to 10 s. Each later call cancels the pending
     * task and adds about 1000 ms, so after the change at 10 s the total is about 10000 ms. At the
     * change at 11 s that total meets timeoutMillis, and the broadcast is sent immediately.
     */
    private void cancelPending(String prefsName, boolean addElapsedTime) {
        KeyValue<Future<?>, Long> taskKv = this.delayedTasks.remove(prefsName);

        if (taskKv == null || taskKv.getKey() == null) {
            return;
        }

        // cancel returns false when the task has already run; in that case no waiting time is
        // added.
        boolean cancelled = taskKv.getKey().cancel(true);

        long currentElapsedTime = AppUtils.getOrDefault(this.elapsedTimes, prefsName, 0L);
        if (currentElapsedTime >= timeoutMillis) {
            Log.w("BGNMultiProcessBroadcastSender", "Detected past time for preference " + prefsName + " with " + currentElapsedTime + "ms. Sending broadcast immediately.");
            sendBroadcastNow(prefsName);
        } else if (addElapsedTime && cancelled) {
            long elapsedTime = SystemClock.elapsedRealtime() - taskKv.getValue();
            currentElapsedTime += elapsedTime;
            this.elapsedTimes.put(prefsName, currentElapsedTime);
        }
    }

    @NonNull
    public static MultiProcessBroadcastSender getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }

        // Create instance of the MultiProcessBroadcastSender. It will register
        // a preference change observer to a global broadcast.
        if (instance == null) {
            // The application context is kept so the long-lived instance does not hold on to a
            // shorter-lived context.
            Context c = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new MultiProcessBroadcastSender(c);
        }
    }

    /**
     * Returning a value and declaring Exception make the scheduled lambda a Callable, so its
     * Future yields the send result.
     */
    private Boolean sendPrefsBroadcastTask(String prefsName) throws Exception {
        return sendBroadcast(prefsName);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(this.broadcastAction);
        AppUtils.registerInternalReceiver(this.context, receiver, filter);
    }

    private boolean sendBroadcast(String prefsName) {
        Intent broadcast = new Intent(this.broadcastAction);
        // Setting an explicit package limits delivery to this app.
        broadcast.setPackage(this.context.getPackageName());
        broadcast.putExtra("BGNPrefsNameExtra", prefsName);
        broadcast.putExtra("BGNProcessNameExtra", this.processName);
        // The bundle built for this name reaches the receiving processes, which pass it to
        // dispatchChanges.
        broadcast.putExtra("BGNExtraPrefsIgnoredKeys", ProcessSafePreferences.buildPendingBundle(prefsName));
        try {
            this.context.sendBroadcast(broadcast);
            // Clear previous elapsed time for given preference
            elapsedTimes.remove(prefsName);
            return true;
        } catch (Exception e) {
            if (AppUtils.isDebuggable()) {
                Log.e("BGNMultiProcessBroadcastSender", "Failed to send broadcast for preference with name " + prefsName, e);
            }
            return false;
        }
    }

    public void sendDefaultPrefsBroadcast() {
        // Uses the default SharedPreferences file name, which is the package name followed by
        // _preferences.
        sendBroadcastNow(this.context.getPackageName() + "_preferences");
    }

    void scheduleBroadcast(ProcessSafePreferences prefs) {
        // Preferences that are not multi-process never schedule a broadcast.
        if (prefs.multiProcess) {
            final String prefsName = prefs.prefsName;
            cancelPending(prefsName, true);
            // Each change restarts a two-second delay, so a burst of writes produces one broadcast
            // unless ten seconds of postponement have built up.
            final Future<?> task = scheduler.schedule(() -> sendPrefsBroadcastTask(prefsName), 2, TimeUnit.SECONDS);
            delayedTasks.put(prefsName, KeyValue.of(task, SystemClock.elapsedRealtime()));
        }
    }

    public void sendBroadcastNow(String prefsName) {
        boolean sent = sendBroadcast(prefsName);
        if (sent) {
            // After a direct send, the delayed send is dropped without adding its wait, since
            // sendBroadcast has just cleared the elapsed total.
            cancelPending(prefsName, false);
        }
    }
}
