/*
 * Runs the VPN connection as an Android VpnService. onStartCommand loads a profile and starts a
 * worker thread that writes the config, connects a management socket and launches the process.
 * While connecting, the process reports addresses, DNS servers and routes through setLocalAddress,
 * addDnsServer, openTunDevice and related setters, and buildTunnel turns them into the tun
 * interface. When onStateChanged reports LEVEL_CONNECTED, a one-second loop on timerHandler
 * refreshes the foreground notification and, for non-premium users, counts down timerExpiresAt;
 * reaching it stops the connection. A separate timer service is bound through timerConnection, and
 * actions queued while it is unbound run when it connects. Every stop goes through stopVpnAsync,
 * which saves the remaining free time before shutdownService tears down receivers and foreground
 * state.
 */
package com.syvano.hypervpn.base.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.core.BGNUpdateTracker;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.PremiumActivity;
import com.syvano.utils.AppUtils;
import app.consent.SdkLevels;
import app.consent.TrialSkipHelper;
import app.consent.VpnTimerHandler;
import app.prefs.PendingIntents;
import app.prefs.PrefWriteFailure;
import util.BoundedQueue;
import util.Callback;
import util.CallbackNotifier;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves IOpenVPNService both directly and through the binder field, so in-process and bound
 * callers reach the same methods.
 */
public class OpenVPNService extends VpnService implements VpnLogger.VpnStateListener, Handler.Callback, VpnLogger.VpnEventListener, IOpenVPNService {
    private static final String TAG = "OpenVPNService";
    /**
     * Actions checked in onStartCommand. Each of these returns before any connection starts: PAUSE
     * and RESUME toggle the network receiver, START_SERVICE returns not-sticky, and
     * START_SERVICE_STICKY asks for the intent to be redelivered.
     */
    private static final String START_SERVICE = "com.syvano.hypervpn.START_SERVICE";
    private static final String START_SERVICE_STICKY = "com.syvano.hypervpn.START_SERVICE_STICKY";
    private static final String PAUSE_VPN = "com.syvano.hypervpn.PAUSE_VPN";
    private static final String RESUME_VPN = "com.syvano.hypervpn.RESUME_VPN";

    private static final String DISCONNECT_VPN = "com.syvano.hypervpn.DISCONNECT_VPN";

    /**
     * Notification channel ids. notificationIdFor maps statusChannel to 2, reqChannel to 3 and
     * anything else, including minPrioChannel, to 1. showStatusNotification derives the priority
     * from the channel: minimum, maximum or default.
     */
    private static final String minPrioChannel = "hypervpn_bg_2";
    private static final String statusChannel = "hypervpn_newstat";
    private static final String reqChannel = "hypervpn_userreq";
    /**
     * Starts false and is only set to true, by a start-intent extra. While true, shutdownService
     * keeps the notification and skips stopSelf, and onStateChanged keeps handling states even
     * when there is no process thread.
     */
    private static boolean notificationAlwaysVisible;

    /**
     * These match NotificationCompat's -2, 0 and 2 priorities; setNotificationPriority skips the
     * reflective call for PRIORITY_DEFAULT.
     */
    private static final int PRIORITY_MIN = -2;
    private static final int PRIORITY_DEFAULT = 0;
    private static final int PRIORITY_MAX = 2;
    private static Class notificationActivityClass;

    /**
     * Lets only one finishStop run its save-and-unbind block at a time. A call that finds the flag
     * taken skips the block instead of waiting.
     */
    private final AtomicBoolean connectionGuard = new AtomicBoolean(false);

    private static final int VPN_NOTIFICATION_ID = 1;
    /**
     * Filled by process callbacks and read, snapshotted and cleared by buildTunnel. Iteration and
     * clearing happen under this vector's own lock.
     */
    private final Vector<String> dnsServers = new Vector<>();
    private final RouteSet ipv4Routes = new RouteSet();
    private final RouteSet ipv6Routes = new RouteSet();

    static {
        VpnTimerHandler.INSTANCE.getAllowedFreeTime(true);
        notificationAlwaysVisible = false;
    }

    /**
     * Set to "Standard" in onCreate when the STANDARD_PERIOD preference is true. When non-null,
     * isTimeLimitReached never reports expiry and the connected notification omits the countdown.
     */
    private String periodType;
    /**
     * Last status passed to showStatusNotification; getStatusCode exposes its ordinal.
     */
    private ConnectionStatus status = ConnectionStatus.UNKNOWN_LEVEL;
    private VpnProfile profile;
    private String lastNotificationChannel;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Management handle for the current process, set in runVpnProcess and cleared by stopVpn.
     * isRunning and rebindOrUnbind branch on whether it is null.
     */
    private OpenVPNManagement vpnProcess;
    /**
     * Guards processThread; interruptProcessThread holds it through a one-second sleep.
     */
    private final Object processLock = new Object();
    private Runnable processRunner;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Timer-service actions waiting for the binding, held in a BoundedQueue of capacity 10 and
     * drained in onServiceConnected.
     */
    private final Queue<Runnable> pendingActions = new BoundedQueue<>(10);
    private NetworkStateReceiver networkReceiver;
    private final Object notificationLock = new Object();

    private Thread processThread = null;

    private String domain = null;
    /**
     * Addressing collected for the next tunnel. buildTunnel needs at least one of localAddress and
     * ipv6Address, and resets all of them to null after use.
     */
    private CidrAddress localAddress = null;
    private String ipv6Address = null;
    private int mtu;
    /**
     * Fingerprint from buildTunConfigString at the last buildTunnel; getTunOpenMode answers
     * NOACTION when the pending config still matches it.
     */
    private String lastTunConfig;
    /**
     * Raw netmask from the last setLocalAddress, left null while that method runs. openTunDevice
     * treats a gateway equal to it as lying inside the VPN.
     */
    private String lastNetmask;

    /**
     * Mirrors premium at connect time and on subscription changes; updateTraffic stores counters
     * only while this is true.
     */
    private boolean statsEnabled = false;
    /**
     * True only while runVpnProcess stops a previous process. A shutdownService that runs then
     * keeps the foreground state and skips stopSelf and the stopped broadcast.
     */
    private boolean reconnecting = false;
    private boolean running = false;
    private boolean premium = false;
    private boolean accountHold = false;
    /**
     * Traffic counters from updateTraffic, shown only by the premium branch of the status loop.
     */
    private long downloadRate;
    private long uploadRate;
    private long totalDownloadBytes;
    private long totalUploadBytes;
    /**
     * Elapsed-realtime of the last LEVEL_CONNECTED, passed as the when argument of premium
     * byte-count notifications.
     */
    private long connectStartTime;
    private long lastResetTime;
    /**
     * True from a bindService request until onServiceConnected or unbindTimer; while set,
     * bindTimerService refuses to send another request.
     */
    private boolean binding = false;
    /**
     * stopping is true from the first stopTimer until cancelTimerStop. timerStopping marks that
     * the request reached the timer service, which makes the queued retry do nothing.
     */
    private boolean stopping = false;
    private boolean timerStopping = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps startStatusUpdates from starting a second loop; finishStop clears it.
     */
    private boolean statusLoopActive = false;
    private boolean keyValueCallbackRegistered = false;
    /**
     * Set when finishStop runs as a local stop and cleared when it runs as a remote one. While
     * set, runWhenTimerBound drops actions and bindTimerService refuses to bind.
     */
    private boolean timerStopped = false;
    /**
     * Set by setConnectMode when connectedMode is non-zero and cleared on each new connection;
     * while set, a finishing stop does not reset the stored free time.
     */
    private boolean timerReset = false;
    /**
     * Choose the stopped broadcast action in getStatusBroadcastAction, with overloaded checked
     * before broken.
     */
    private boolean serverOverloaded = false;
    private boolean brokenConnection = false;
    /**
     * Lets stopVpn and shutdownService send at most one stopped broadcast per start;
     * onStartCommand clears it.
     */
    private boolean stoppedBroadcastSent = false;

    /**
     * Elapsed-realtime set by startTimer, -1 when not connected; premium notifications show the
     * time since it.
     */
    private long connectedSince = -1L;

    /**
     * Taken from the start intent's extras, or empty strings when the extras are absent.
     */
    private String location;
    private String displayLocation;
    private String flagUrl;
    private IOpenVPNTimerService timerService;
    /**
     * Cached by getPreferences; clearPreferences drops it so the next read reopens the file.
     */
    private SharedPreferences preferences;

    /**
     * Binder returned by onBind for every intent. Each method forwards to the outer service's
     * method of the same name.
     */
    private final IBinder binder = new IOpenVPNService.Stub() {
        @Override
        public boolean disconnectVpn(boolean killProcess, boolean resetTimer) throws RemoteException {
            return running = !OpenVPNService.this.disconnectVpn(killProcess, resetTimer);
        }

        @Override
        public String getDisplayLocation() throws RemoteException {
            return OpenVPNService.this.getDisplayLocation();
        }

        @Override
        public void handleAction(String data) throws RemoteException {
            OpenVPNService.this.handleAction(data);
        }

        @Override
        public void sendManagementCommand(String command) throws RemoteException {
            OpenVPNService.this.sendManagementCommand(command);
        }

        @Override
        public void setPaused(boolean paused) throws RemoteException {
            OpenVPNService.this.setPaused(paused);
        }

        @Override
        public void ensureTimerConnected() throws RemoteException {
            OpenVPNService.this.ensureTimerConnected();
        }

        @Override
        public String getLocation() throws RemoteException {
            return OpenVPNService.this.getLocation();
        }

        @Override
        public String getFlagUrl() throws RemoteException {
            return OpenVPNService.this.getFlagUrl();
        }

        @Override
        public boolean isRunning() throws RemoteException {
            return OpenVPNService.this.isRunning();
        }

        @Override
        public long getConnectedSince() throws RemoteException {
            return OpenVPNService.this.getConnectedSince();
        }

        @Override
        public boolean isAppAllowed(String packageName) throws RemoteException {
            return OpenVPNService.this.isAppAllowed(packageName);
        }

        @Override
        public void generateVpnConfig() throws RemoteException {
            OpenVPNService.this.generateVpnConfig();
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The platform notifies a VpnService of revocation with LAST_CALL_TRANSACTION on the
            // binder returned from onBind. Because onBind returns this custom binder, the code is
            // caught here and routed to onRevoke.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public boolean protect(int fd) throws RemoteException {
            return OpenVPNService.this.protect(fd);
        }

        @Override
        public void clearPreferences() throws RemoteException {
            OpenVPNService.this.clearPreferences();
        }

        @Override
        public int getStatusCode() throws RemoteException {
            return OpenVPNService.this.getStatusCode();
        }
    };

    /**
     * Handles the subscription broadcast registered in onCreate. It updates premium and
     * statsEnabled, and drops the notification builder so the next build picks up the new style
     * and actions.
     */
    private final BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
        private void resetNotification() {
            synchronized (notificationLock) {
                notificationBuilder = null;
            }

            // startStatusUpdates returns at once while a loop is active, so this starts a loop
            // only when none is running; an active loop rebuilds from the nulled builder on its
            // next tick.
            startStatusUpdates(minPrioChannel, ConnectionStatus.LEVEL_CONNECTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if ("com.syvano.hypervpn.SUBSCRIPTION_ACTION".equals(intent.getAction())) {
                boolean wasPremium = premium;
                premium = intent.getBooleanExtra("com.syvano.hypervpn.SUBSCRIPTION_EXTRA", false);

                // if premium is changed, it's important to update the timer
                if (wasPremium != premium) {
                    // startTimer recomputes timerExpiresAt for the new premium value: -1 for
                    // premium, otherwise start plus the allowed free time. It runs only once a
                    // start intent has set displayLocation.
                    if (displayLocation != null) startTimer();
                }

                // if premium changed, update notification
                statsEnabled = premium;
                AppUtils.runAsync(this::resetNotification);
            }
        }
    };
    /**
     * Callbacks for the timer-service binding. A lost, dead or null binding goes to
     * rebindOrUnbind, which binds again only while a VPN process exists.
     */
    private final ServiceConnection timerConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            rebindOrUnbind(this);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            rebindOrUnbind(this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            timerService = IOpenVPNTimerService.Stub.asInterface(service);
            // binding is cleared before the queue is drained, so queued actions that call
            // bindTimerService see the live binder and run instead of being queued again.
            binding = false;

            //noinspection Convert2MethodRef
            AppUtils.drainQueue(pendingActions, r -> r.run());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            rebindOrUnbind(this);
        }
    };

    /**
     * Elapsed-realtime milliseconds, with -1 meaning no limit or not started. Premium sets
     * timerExpiresAt to -1; otherwise it is start plus allowed time, e.g. 600000 ms allowed gives
     * a limit ten minutes after start.
     */
    private long timerStartedAt = -1L;
    private long timerExpiresAt = -1L;
    /**
     * Receives the stored free-time value requested by registerKeyValueCallback and casts it to
     * Long. applyRemainingTime then restarts the countdown from now with that amount.
     */
    private final AppUtils.ItemAction<PrefWriteFailure> keyValueCallback = new AppUtils.ItemAction<PrefWriteFailure>() {
        @Override
        public void consume(PrefWriteFailure failure) {
            new StringBuilder().append("Received callback, key: ").append(failure.getKey())
                    .append(", value: ").append(failure.getValue());
            applyRemainingTime((Long) failure.getValue());
            Long freeTime = (Long) failure.getValue();
        }
    };

    /**
     * Scheduled 15 s after each start in onStartCommand and cancelled by startTimer and
     * setConnectMode. If it runs, the connection is marked broken and stopped.
     */
    private final Runnable onTimerTick = () -> onTimerExpired();
    /**
     * Runs on its own daemon HandlerThread and carries the one-second status loop; onDestroy quits
     * its looper.
     */
    private final Handler timerHandler;
    /**
     * Lets the Notification_view event be logged once per service instance.
     */
    private boolean notificationShown = false;
    /**
     * Kept so the next TV status toast can cancel the previous one.
     */
    private Toast toast;

    public OpenVPNService() {
        // The thread is created here so the final timerHandler exists before onCreate and any
        // status loop.
        HandlerThread timerThread = new HandlerThread("ovpnserviceTimerThread");
        timerThread.setDaemon(true);
        timerThread.start();
        timerHandler = new Handler(timerThread.getLooper());
    }

    /**
     * Lets lambdas throw checked exceptions such as RemoteException; executeOnTimer catches and
     * logs them.
     */
    private interface TimerAction<T> {
        void execute(T service) throws Exception;
    }

    // Runs the action now if the timer service is bound, otherwise once it gets bound
    private void runWhenTimerBound(Runnable runnable) {
        // Once timerStopped is set, actions are dropped. When bindTimerService has just sent a
        // request it returns false, so the action waits in pendingActions for onServiceConnected.
        if (timerStopped) return;

        if (bindTimerService()) runnable.run();
        else pendingActions.offer(runnable);
    }

    // Stops the timer and reports the result on the main thread
    private void stopTimerAsync(boolean finishing, Callback<Boolean> callback) {
        try {
            // Runs as a remote stop: remaining free time goes through saveAllowedFreeTime and the
            // binding is kept. The callback is then posted to the main thread whether the stop
            // succeeded or threw.
            finishStop(true, finishing);
            if (callback != null) AppUtils.runOnMainThread(() -> notifyStopSuccess(callback));
        } catch (Exception e) {
            if (callback != null) AppUtils.runOnMainThread(() -> notifyStopFailure(callback, e));
        }
    }

    private static void notifyStopSuccess(Callback<Boolean> callback) {
        callback.onSuccess(true);
    }

    private static void notifyStopFailure(Callback<Boolean> callback, Exception e) {
        callback.onFailure("Failed to stop timer.", e);
    }

    // Stops the timer off the calling thread
    private void stopVpnAsync(boolean finishing, Callback<Boolean> callback) {
        // onTimeExpired, shutdownService and stopVpn all stop through here, so the free-time save
        // runs on a background thread before their callbacks run on the main thread.
        AppUtils.runAsync(() -> stopTimerAsync(finishing, callback));
    }

    // Runs an action on the timer connection if present
    private boolean executeOnTimer(TimerAction<IOpenVPNTimerService> action) {
        if (timerService != null) {
            try {
                action.execute(timerService);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "executeWithConnection: Timer connection has thrown an exception.", e);
            }
        } else {
            Log.w(TAG, "executeWithConnection: Timer connection is not present.");
        }

        return false;
    }

    /**
     * Used by onDestroy. As a local, finishing stop it saves the remaining time with
     * setAllowedFreeTime, unbinds and marks the timer stopped.
     */
    private void stopStatusUpdates() {
        if (!statusLoopActive) return;
        finishStop(false, true);
    }

    /**
     * remote chooses between saveAllowedFreeTime with the binding kept and setAllowedFreeTime
     * followed by unbinding. finishing allows the stored free time to be reset once the time has
     * run out. Premium users skip the time bookkeeping but still get callbacks removed and the
     * binding handled.
     */
    private void finishStop(boolean remote, boolean finishing) {
        statusLoopActive = false;
        // A local stop blocks later binding and queued actions; a remote stop, which comes from an
        // async stop path, clears the block again.
        timerStopped = !remote;

        // try to save the remaining time
        if (connectionGuard.compareAndSet(false, true)) {
            try {
                if (!premium) {
                    // Example: if timerExpiresAt is 90000 ms ahead of now, 90000 is saved. An
                    // unset (-1) or zero limit gives 0, and no time is saved.
                    long remainingTime = timerExpiresAt > 0L ? timerExpiresAt - SystemClock.elapsedRealtime() : 0L;
                    if (remainingTime > 0L) {
                        if (remote) {
                            VpnTimerHandler.INSTANCE.saveAllowedFreeTime(remainingTime);
                        } else {
                            VpnTimerHandler.INSTANCE.setAllowedFreeTime(remainingTime);
                        }
                    } else if (finishing && !timerReset && timerExpiresAt != -1L) {
                        // The free time has run out on a finishing stop: the stored free time is
                        // reset, unless setConnectMode marked a reset or no limit was ever set.
                        VpnTimerHandler.INSTANCE.resetFreeTime(remote);
                    }
                }

                // remove callbacks and observers
                timerHandler.removeCallbacksAndMessages(null);
                // After the status loop's reposts are removed above, this clears the registration
                // flag so the next startStatusUpdates fetches the free time again.
                unregisterKeyValueCallback();

                // if not remotely stopped, proceed with unbinding
                if (!remote) unbindTimer(timerConnection);
            } finally {
                // release
                connectionGuard.set(false);
            }
        }
    }

    /**
     * Guarded by stopping so repeated loop starts send the request once. If the binder is missing,
     * a retry is queued to run when the timer service binds.
     */
    private void stopTimer() {
        if (stopping) return;
        stopping = true;

        // retry once the timer service is bound
        if (executeOnTimer(IOpenVPNTimerService::sendTimerStarted)) {
            // Marks the request as delivered so the queued stopTimerIfIdle does nothing.
            timerStopping = true;
        } else {
            runWhenTimerBound(() -> stopTimerIfIdle());
        }
    }

    private void registerKeyValueCallback() {
        if (keyValueCallbackRegistered) return;
        VpnTimerHandler.INSTANCE.fetchFreeTime(keyValueCallback);
        keyValueCallbackRegistered = true;
    }

    private void unregisterKeyValueCallback() {
        if (!keyValueCallbackRegistered) return;
        VpnTimerHandler.INSTANCE.observeAllowedTime(keyValueCallback);
        keyValueCallbackRegistered = false;
    }

    /**
     * Clears stopping so that stopTimer does not return early, and tries again.
     */
    private void stopTimerIfIdle() {
        // don't stop the timer again whilst it is still stopping
        if (timerStopping) return;

        stopping = false;
        stopTimer();
    }

    /**
     * Signals the timer service and unbinds; the next bindTimerService call starts a fresh
     * binding.
     */
    private void rebindTimer() {
        executeOnTimer(IOpenVPNTimerService::sendTimerFinished);
        unbindTimer(timerConnection);
    }

    /**
     * Used when free time expires. It clears both stop flags and queues rebindTimer, which runs
     * because the async stop left timerStopped false.
     */
    private void cancelTimerStop() {
        // nothing to cancel
        if (!stopping) return;

        // unset stopping values
        stopping = false;
        timerStopping = false;

        runWhenTimerBound(() -> rebindTimer());
    }

    /**
     * brokenConnection makes the stopped broadcast report a broken connection unless the server
     * was marked overloaded. shutdown=true gives a non-finishing timer stop, so the free time is
     * not reset.
     */
    private void onTimerExpired() {
        brokenConnection = true;
        stopVpn(false, true, false);
    }

    private void initAnalytics() {
        AnalyticsTracker.setThirdPartyEnabled(getApplication(), true);
    }

    private int getNotificationIcon() {
        return R.drawable.ic_stat_vpn;
    }

    /**
     * Reports the profile id as a used shortcut; a null profile is skipped.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private void reportShortcut(VpnProfile profile) {
        if (profile == null) return;
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        shortcutManager.reportShortcutUsed(profile.getId());
    }

    /**
     * Keeps the expired-time notification (reqChannel, id 3) apart from the foreground
     * notification. A switch on a String calls equals, so channel must not be null.
     */
    private int notificationIdFor(String channel) {
        switch (channel) {
            case statusChannel:
                return 2;
            case reqChannel:
                return 3;
        }

        return VPN_NOTIFICATION_ID;
    }

    /**
     * Restarts the countdown from now; e.g. 600000 ms sets the limit ten minutes ahead. For
     * premium users the limit is cleared to -1 instead.
     */
    private void applyRemainingTime(Long newTime) {
        // if value is null, do nothing
        if (newTime == null) return;

        VpnTimerHandler.INSTANCE.initPreferences(this);

        // if currently not premium, apply the new remaining time
        if (!premium) {
            timerExpiresAt = (timerStartedAt = SystemClock.elapsedRealtime()) + newTime;
        } else {
            timerExpiresAt = -1L;
        }
    }

    /**
     * Opens the app's package-name-plus-_preferences file. MODE_MULTI_PROCESS asks Android to
     * reload it when another process changes it, and the result is cached until clearPreferences.
     */
    private SharedPreferences getPreferences() {
        if (preferences == null) {
            String sharedPreferences = getApplicationContext().getPackageName() + "_preferences";
            preferences = getSharedPreferences(sharedPreferences, Context.MODE_MULTI_PROCESS);
        }
        return preferences;
    }

    /**
     * Returns "" when no limit is set (timerExpiresAt at or below 100, which covers -1) or when
     * the time is already used up. Otherwise it saves the remaining time, refreshes the shared
     * connection state, pushes both values to the timer service and formats the remainder.
     */
    private String getRemainingTimeText() {
        VpnTimerHandler timerManager = VpnTimerHandler.INSTANCE;
        long freeTime = timerManager.getAllowedFreeTime(true);
        long timeSinceConnect = SystemClock.elapsedRealtime() - connectedSince;
        SystemClock.elapsedRealtime();

        final String remainingText;
        Log.i(TAG, "getRemainingTimeAsString on OpenVPNService: " + freeTime);

        long remainingFreeTime = timerExpiresAt - SystemClock.elapsedRealtime();
        // This check comes before any side effect, so unlimited or unset timers leave the stored
        // free time untouched.
        if (timerExpiresAt <= 100L) {
            return "";
        } else {
            timerManager.setAllowedFreeTime(remainingFreeTime);
            timerManager.setConnectionState(true, location, timerExpiresAt, false);
            updateTimerStatus(timeSinceConnect, remainingFreeTime);

            if (remainingFreeTime > 0L) {
                // Example: 3725000 ms remaining gives 01:02:05. Hours wrap at 24, so 25 hours
                // would show as 01.
                int seconds = (int) (remainingFreeTime / 1000) % 60;
                int minutes = (int) ((remainingFreeTime / (1000 * 60)) % 60);
                int hours = (int) ((remainingFreeTime / (1000 * 60 * 60)) % 24);
                remainingText = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
                return remainingText;
            }
        }

        return "";
    }

    private String getDefaultNotificationText() {
        return getString(R.string.app_name);
    }

    /**
     * Skipped for the default priority. Otherwise setPriority and setUsesChronometer are called by
     * reflection, and any reflection failure is logged rather than thrown.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setNotificationPriority(int notificationPriority, NotificationCompat.Builder builder) {
        if (notificationPriority != PRIORITY_DEFAULT) {
            try {
                Method setPriority = builder.getClass().getMethod("setPriority", int.class);
                setPriority.invoke(builder, notificationPriority);

                Method setUsesChronometer = builder.getClass().getMethod("setUsesChronometer", boolean.class);
                setUsesChronometer.invoke(builder, true);
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException |
                     IllegalAccessException nsm) {
                VpnLogger.logException(nsm);
            }
        }
    }

    /**
     * timerExpiresAt is cleared before the stop so that finishStop neither saves remaining time
     * nor resets free time for this stop. The expired notification is shown after the stop,
     * whether it succeeded or failed.
     */
    @SuppressLint("CommitPrefEdits")
    private void onTimeExpired(Callback<Boolean> callback) {
        // reset timer state time and stop vpn
        timerExpiresAt = -1L;

        // stop vpn asynchronously
        stopVpnAsync(true, new Callback<Boolean>() {
            // With no account hold it opens the premium screen; on account hold it broadcasts to
            // the fix-payment receiver. Either way it uses request code 123 and the high-priority
            // reqChannel.
            private void showExpiredNotification() {
                Intent intent;
                String message;
                boolean fixPayment = false;
                // Clears any pending timer-stop state and queues rebindTimer, so the timer service
                // is told the session finished.
                cancelTimerStop();

                if (!accountHold) {
                    intent = new Intent(OpenVPNService.this, PremiumActivity.class);
                    intent.setAction("notif_ended");
                    message = getString(R.string.notification_text);
                    AnalyticsTracker.createPrefixedEvent(OpenVPNService.this, "Connection_over_notification_view").log();
                } else {
                    intent = new Intent(OpenVPNService.this, ConnectionFixPaymentReceiver.class);
                    intent.setAction("com.syvano.hypervpn.FIX_PAYMENT_BROADCAST_ACTION");
                    message = getString(R.string.notification_fix_payment);
                    AnalyticsTracker.createPrefixedEvent(OpenVPNService.this, "Con_over_fix_payment_notif_view").log();
                    fixPayment = true;
                }

                // The fix-payment intent targets a BroadcastReceiver, so it needs a broadcast
                // PendingIntent; the premium intent targets an activity.
                PendingIntent pendingIntent = fixPayment ?
                        PendingIntents.getBroadcast(OpenVPNService.this, 123, intent, 0) :
                        PendingIntents.getActivity(OpenVPNService.this, 123, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(OpenVPNService.this, reqChannel)
                        .setContentTitle(getString(R.string.no_connection))
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(getString(R.string.no_connection)).bigText(message))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(getNotificationIcon())
                        .setColor(ContextCompat.getColor(OpenVPNService.this, R.color.default_priority_color))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);


                if (SdkLevels.INSTANCE.isOreo()) {
                    builder.setChannelId(reqChannel);
                }

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting is best effort: any exception from notify is ignored.
                if (mNotificationManager != null) {
                    try {
                        mNotificationManager.notify(notificationIdFor(reqChannel), builder.build());
                    } catch (Exception ignored) {
                    }
                }
            }

            // Both outcomes show the notification on the main thread and then forward to the
            // caller's callback.
            @Override
            public void onSuccess(@Nullable Boolean item) {
                AppUtils.runOnMainThread(this::showExpiredNotification);
                if (callback != null) callback.onSuccess(item);
            }

            @Override
            public void onFailure(@NonNull String failMessage, @Nullable Exception e) {
                AppUtils.runOnMainThread(this::showExpiredNotification);
                if (callback != null) callback.onFailure(failMessage, e);
            }

            @Override
            public void onCancel() {
                CallbackNotifier.notifyCancel(this);
            }
        });
    }

    /**
     * setLocalOnly keeps the notification from being bridged to other devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setNotificationCategory(NotificationCompat.Builder builder, String category) {
        builder.setCategory(category);
        builder.setLocalOnly(true);
    }

    /**
     * Disconnect is always added first. Premium users without account hold get nothing more.
     * Non-premium users get a buy action. Account hold gets a renew action only when its intent
     * resolves to an activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void addNotificationActions(NotificationCompat.Builder builder) {
        final Intent disconnectIntent = new Intent(this, MainActivity.class).setAction(DISCONNECT_VPN);

        builder.addAction(android.R.drawable.ic_lock_lock, getString(R.string.disconnect_vpn),
                PendingIntents.getActivity(this, 0, disconnectIntent, 0));

        if (!accountHold && premium) return;

        final Intent tryFaster;

        if (accountHold) tryFaster = TrialSkipHelper.Companion.buildViewIntent(this);
        else {
            tryFaster = new Intent(this, PremiumActivity.class).setAction("notif_tryfaster");
        }

        if (!accountHold || tryFaster.resolveActivity(getPackageManager()) != null) {
            builder.addAction(accountHold ? android.R.drawable.ic_dialog_alert :
                            android.R.drawable.ic_menu_more,
                    getString(accountHold ? R.string.renew : R.string.buy_button),
                    PendingIntents.getActivity(this, 125, tryFaster, 0)
            );
        }
    }

    /**
     * Example: 3725000 ms gives 01:02:05 and 125000 ms gives 02:05. Hours are not wrapped, so 90
     * hours shows as 90:00:00.
     */
    public static String formatDuration(long diff) {
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000);

        if (diffHours > 0) {
            return AppUtils.formatString("%1$02d:%2$02d:%3$02d", diffHours, diffMinutes, diffSeconds);
        } else {
            return AppUtils.formatString("%1$02d:%2$02d", diffMinutes, diffSeconds);
        }
    }

    /**
     * Logs a NEED state and shows it on statusChannel. showStatusNotification attaches a content
     * intent that carries the message to MainActivity.
     */
    public void showNeedNotification(int msgres, String extra) {
        String msg = "need " + extra;

        ConnectionStatus status = ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
        VpnLogger.logState("NEED", msg, msgres, status);
        showStatusNotification(getString(msgres), getString(msgres), statusChannel, 0, status);
    }

    /**
     * Shows the current status text as a LEVEL_START notification, before the process starts or
     * when updates are not allowed.
     */
    private void generateConfig() {
        VpnLogger.logStatus(R.string.generate_vpn_config);
        ConnectionStatus status = ConnectionStatus.LEVEL_START;
        VpnLogger.logState("VPN_GENERATE_CONFIG", "", R.string.generate_vpn_config, status);
        showStatusNotification(VpnLogger.getStatusText(this), VpnLogger.getStatusText(this), statusChannel, 0, status);
    }

    /**
     * The builder is created once and reused; title, text, style and content intent are set on
     * every call. Each call runs startForeground with the channel's id, and switching channels
     * cancels the previous channel's id.
     */
    private void showStatusNotification(String msg, String ticker, @NonNull String channel, long when, ConnectionStatus status) {
        // Collapses status texts with long suffixes to their fixed prefix.
        if (msg.contains("Assigning IP addresses")) {
            msg = "Assigning IP addresses";
        }

        if (msg.contains("Connected: SUCCESS")) {
            msg = "Connected: SUCCESS";
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = getNotificationIcon();

        int notificationPriority = PRIORITY_DEFAULT;

        // Only the channel decides priority: minPrioChannel is minimum, reqChannel maximum, any
        // other default.
        if (channel.equals(minPrioChannel)) notificationPriority = PRIORITY_MIN;
        else if (channel.equals(reqChannel)) notificationPriority = PRIORITY_MAX;

        // The subscription receiver nulls the builder from another thread, so building and
        // updating happen under the same lock.
        synchronized (notificationLock) {
            // create builder if needed
            if (notificationBuilder == null) {
                // Priority, channel, actions and shortcut are set only when the builder is
                // created. Later calls with another channel keep these settings until something
                // nulls the builder.
                notificationBuilder = new NotificationCompat.Builder(this, minPrioChannel);
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSound(null);
                notificationBuilder.setVibrate(null);
                notificationBuilder.setSmallIcon(icon);
                notificationBuilder.setPriority(notificationPriority);
                notificationBuilder.setColor(ContextCompat.getColor(this, R.color.default_priority_color));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setNotificationPriority(notificationPriority, notificationBuilder);
                    addNotificationActions(notificationBuilder);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setNotificationCategory(notificationBuilder, NotificationCompat.CATEGORY_SERVICE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder.setChannelId(channel);

                    if (profile != null) {
                        notificationBuilder.setShortcutId(profile.getId());
                    }
                }
            }

            // Not connected shows no_connection. Connected without a profile shows the
            // description. Non-premium shows a countdown unless periodType is set. Premium shows
            // the time since connectedSince.
            if (status != ConnectionStatus.LEVEL_CONNECTED)
                ticker = getString(R.string.no_connection);
            else if (profile != null) {
                VpnTimerHandler timerManager = VpnTimerHandler.INSTANCE;
                timerManager.setConnectionState(true, displayLocation, timerExpiresAt, false);

                if (!notificationShown) {
                    notificationShown = true;
                    AnalyticsTracker.createPrefixedEvent(this, "Notification_view").log();
                }

                if (!premium) {
                    if (periodType == null)
                        ticker = getString(R.string.connected_to_server, location, getRemainingTimeText());
                    else
                        ticker = getString(R.string.notification_connected_to, location);
                } else {
                    long timeSinceConnect = connectedSince > 0L ?
                            SystemClock.elapsedRealtime() - connectedSince : 0L;
                    ticker = getString(R.string.notification_vpn_connected, location, formatDuration(timeSinceConnect));
                    // Premium sends a fixed large value as remaining time to the timer service.
                    updateTimerStatus(timeSinceConnect, 0x7fffffffL);
                }
            } else {
                ticker = getString(R.string.description);
            }

            // Premium users get their actions rebuilt on every call, so a change in accountHold
            // shows up in the buttons.
            if (premium) {
                notificationBuilder.setStyle(null);
                notificationBuilder.clearActions();
                addNotificationActions(notificationBuilder);
            }

            String msgline;
            if (premium) {
                msgline = msg;
            } else {
                // For non-premium users a connected notification shows the app name as body; every
                // other case shows the status message.
                msgline = status == ConnectionStatus.LEVEL_CONNECTED ? getDefaultNotificationText() : msg;
            }

            String title = ticker;

            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(msgline);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msgline)
                    .setBigContentTitle(title));

            PendingIntent contentIntent;

            if (status == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
                contentIntent = buildNeedUserInputIntent(msg);
            else
                contentIntent = buildMainPendingIntent();

            if (contentIntent != null)
                notificationBuilder.setContentIntent(contentIntent);

            try {
                int notificationId = notificationIdFor(channel);
                // Calling startForeground on every update keeps the service in the foreground
                // under the current channel's id; failures are ignored.
                startForeground(notificationId, notificationBuilder.build());
            } catch (Exception ignored) {
            }

            // When the id changes with the channel, the previous notification would otherwise stay
            // visible.
            if (lastNotificationChannel != null && !channel.equals(lastNotificationChannel)) {
                try {
                    mNotificationManager.cancel(notificationIdFor(lastNotificationChannel));
                } catch (Exception ignored) {
                }
            }

            // On TVs, a toast is shown for default and maximum priority updates, never for
            // minPrioChannel. It is posted to the main looper because this method also runs on
            // timerHandler's thread.
            if (isTelevision() && notificationPriority >= 0) {
                final String fmsg = msg;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (toast != null) {
                            toast.cancel();
                        }
                        if (profile != null && profile.name != null) {
                            String message = String.format(Locale.getDefault(), "%s - %s", profile.name, fmsg);
                            toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
            }
        }

        lastNotificationChannel = channel;
        this.status = status;
    }

    /**
     * Checks whether the UI mode is television; such devices get statusChannel and toasts.
     */
    private boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * Any exception while checking the binder counts as not alive.
     */
    private boolean isTimerConnectionAlive() {
        boolean aliveBinder = false;
        try {
            aliveBinder = timerService != null && timerService.asBinder().isBinderAlive();
        } catch (Exception ignored) {
        }

        if (aliveBinder) {
            Log.i(TAG, "isTimerConnectionAlive: true");
        } else {
            Log.w(TAG, "isTimerConnectionAlive: false");
        }

        return aliveBinder;
    }

    /**
     * Bind timer service only if it is not currently stopped.
     */
    private boolean bindTimerService() {
        if (binding) {
            Log.w(TAG, "bindTimerService: Not binding timer service, it is already in the middle of binding.");
            return false;
        } else if (timerStopped) {
            Log.w(TAG, "bindTimerService: Timer has already been stopped, not binding to the service.");
            return false;
        }

        try {
            // A dead binder falls through to a new bind request.
            if (timerService != null && timerService.asBinder().isBinderAlive()) {
                Log.i(TAG, "bindTimerService: The timer service is already bound.");
                return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "bindTimerService: Failed to check the timer service binder.", AppUtils.asException(t));
        }

        try {
            Log.i(TAG, "bindTimerService: Attempting to bind the timer service...");
            // BIND_AUTO_CREATE creates the timer service if it is not running.
            bindService(new Intent(this, OpenVPNTimerService.class), timerConnection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindTimerService: Bind to timer service sent.");

            // we were unbound, set field to true
            binding = true;
        } catch (Exception e) {
            Log.w(TAG, "bindTimerService: Bind service request failed.", AppUtils.asException(e));
        }

        return false;
    }

    /**
     * Exceptions, such as when nothing is bound, are ignored. The fields are cleared so the next
     * bindTimerService sends a fresh request.
     */
    private void unbindTimer(ServiceConnection timerConnection) {
        try {
            unbindService(timerConnection);
        } catch (Exception ignored) {
        }

        timerService = null;
        binding = false;
    }

    private void updateTimerStatus(long timeSinceConnect, long remainingTime) {
        // When no binder is present this update is lost and only binding starts; the next loop
        // tick sends again.
        if (!executeOnTimer(timerService -> adjustTimer(timeSinceConnect, remainingTime, timerService))) {
            bindTimerService();
        }
    }

    private static void adjustTimer(long timeSinceConnect, long remainingTime, IOpenVPNTimerService timerService) throws Exception {
        timerService.sendRemainingTime(timeSinceConnect, remainingTime);
    }

    /**
     * Started on LEVEL_CONNECTED and by the subscription receiver. Before looping it asks the
     * timer service to stop any earlier session and fetches the stored free time. The loop
     * rechecks premium on each tick, so a subscription change switches branches without restarting
     * it.
     */
    private void startStatusUpdates(String channel, ConnectionStatus status) {
        if (statusLoopActive) return;

        statusLoopActive = true;
        stopTimer();
        registerKeyValueCallback();
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!premium) {
                    // Below the limit, the notification is refreshed and the runnable reposts
                    // itself every second. At the limit it does not repost, and onTimeExpired
                    // takes over.
                    if (!isTimeLimitReached()) {
                        showStatusNotification(VpnLogger.getStatusText(OpenVPNService.this),
                                VpnLogger.getStatusText(OpenVPNService.this), channel, 0, status);
                        timerHandler.postDelayed(this, 1000L);
                    } else {
                        // free time is over, stop the connection and the service
                        onTimeExpired(new Callback<Boolean>() {
                            private void shutdown() {
                                try {
                                    // shutdownService sits in finally so the service shuts down
                                    // even if stopVpn throws.
                                    stopVpn(false, false, false);
                                } finally {
                                    shutdownService(true);
                                }
                            }

                            @Override
                            public void onSuccess(@Nullable Boolean item) {
                                shutdown();
                            }

                            @Override
                            public void onFailure(@NonNull String failMessage, @Nullable Exception e) {
                                shutdown();
                            }

                            @Override
                            public void onCancel() {
                                CallbackNotifier.notifyCancel(this);
                            }
                        });
                    }
                } else {
                    // formatBytes shows totals in 1024-based byte units and rates in 1000-based
                    // bit units.
                    String msg = String.format(getString(R.string.statusline_bytecount), formatBytes(totalDownloadBytes, false, getResources()), formatBytes(downloadRate / 2, true, getResources()), formatBytes(totalUploadBytes, false, getResources()), formatBytes(uploadRate / 2, true, getResources()));

                    showStatusNotification(msg, null, minPrioChannel, connectStartTime, ConnectionStatus.LEVEL_CONNECTED);
                    timerHandler.postDelayed(this, 1000L);
                }
            }
        });
    }

    private boolean isTimeLimitReached() {
        boolean infiniteTimer = premium || periodType != null;

        // Example: with timerExpiresAt at 1000000 and elapsedRealtime at 1000001, the limit is
        // reached. A limit of -1 or 0 is never reached.
        return infiniteTimer ? false : timerExpiresAt > 0 && SystemClock.elapsedRealtime() > timerExpiresAt;
    }


    /**
     * Picks the largest unit up to giga. Example: 1536 bytes, not speed, gives exp 1 and 1.5 in
     * the kilobyte resource. 250000 bytes/s as speed is 2000000 bits, giving exp 2 and 2.0 in the
     * megabit resource.
     */
    public static String formatBytes(long bytes, boolean speed, Resources res) {
        int unit = speed ? 1000 : 1024;
        double bits = speed ? bytes * 8 : bytes;

        // Math.log(0) is negative infinity and casts to Integer.MIN_VALUE, and NaN casts to 0.
        // Both clamp to exp 0, so zero or negative input prints in the base unit.
        int exp = Math.max(0, Math.min((int) (Math.log(bits) / Math.log(unit)),
                3));
        float bitsunit = (float) (bits / Math.pow(unit, exp));
        if (speed) {
            switch (exp) {
                case 0:
                    return res.getString(R.string.bits_per_second, bitsunit);
                case 1:
                    return res.getString(R.string.kbits_per_second, bitsunit);
                case 2:
                    return res.getString(R.string.mbits_per_second, bitsunit);
                default:
                    return res.getString(R.string.gbits_per_second, bitsunit);
            }
        } else {
            switch (exp) {
                case 0:
                    return res.getString(R.string.volume_byte, bitsunit);
                case 1:
                    return res.getString(R.string.volume_kbyte, bitsunit);
                case 2:
                    return res.getString(R.string.volume_mbyte, bitsunit);
                default:
                    return res.getString(R.string.volume_gbyte, bitsunit);
            }
        }
    }

    public OpenVPNManagement getVpnProcess() {
        return vpnProcess;

    }


    /**
     * The result tells the caller whether the tun device can be kept or how it must be reopened.
     */
    public String getTunOpenMode() {
        String currentTunConfig = buildTunConfigString();
        // An unchanged fingerprint means buildTunnel would produce the same interface.
        if (currentTunConfig.equals(lastTunConfig)) {
            return "NOACTION";
        }

        String versionString = Build.VERSION.RELEASE;
        // Example: SDK 19 with release 4.4.2 opens the new device after closing the old one, while
        // 4.4.4 or any other SDK opens it before closing.
        boolean badKernel = (Build.VERSION.SDK_INT == 19) && !versionString.startsWith("4.4.3") &&
                !versionString.startsWith("4.4.4") &&
                !versionString.startsWith("4.4.5") && !versionString.startsWith("4.4.6");

        if (badKernel) {
            return "OPEN_AFTER_CLOSE";
        } else {
            return "OPEN_BEFORE_CLOSE";
        }
    }

    private String buildTunConfigString() {
        // The fingerprint covers addresses, included and excluded routes, DNS servers, domain and
        // MTU. buildTunnel takes it before clearing those fields.
        String tunConfig = "TUNCFG UNQIUE STRING ips:";

        if (localAddress != null)
            tunConfig += localAddress.toString();

        if (ipv6Address != null)
            tunConfig += ipv6Address;
        tunConfig += "routes: " + TextUtils.join("|", ipv4Routes.getRoutes(true))
                + TextUtils.join("|", ipv6Routes.getRoutes(true));


        tunConfig = tunConfig + "excl. routes:" + TextUtils.join("|", ipv4Routes.getRoutes(false))
                + TextUtils.join("|", ipv6Routes.getRoutes(false));

        tunConfig = tunConfig + "dns: " + TextUtils.join("|", dnsServers);
        tunConfig = tunConfig + "domain: " + domain;
        tunConfig = tunConfig + "mtu: " + mtu;

        return tunConfig;
    }


    PendingIntent buildConfigureIntent() {
        // Passed to Builder.setConfigureIntent, so the system VPN settings can open the app on its
        // graph page.
        Intent intent = new Intent(getBaseContext(), (notificationActivityClass != null) ? notificationActivityClass : MainActivity.class);
        intent.putExtra("PAGE", "graph");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent result = PendingIntents.getActivity(OpenVPNService.this, 0, intent, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return result;
    }

    /**
     * Uses request code 12 and puts the pending-input message in the need extra.
     */
    PendingIntent buildNeedUserInputIntent(String msg) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("need", msg);

        return PendingIntents.getActivity(OpenVPNService.this, 12, intent, 0);
    }

    /**
     * Users who are neither premium nor on account hold land on the premium screen.
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
     */
    private PendingIntent buildMainPendingIntent() {
        Intent startLW = new Intent(this, !premium && !accountHold ? PremiumActivity.class : MainActivity.class);
        startLW.setAction("notif_active");

        return PendingIntents.getActivity(
                OpenVPNService.this,
                124,
                startLW,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }


    /**
     * The UI receives exactly one of these three actions, with overloaded taking precedence over
     * broken.
     */
    private String getStatusBroadcastAction() {
        if (serverOverloaded) return "mainActivity_SERVER_OVERLOADED";
        else if (brokenConnection) return "mainActivity_SERVICE_BROKEN_CONNECTION";
        else return "mainActivity_SERVICE_STOPPED";
    }


    @Override
    public void ensureTimerConnected() throws RemoteException {
        if (!isTimerConnectionAlive()) rebindOrUnbind(timerConnection);
    }

    /**
     * Returns null when no address was received, when an address is rejected, or when establish
     * fails. It requires a non-null profile. After building, the collected addressing is cleared,
     * so each tunnel uses only values received since the previous one.
     */
    public ParcelFileDescriptor buildTunnel() {
        Builder builder = new Builder();

        VpnLogger.logStatus(R.string.note_builder);

        // By default, a family with no address, route or DNS configured is blocked. allowFamily
        // lets such traffic use the underlying network instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && profile.nativeRouting)
            allowAddressFamilies(builder);
        if (localAddress == null && ipv6Address == null) {
            VpnLogger.logError(getString(R.string.opempnconfig_no_ip));
            return null;
        }

        if (localAddress != null) {
            // applyRoutes needs localAddress, so it only runs inside this non-null branch.
            if (!VpnProfile.isEmbedded(this)) {
                applyRoutes();
            }

            try {
                builder.addAddress(localAddress.address, localAddress.prefixLength);
            } catch (IllegalArgumentException ia) {
                VpnLogger.logResourceDetail(R.string.do_not_use_this_ip_address, localAddress,
                        ia.getLocalizedMessage());
                return null;
            }
        }

        if (ipv6Address != null) {
            // The IPv6 address arrives as address/prefix, e.g. fd00::2/64 is split into fd00::2
            // and 64.
            String[] ipv6parts = ipv6Address.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException ia) {
                VpnLogger.logResourceDetail(R.string.do_not_use_this_ipv6_address, ipv6Address,
                        ia.getLocalizedMessage());
                return null;
            }
        }

        // A rejected DNS server is logged and skipped; it does not abort the tunnel.
        synchronized (dnsServers) {
            for (String dns : dnsServers) {
                try {
                    builder.addDnsServer(dns);
                } catch (IllegalArgumentException ex) {
                    VpnLogger.logResourceDetail(R.string.do_not_use_this_ip_address, dns,
                            ex.getLocalizedMessage());
                }
            }
        }

        String mVersion = Build.VERSION.RELEASE;

        // On SDK 19 releases before 4.4.3, an MTU below 1280 is raised to 1280, e.g. 1200 becomes
        // 1280. Every other case uses mtu unchanged.
        if ((Build.VERSION.SDK_INT == 19) && (!mVersion.startsWith("4.4.3")) && (!mVersion.startsWith("4.4.4")) &&
                (!mVersion.startsWith("4.4.5")) && (!mVersion.startsWith("4.4.6")) && mtu < 1280) {
            VpnLogger.logDetail(String.format(Locale.US, "Forcing MTU to 1280 instead of %d to workaround Android Bug #70916", mtu));
            builder.setMtu(1280);
        } else {
            builder.setMtu(mtu);
        }

        Collection<RouteSet.RouteEntry> positiveIPv4Routes = ipv4Routes.getEntries();
        Collection<RouteSet.RouteEntry> positiveIPv6Routes = ipv6Routes.getEntries();

        // On this brand, when the first DNS server is not covered by an included IPv4 route, a /32
        // route to it is added to the positive routes.
        if ("samsung".equals(Build.BRAND) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                dnsServers.size() >= 1) {
            try {
                CidrAddress addr = new CidrAddress(dnsServers.get(0), 32);
                RouteSet.RouteEntry re = new RouteSet.RouteEntry(addr, true);
                boolean samsungBug = false;
                for (RouteSet.RouteEntry routeEntry : positiveIPv4Routes) {
                    if (routeEntry.overlaps(re))
                        samsungBug = true;
                }

                if (!samsungBug) {
                    String msg = String.format("Warning Samsung Android 5.0+ devices ignore DNS " +
                                    "servers outside the VPN range. To enable DNS resolution " +
                                    "a route to your DNS Server (%s) has been added.",
                            dnsServers.get(0));
                    VpnLogger.logWarning(msg);
                    positiveIPv4Routes.add(re);
                }
            } catch (Exception e) {
                // An unparsable first DNS entry is logged only when it contains no colon, so
                // IPv6-looking entries fail quietly.
                boolean sammyUseHostname =
                        !dnsServers.get(0).contains(":");
                if (sammyUseHostname) {
                    VpnLogger.logError("Error parsing DNS Server IP: " + dnsServers.get(0));
                }
            }
        }

        RouteSet.RouteEntry multicastRange = new RouteSet.RouteEntry(new CidrAddress("224.0.0.0", 3), true);

        for (RouteSet.RouteEntry route : positiveIPv4Routes) {
            try {
                if (multicastRange.overlaps(route)) {
                    VpnLogger.logMessage(R.string.ignore_multicast_route, route.toString());
                } else {
                    builder.addRoute(route.getIpv4Address(), route.prefixLength);
                }
            } catch (IllegalArgumentException ia) {
                VpnLogger.logError(getString(R.string.route_not_added) + route + " " + ia.getLocalizedMessage());
            }
        }

        for (RouteSet.RouteEntry route : positiveIPv6Routes) {
            try {
                builder.addRoute(route.getIpv6Address(), route.prefixLength);
            } catch (IllegalArgumentException ia) {
                VpnLogger.logError(getString(R.string.route_not_added) + route + " " + ia.getLocalizedMessage());
            }
        }

        if (domain != null)
            builder.addSearchDomain(domain);

        // in block-list mode, keep the store, play services and this app outside the tunnel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && profile.blockListMode) {
            try {
                // Failures, such as a package that is not installed, are ignored.
                builder.addDisallowedApplication("com.android.vending");
                builder.addDisallowedApplication("com.google.android.gms");
                builder.addDisallowedApplication(getPackageName());
            } catch (Exception ignored) {
            }
        }

        // A missing IPv4 address is logged as prefix -1 with "(not set)".
        int logprefix = localAddress != null ? localAddress.prefixLength : -1;
        String localaddr = "(not set)";
        if (localAddress != null) {
            localaddr = localAddress.address;
        }

        VpnLogger.logStatus(R.string.local_ip_info, localaddr, logprefix,
                ipv6Address, mtu);

        VpnLogger.logStatus(R.string.dns_server_info, TextUtils.join(", ", dnsServers), domain);

        VpnLogger.logStatus(R.string.routes_info_incl, TextUtils.join(", ", ipv4Routes.getRoutes(true)),
                TextUtils.join(", ", ipv6Routes.getRoutes(true)));

        VpnLogger.logStatus(R.string.routes_info_excl, TextUtils.join(", ", ipv4Routes.getRoutes(false)),
                TextUtils.join(", ", ipv6Routes.getRoutes(false)));

        VpnLogger.logMessage(R.string.routes_debug, TextUtils.join(", ", positiveIPv4Routes),
                TextUtils.join(", ", positiveIPv6Routes));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configureAppRouting(builder);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {// VpnService supports setUnderlyingNetworks starting API 22
            // Passing null lets the VPN follow the system's default network.
            builder.setUnderlyingNetworks(null);
        }

        builder.setSession("");
        // No DNS Server, log a warning
        if (dnsServers.size() == 0) {
            VpnLogger.logStatus(R.string.warn_no_dns);
        }

        // Taken before the reset below, so getTunOpenMode compares the next connection's config
        // against this one.
        lastTunConfig = buildTunConfigString();

        // Reset information
        synchronized (dnsServers) {
            dnsServers.clear();
        }
        ipv4Routes.clear();
        ipv6Routes.clear();
        localAddress = null;
        ipv6Address = null;
        domain = null;

        builder.setConfigureIntent(buildConfigureIntent());

        try {
            // establish returns null when the app is not prepared as the VPN. The
            // NullPointerException routes that into the same logging path as other failures,
            // ending in a null return.
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null)
                throw new NullPointerException("Android establish() method returned null "
                        + "(Really broken network configuration?)");

            return pfd;
        } catch (Exception e) {
            VpnLogger.logResourceError(R.string.error_cannot_establish_vpn);
            String msg = getString(R.string.opempnconfig_builder_generic_err) + e.getLocalizedMessage();
            VpnLogger.logError(msg);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                VpnLogger.logResourceError(R.string.old_android_warning);
            }


            return null;
        }
    }

    /**
     * Replaces networkReceiver without unregistering an older one, which is why onProcessStarted
     * closes the old receiver first. It shares the instance lock with closeNetworkReceiver.
     */
    private synchronized void registerNetworkReceiver(OpenVPNManagement process) {
        // Registers BroadcastReceiver to track network connection changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        networkReceiver = new NetworkStateReceiver(process);
        networkReceiver.register(this);
        registerReceiver(networkReceiver, filter);
        VpnLogger.addListener(networkReceiver);
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The period preference is read once per service instance.
        if (getPreferences().getBoolean("STANDARD_PERIOD", false)) {
            periodType = "Standard";
        }
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.createInitializer(getApplication(), "CGVPN", "HyperVPN")
                    .setListener(() -> initAnalytics())
                    .enableFlurry("YOUR_ANALYTICS_API_KEY")
                    .start();
        }
        IntentFilter subscriptionFilter = new IntentFilter("com.syvano.hypervpn.SUBSCRIPTION_ACTION");
        // From API 33 a runtime receiver must declare its export state; here it is not exported,
        // so only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) getApplicationContext().registerReceiver(subscriptionReceiver, subscriptionFilter, Context.RECEIVER_NOT_EXPORTED);
        else getApplicationContext().registerReceiver(subscriptionReceiver, subscriptionFilter);
        // Binds early so the timer service is ready when the first connection reports.
        bindTimerService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When updates are not allowed, the service shows the config notification, leaves the
        // foreground, stops itself and tells the UI it stopped.
        if (!BGNUpdateTracker.isUpdateAllowed(getApplicationContext())) {
            generateConfig();
            stopForeground(true);
            stopSelf();
            getApplicationContext().sendBroadcast(new Intent("mainActivity_SERVICE_STOPPED").setPackage(getPackageName()));
            return START_NOT_STICKY;
        }

        if (intent != null && intent.getBooleanExtra("com.syvano.hypervpn.NOTIFICATION_ALWAYS_VISIBLE", false)) {
            notificationAlwaysVisible = true;
        }

        // The extras become empty strings when the intent or the extra is missing.
        location = intent != null ? intent.getStringExtra("com.syvano.hypervpn.LOCATION_EXTRA") : "";
        displayLocation = intent != null ? intent.getStringExtra("com.syvano.hypervpn.DISPLAY_LOCATION_EXTRA") : "";
        flagUrl = intent != null ? intent.getStringExtra("com.syvano.hypervpn.DISPLAY_FLAG_URL_EXTRA") : "";
        if (location == null) location = "";
        if (displayLocation == null) displayLocation = "";
        if (flagUrl == null) flagUrl = "";

        // These are read before the action checks, so every start command, including PAUSE and
        // RESUME, overwrites them from its extras, falling back to false.
        premium = intent != null && intent.getBooleanExtra("com.syvano.hypervpn.SUBSCRIPTION_EXTRA", false);
        accountHold = intent != null && intent.getBooleanExtra("com.syvano.hypervpn.SUBSCRIPTION_ACCOUNT_HOLD_EXTRA", false);
        running = true;

        VpnLogger.addEventListener(this);
        VpnLogger.addListener(this);

        // These early returns come after the listeners are added, but before flags are reset or a
        // profile is loaded.
        if (intent != null && PAUSE_VPN.equals(intent.getAction())) {
            if (networkReceiver != null) {
                networkReceiver.setPaused(true);
            }
            return START_NOT_STICKY;
        }

        if (intent != null && RESUME_VPN.equals(intent.getAction())) {
            if (networkReceiver != null) {
                networkReceiver.setPaused(false);
            }
            return START_NOT_STICKY;
        }

        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return START_NOT_STICKY;
        }

        // START_REDELIVER_INTENT makes the system restart the service with this intent if it is
        // killed.
        if (intent != null && START_SERVICE_STICKY.equals(intent.getAction())) {
            return START_REDELIVER_INTENT;
        }

        // Per-connection outcome flags, cleared before each new connection.
        serverOverloaded = false;
        brokenConnection = false;
        stoppedBroadcastSent = false;

        generateConfig();
        bindTimerService();

        // Explicit start: the serialized profile extra wins, and otherwise the profile is loaded
        // by UUID and version.
        if (intent != null && intent.hasExtra(getPackageName() + ".profileUUID")) {
            String profileUUID = intent.getStringExtra(getPackageName() + ".profileUUID");
            int profileVersion = intent.getIntExtra(getPackageName() + ".profileVersion", 0);

            profile = (VpnProfile) intent.getSerializableExtra("com.syvano.hypervpn.PROFILE_EXTRA");
            if (profile == null) {
                profile = ProfileStore.loadProfile(getBaseContext(), profileUUID, profileVersion, 10);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                reportShortcut(profile);
            }

        } else {
            // A start without a profile id is treated as a restart: the last profile is used, then
            // the default one, and the service stops if neither exists.
            profile = ProfileStore.loadLastProfile(this);
            VpnLogger.logStatus(R.string.service_restarted);
            if (profile == null) {
                profile = ProfileStore.loadDefaultProfile(this);
                if (profile == null) {
                    running = false;
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
            }
            profile.prepare(this);
        }

        // The UUID path can still end with no profile.
        if (profile == null) {
            running = false;
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        timerReset = false;

        // runVpnProcess needs to be called on NEW thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                runVpnProcess();
            }
        }).start();

        ProfileStore.saveLastProfile(this, profile);
        VpnLogger.logProfile(profile.getId());

        // give up if the connection is not up within 15 seconds
        AppUtils.runAfterDelay(15000L, onTimerTick);
        // The return mode depends only on the package name: not sticky for that one name, sticky
        // otherwise.
        if ("com.syvano.hypervpn".equals(getPackageName())) {
            return START_NOT_STICKY;
        } else {
            return START_STICKY;
        }
    }

    /**
     * Runs on its own thread. It writes the config, stops any earlier process, connects the
     * management socket (not in embedded mode), starts the process thread and then has the main
     * thread register the network receiver.
     */
    private void runVpnProcess() {

        try {
            // A failed write, including a missing profile, shuts down without stopping the
            // service.
            profile.writeConfig(OpenVPNService.this);
        } catch (IOException | NullPointerException e) {
            VpnLogger.logFailure("Error writing config file", e);
            shutdownService(false);
            return;
        }

        String nativeLibDir = getApplicationInfo().nativeLibraryDir;
        String[] abisResolved = AbiResolver.resolveAbis(OpenVPNService.this);

        reconnecting = true;
        // The reconnecting flag marks shutdowns caused by stopping the old process, so the service
        // stays in the foreground.
        stopVpnProcess();
        reconnecting = false;

        if (!VpnProfile.isEmbedded(this)) {
            ManagementSocket manageSocket = new ManagementSocket(profile, OpenVPNService.this);
            // Without a management connection the process is not started.
            if (!manageSocket.connect(OpenVPNService.this)) {
                shutdownService(false);
                return;
            }
            new Thread(manageSocket, "OpenVPNManagementThread").start();
            vpnProcess = manageSocket;
            VpnLogger.logDetail("started Socket Thread");
        }

        ProcessRunner processRunner = new ProcessRunner(OpenVPNService.this, abisResolved, nativeLibDir);
        this.processRunner = processRunner;

        synchronized (processLock) {
            processThread = new Thread(processRunner, "OpenVPNProcessThread");
            processThread.start();
        }

        Handler handler = new Handler(getMainLooper());
        // Receiver registration is posted to the main looper, after the process thread has
        // started, for the process started here (a stop before it runs clears vpnProcess).
        OpenVPNManagement started = vpnProcess;
        handler.post(() -> onProcessStarted(started));
    }

    private void onProcessStarted(OpenVPNManagement started) {
        // At most one network receiver stays registered across reconnects.
        if (networkReceiver != null) closeNetworkReceiver();
        registerNetworkReceiver(started);
    }


    /**
     * Binds again only while a VPN process exists; otherwise it drops the binding.
     */
    private void rebindOrUnbind(ServiceConnection timerConnection) {
        // bind again, we might've lost connection
        if (vpnProcess != null) {
            binding = false;
            timerService = null;
            bindTimerService();
        } else {
            unbindTimer(timerConnection);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (rootIntent.getComponent() != null) {
            rootIntent.getComponent().getPackageName().equals(getPackageName());
        }
    }

    /***
     * Notify the activity
     *
     * @param detailstatus a human readable explanation
     * @param state        the connection state
     */
    private void broadcastVpnStatus(String detailstatus, ConnectionStatus state) {
        Intent vpnstatus = new Intent();
        vpnstatus.setAction("de.blinkt.openvpn.VPN_STATUS");
        vpnstatus.putExtra("status", state.toString());
        vpnstatus.putExtra("detailstatus", detailstatus);
        // The permission limits delivery to receivers holding ACCESS_NETWORK_STATE.
        sendBroadcast(vpnstatus, "android.permission.ACCESS_NETWORK_STATE");
    }

    /**
     * Asks the runner to stop and sends a stop to the process. Off the main thread it waits up to
     * one second for the process thread, then interrupts it.
     */
    private void stopVpnProcess() {
        if (vpnProcess != null) {
            Runnable runner = processRunner;
            if (runner != null)
                ((ProcessRunner) runner).requestStop();
            // On the main thread there is no join, so it does not block the UI thread.
            if (vpnProcess.stopVPN(true) && !AppUtils.isMainThread()) {
                Thread thread = processThread;
                if (thread != null) {
                    try {
                        thread.join(1000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
        // Runs even when no process exists, and sleeps one second if a process thread is set.
        interruptProcessThread();
    }

    /**
     * The teardown runs in the callback after the async timer stop. stopAfterwards is passed on as
     * finishing, which allows the free time to be reset once it has run out.
     */
    private void shutdownService(boolean stopAfterwards) {
        stopVpnAsync(stopAfterwards, new Callback<Boolean>() {
            private void shutdown() {
                synchronized (processLock) {
                    processThread = null;
                }

                VpnTimerHandler.INSTANCE.setConnectionState(false, "", -1L, true);
                VpnLogger.removeListener(OpenVPNService.this);
                closeNetworkReceiver();
                ProfileStore.release(OpenVPNService.this);

                processRunner = null;
                // While reconnecting, the foreground state and service stay, so the new process
                // can take over.
                if (!reconnecting) {
                    // With the notification set to stay visible, the service leaves the foreground
                    // but keeps the notification.
                    stopForeground(!notificationAlwaysVisible);
                    if (!notificationAlwaysVisible) {
                        stopSelf();
                        // Shared with stopVpn so the UI receives one stopped broadcast per start.
                        if (!stoppedBroadcastSent) {
                            getApplicationContext().sendBroadcast(new Intent(getStatusBroadcastAction()).setPackage(getPackageName()));
                            stoppedBroadcastSent = true;
                        }
                        VpnLogger.clearState(OpenVPNService.this);
                    }

                }

                // Cleared last so binder getters report a stopped connection.
                running = false;
                connectedSince = -1L;
                lastResetTime = -1L;
                timerExpiresAt = -1L;
                location = "";
            }

            @Override
            public void onSuccess(@Nullable Boolean item) {
                shutdown();
            }

            @Override
            public void onFailure(@NonNull String failMessage, @Nullable Exception e) {
                shutdown();
            }

            @Override
            public void onCancel() {
                CallbackNotifier.notifyCancel(this);
            }
        });
    }

    synchronized void closeNetworkReceiver() {
        if (networkReceiver != null) {
            try {
                VpnLogger.removeListener(networkReceiver);
                unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException iae) {
                // I am sure we are already unregistered
            }
        }
        // Cleared even when unregistering failed, so registerNetworkReceiver starts fresh.
        networkReceiver = null;
    }

    @Override
    public void onDestroy() {
        // The process is stopped here only if a process thread is still set.
        synchronized (processLock) {
            if (processThread != null) {
                if (vpnProcess != null) vpnProcess.stopVPN(true);
            }
        }

        running = false;
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception ignored) {
            }
        }

        try {
            getApplicationContext().unregisterReceiver(subscriptionReceiver);
        } catch (IllegalStateException ignored) {
        }

        VpnLogger.clearState(this);
        VpnLogger.flush();
        // Runs before the looper quits, so status callbacks are removed and the remaining time is
        // saved before the thread ends.
        stopStatusUpdates();
        // After quit, posts to timerHandler are dropped.
        timerHandler.getLooper().quit();

        connectedSince = -1L;
        timerExpiresAt = -1L;
        location = "";
    }

    @Override
    public void onRevoke() {
        VpnLogger.logResourceError(R.string.vpn_permission_revoked);
        // The process is stopped with false here, unlike the true used by onDestroy and
        // stopVpnProcess; a finishing shutdown follows.
        if (vpnProcess != null) {
            vpnProcess.stopVPN(false);
        }
        shutdownService(true);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.getCallback() != null) {
            msg.getCallback().run();
            return true;
        }

        return false;
    }


    private void applyRoutes() {
        // Each route is an address/prefix string; it must contain a slash and a numeric prefix.
        for (String route : RouteProvider.getRoutes(this, false)) {
            String[] parts = route.split("/");
            String ip = parts[0];
            int len = Integer.parseInt(parts[1]);

            // The tunnel's own address is skipped.
            if (ip.equals(localAddress.address)) {
                // skip the local address itself
                continue;
            }

            // Before KitKat without native routing, routes are added as included legacy routes.
            // From KitKat with native routing they are excluded. The other combinations add no
            // IPv4 routes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !profile.nativeRouting) {
                ipv4Routes.addLegacy(new CidrAddress(ip, len), true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && profile.nativeRouting) {
                ipv4Routes.add(new CidrAddress(ip, len), false);
            }
        }

        // IPv6 routes are added only with native routing, with doBypass false.
        if (profile.nativeRouting) {
            for (String route : RouteProvider.getRoutes(this, true)) {
                addIpv6Route(route, false);
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void allowAddressFamilies(Builder builder) {
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureAppRouting(Builder builder) {
        boolean canOrbot = false;

        // Any ORBOT-type server entry enables the Orbot-specific handling below.
        for (ServerEntry server : profile.servers) {
            if (server.type == ServerEntry.ServerType.ORBOT) {
                canOrbot = true;
            }
        }

        if (canOrbot) {
            VpnLogger.logInfo("VPN Profile uses at least one server entry with Orbot. " +
                    "Setting up VPN so that OrBot is not redirected over VPN.");
        }

        // In block-list mode the Orbot package is kept outside the tunnel; a missing package is
        // only logged.
        if (profile.blockListMode && canOrbot) {
            try {
                builder.addDisallowedApplication("org.torproject.android");
            } catch (PackageManager.NameNotFoundException ex) {
                VpnLogger.logInfo("Orbot not installed?");
            }
        }

        boolean adaAllowed = false;
        // Iterates a copy because packages that are no longer installed are removed from
        // profile.appList inside the loop.
        for (String pkg : new ArrayList<>(profile.appList)) {

            try {
                if (profile.blockListMode) {
                    builder.addDisallowedApplication(pkg);
                } else {
                    if (canOrbot && pkg.equals("org.torproject.android"))
                        continue;

                    builder.addAllowedApplication(pkg);
                    adaAllowed = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The missing package is dropped from the profile so later tunnels skip it.
                profile.appList.remove(pkg);
                VpnLogger.logStatus(R.string.app_no_longer_exists, pkg);
            }
        }

        // An empty allowed set would route every app, so in allow-list mode with no successful
        // entry only this app is routed.
        if (!profile.blockListMode && !adaAllowed) {
            VpnLogger.logMessage(R.string.no_app_routed, getPackageName());
            try {
                builder.addAllowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                VpnLogger.logError("This should not happen: " + e.getLocalizedMessage());
            }
        }

        if (profile.blockListMode) {
            VpnLogger.logMessage(R.string.ada_not_routed, TextUtils.join(", ", profile.appList));
        } else {
            VpnLogger.logMessage(R.string.ada_routed, TextUtils.join(", ", profile.appList));
        }

        if (profile.allowBypass) {
            builder.allowBypass();
            VpnLogger.logInfo("Apps may bypass VPN");
        }

    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getApplication().getSharedPreferences(name, mode);
    }

    @Override
    public String getFlagUrl() throws RemoteException {
        return flagUrl;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setDomain(String domain) {
        // The first domain received wins until buildTunnel resets it to null.
        if (this.domain == null) {
            this.domain = domain;
        }
    }

    @Override
    public boolean isRunning() throws RemoteException {
        return vpnProcess != null && running;
    }


    public void addDnsServer(String address) {
        synchronized (dnsServers) {
            dnsServers.add(address);
        }
    }


    /**
     * The server may send a peer address in place of the netmask. If so, it is checked whether the
     * peer shares a /30 (net30) or /31 subnet with the local address, and the route for that
     * subnet is added on Lollipop and later.
     */
    public void setLocalAddress(String address, String netmask, int mtu, String mode) {
        localAddress = new CidrAddress(address, netmask);
        this.mtu = mtu;
        lastNetmask = null;

        // Only used in the peer-address case below.
        long netMaskAsLong = CidrAddress.ipToLong(netmask);

        if ((localAddress.prefixLength == 32) && (!netmask.equals("255.255.255.255"))) {
            long mask;
            int prefixLength;

            if ("net30".equals(mode)) {
                mask = -4L;
                prefixLength = 30;
            } else {
                mask = -2L;
                prefixLength = 31;
            }

            // the given netmask is the peer address; check whether it shares the small subnet
            if ((netMaskAsLong & mask) == (localAddress.getAddressAsLong() & mask)) {
                localAddress.prefixLength = prefixLength;
            } else {
                localAddress.prefixLength = 32;
                if (!"p2p".equals(mode)) {
                    VpnLogger.logWarningResource(R.string.address_in_local_subnet, address, netmask, mode);
                }
            }
        }

        // Warns when p2p mode gets a subnet wider than /32, or net30 mode one wider than /30.
        if (("p2p".equals(mode) && localAddress.prefixLength < 32) || ("net30".equals(mode) && localAddress.prefixLength < 30)) {
            VpnLogger.logWarningResource(R.string.address_in_vpn_subnet, address, netmask, mode);
        }

        // The subnet route is added as included and normalized first.
        if (localAddress.prefixLength <= 31 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CidrAddress routeAddr = new CidrAddress(localAddress.address, localAddress.prefixLength);
            routeAddr.normalize();
            addRoute(routeAddr, true);
        }

        // Set only after the checks, so openTunDevice compares gateways against the final value.
        lastNetmask = netmask;
    }

    public void setIpv6Address(String v6Address) {
        ipv6Address = v6Address;
    }

    @Override
    public long getConnectedSince() throws RemoteException {
        return connectedSince;
    }

    public void addRoute(CidrAddress address, boolean include) {
        ipv4Routes.add(address, include);
    }

    /**
     * Passes dest to addIpv6Route, with doBypass true when gw names a tun-style interface.
     */
    public void addRouteWithCheck(String dest, String gw) {
        boolean net30 = isTunInterface(gw);

        addIpv6Route(dest, net30);
    }

    public void addIpv6Route(String dest, boolean doBypass) {
        String[] parts = dest.split("/");
        try {
            // Expects address/prefix. An UnknownHostException is logged and the route skipped.
            InetAddress addr = InetAddress.getAllByName(parts[0])[0];
            int mask = Integer.parseInt(parts[1]);
            ipv6Routes.addIpv6((Inet6Address) addr, mask, doBypass);
        } catch (UnknownHostException uh) {
            VpnLogger.logException(uh);
        }
    }

    /**
     * @param dev name
     * @return true if this is a tun device.
     */
    private boolean isTunInterface(String dev) {
        // Matches names starting with tun, the literal "(null)" and "vpnservice-tun".
        return dev != null && (dev.startsWith("tun") || "(null)".equals(dev) || "vpnservice-tun".equals(dev));
    }

    public void openTunDevice(String local, String mask, String gw, String iface) {
        CidrAddress locSubnet = new CidrAddress(local, mask);
        boolean noPrivileges = isTunInterface(iface);
        RouteSet.RouteEntry gwSubnet = new RouteSet.RouteEntry(new CidrAddress(gw, 32), false);

        if (localAddress == null) {
            VpnLogger.logError("Local IP address unset and received. Neither pushed server config nor local config specifies an IP addresses. Opening tun device is most likely going to fail.");
            return;
        }

        RouteSet.RouteEntry localSubnet = new RouteSet.RouteEntry(localAddress, true);

        // A gateway inside the local VPN subnet means traffic to it already goes through the
        // tunnel.
        if (localSubnet.overlaps(gwSubnet))
            noPrivileges = true;

        if (gw != null && (gw.equals("255.255.255.255") || gw.equals(lastNetmask)))
            noPrivileges = true;

        if ((locSubnet.prefixLength == 32) && (!mask.equals("255.255.255.255"))) {
            VpnLogger.logWarningResource(R.string.route_gateway_not_vpn, local, mask);
        }

        if (locSubnet.normalize())
            VpnLogger.logWarningResource(R.string.route_not_cidr, local, locSubnet.prefixLength, locSubnet.address);

        // The include flag here is the computed noPrivileges value.
        ipv4Routes.add(locSubnet, noPrivileges);
    }


    public void setConnectMode(int connectedMode, boolean overloaded) {
        serverOverloaded = overloaded;
        running = !overloaded;
        // A non-zero mode keeps a later finishing stop from resetting the free time.
        timerReset = connectedMode != 0;

        AppUtils.cancelTask(onTimerTick);
        // Overload or a broken connection stops the VPN, and stopVpn then shuts the service down.
        if (overloaded || brokenConnection) {
            stopVpn(false, brokenConnection, false);
        } else {
            // Shuts down as finishing only for mode 0 with an active limit, which lets finishStop
            // reset an exhausted free time.
            shutdownService(connectedMode == 0 && timerExpiresAt > 0);
        }
    }

    @Override
    public void setPaused(boolean pause) {
        if (networkReceiver != null)
            networkReceiver.setPaused(pause);
    }

    public void startTimer() {
        AppUtils.cancelTask(onTimerTick);

        VpnTimerHandler timerManager = VpnTimerHandler.INSTANCE;
        timerManager.initPreferences(this);
        connectedSince = SystemClock.elapsedRealtime();
        System.currentTimeMillis();
        timerStartedAt = connectedSince;

        // Example: 600000 ms of allowed free time sets the limit ten minutes after connectedSince;
        // premium users get -1, meaning no limit.
        timerExpiresAt = premium ? -1L : (timerStartedAt + timerManager.getAllowedFreeTime(true));
        timerManager.updateConnectionState(true, displayLocation, timerExpiresAt, true, true);
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void onStateChanged(String state, String msg, int localizedResId, ConnectionStatus status, Intent resumeIntent) {
        broadcastVpnStatus(state, status);

        // Without a process thread, later states are ignored unless the notification is set to
        // stay visible; the status broadcast above is still sent.
        if (processThread == null && !notificationAlwaysVisible) return;
        if (status == ConnectionStatus.LEVEL_CONNECTED) {
            getApplicationContext().sendBroadcast(new Intent("mainActivity_SERVICE_STARTED").setPackage(getPackageName()));
            statsEnabled = premium;
            connectStartTime = SystemClock.elapsedRealtime();
            // TVs use statusChannel so the update gets default priority and a toast.
            startStatusUpdates(isTelevision() ? statusChannel : minPrioChannel, status);
        } else statsEnabled = false;
    }

    @Override
    public void updateTraffic(long networkDownload, long networkUpload, long
            downloadRate, long uploadRate) {
        // Counters are frozen while statsEnabled is false, so the premium line keeps the last
        // stored values.
        if (statsEnabled) {
            totalDownloadBytes = networkDownload;
            totalUploadBytes = networkUpload;
            this.downloadRate = downloadRate;
            this.uploadRate = uploadRate;
        }
    }

    @Override
    public void onUnknownEvent(String action) {

    }

    @Override
    public int getStatusCode() throws RemoteException {
        return status.ordinal();
    }

    @Override
    public String getDisplayLocation() throws RemoteException {
        return displayLocation;
    }

    @Override
    public void handleAction(String action) throws RemoteException {
        new ServiceHelper(this).sendAction(action);
    }

    @Override
    public void sendManagementCommand(String command) throws RemoteException {
        if (vpnProcess != null) {
            // Base64.DEFAULT wraps lines and appends a newline to the encoded command. Nothing is
            // sent when no process exists.
            String encoded = Base64.encodeToString(command.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
            vpnProcess.sendCommand(encoded);
        }
    }

    @Override
    public void generateVpnConfig() throws RemoteException {
        generateConfig();
    }

    @Override
    public void clearPreferences() throws RemoteException {
        preferences = null;
    }

    public void interruptProcessThread() {
        synchronized (processLock) {
            // interrupt process thread
            if (processThread != null) {
                // Holding processLock during the one-second sleep makes onDestroy wait for it too.
                processThread.interrupt();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    public boolean isAppAllowed(String packageName) throws RemoteException {
        return new ServiceHelper(this)
                .checkPackage(this, packageName);
    }

    @Override
    public boolean disconnectVpn(boolean killTimer, boolean restart) throws RemoteException {
        // noWait is true, so a binder-initiated disconnect never waits for the process thread.
        return stopVpn(killTimer, restart, true);
    }

    /**
     * Starts the async timer stop, as finishing only when shutdown is false. It then marks the
     * service not running and stops the process, waiting up to one second off the main thread
     * unless noWait is set. The finally block always calls shutdownService, even when it returns
     * false.
     */
    private boolean stopVpn(boolean killTimer, boolean shutdown, boolean noWait) {
        // stop vpn asynchronously
        stopVpnAsync(!shutdown, new Callback<Boolean>() {
            private void finish() {
                // Runs on the main thread after the timer stop and drops the timer binding.
                unbindTimer(timerConnection);

                // tell the UI that the service stopped
                if (!stoppedBroadcastSent) {
                    // stoppedBroadcastSent is shared with shutdownService, so only one of the two
                    // sends the broadcast.
                    getApplicationContext().sendBroadcast(new Intent(getStatusBroadcastAction()).setPackage(getPackageName()));
                    stoppedBroadcastSent = true;
                }
            }

            @Override
            public void onSuccess(@Nullable Boolean item) {
                finish();
            }

            @Override
            public void onFailure(@NonNull String failMessage, @Nullable Exception e) {
                finish();
            }

            @Override
            public void onCancel() {
                CallbackNotifier.notifyCancel(this);
            }
        });

        // immediately consume as stopped
        running = false;

        boolean stopped;
        try {
            // When vpnProcess is null, the exception is caught below and false is returned.
            stopped = getVpnProcess().stopVPN(killTimer);
            // Waiting is skipped on the main thread and when the process did not report a stop.
            if (!noWait && !AppUtils.isMainThread() && stopped) {
                Thread thread = processThread;
                if (thread != null) {
                    try {
                        thread.join(1000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // Cleared so isRunning reports false and rebindOrUnbind stops rebinding the timer.
            vpnProcess = null;
        } catch (Exception ignored) {
            return false;
        } finally {
            // shutdownService starts a second async timer stop; if it overlaps the first,
            // connectionGuard makes it skip the save block.
            shutdownService(timerExpiresAt > 0L);
        }
        return stopped;
    }
}
