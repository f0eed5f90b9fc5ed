/*
 * Relays timer updates that arrive through its binder to callbacks registered in this process.
 * Elapsed time, remaining time and the callback list are static, so any code can read the last
 * values or register without a service instance. The binder forwards each call to a send method,
 * which checks that callbacks exist and posts the notification to the main looper, so callbacks
 * run on the main thread. A value of -1 in either time means no value is known.
 */
package com.syvano.hypervpn.base.core;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.BaseService;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.utils.AppUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVPNTimerService extends BaseService implements IOpenVPNTimerService {
    private static final String LOG_TAG = "OpenVPNTimerService";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static volatile long remainingTime = -1;
    private static volatile long elapsedTime = -1;
    /**
     * CopyOnWriteArrayList lets the list be changed from any thread, and its iterators work on a
     * snapshot.
     */
    private static final List<TimerCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Registers only an activity that is still alive and removes it when its host is destroyed, so
     * the static list does not hold a destroyed activity.
     */
    public static <T extends BgnBaseActivity & TimerCallback> void registerCallback(T activity) {
        if (activity == null) return;
        if(!activity.isAlive()) return;

        addCallback(activity);
        activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
            @Override
            public void onHostDestroy(@NonNull BgnBaseActivity bgnActivity) {
                removeCallback(activity);
            }
        });

    }

    /**
     * Removing first keeps each callback in the list at most once; re-adding moves it to the end.
     */
    public static void addCallback(TimerCallback cb) {
        callbacks.remove(cb);
        callbacks.add(cb);
    }


    public static void reset(){
        remainingTime = -1;
        elapsedTime = -1;
    }



    public static long getElapsedTime() {
        return elapsedTime;
    }

    public static long getRemainingTime() {
        return remainingTime;
    }

    private static void notifyCallbackRemainingTime(long totalElapsed, long total, TimerCallback callback) {
        callback.onTimerTick(totalElapsed, total);
    }

    private static void notifyRemainingTime(long totalElapsed, long total) {
        AppUtils.forEachItem(callbacks, callback -> notifyCallbackRemainingTime(totalElapsed, total, callback));
    }

    private static void notifyCallbackFinished(TimerCallback callback) {
        callback.onTimerFinished();
    }

    private static void notifyTimerFinished() {
        AppUtils.forEachItem(callbacks, OpenVPNTimerService::notifyCallbackFinished);
    }

    private static void notifyCallbackStarted(TimerCallback callback) {
        // The started event is delivered through onTimerUpdated.
        callback.onTimerUpdated();
    }

    private static void notifyTimerStarted() {
        AppUtils.forEachItem(callbacks, OpenVPNTimerService::notifyCallbackStarted);
    }

    public static void removeCallback(TimerCallback callback) {
        callbacks.remove(callback);
    }


    /**
     * Takes effect only while no positive remaining time is stored. For example, from -1 a call
     * with 30000 stores 30000 and sets elapsed to 1 if it was not positive; a later call with
     * 20000 is ignored until reset or an update with 0 or less.
     */
    public static void setRemainingTime(long time) {
        if (remainingTime <= 0) {
            remainingTime = time;
            if (elapsedTime <= 0) {
                elapsedTime = 1;
            }
        }
    }

    @Override
    public void sendRemainingTime(long totalElapsed, long total) throws RemoteException {
        if (callbacks.size() > 0) {
            Log.i(LOG_TAG, "sendRemainingTime: Called with " + callbacks.size() + " callbacks.");
            // Times are stored only while someone listens; with no callbacks the remaining time is
            // cleared to -1 and the elapsed time keeps its last value.
            remainingTime = total;
            elapsedTime = totalElapsed;
            // Binder calls can arrive on a binder thread, so the notification is posted to the
            // main-thread handler.
            handler.post(() -> notifyRemainingTime(totalElapsed, total));
        } else {
            remainingTime = -1;
            Log.w(LOG_TAG, "sendRemainingTime: No callbacks found.");
        }
    }

    @Override
    public void sendTimerFinished() throws RemoteException {
        if (callbacks.size() > 0) {
            Log.i(LOG_TAG, "sendTimerFinished: Called with " + callbacks.size() + " callbacks.");
            // The list is checked now but read again when the posted runnable runs, so a callback
            // removed in between is not notified.
            handler.post(OpenVPNTimerService::notifyTimerFinished);
        } else {
            Log.w(LOG_TAG, "sendTimerFinished: No callbacks found.");
        }
    }

    @Override
    public void sendTimerStarted() throws RemoteException {
        if (callbacks.size() > 0) {
            Log.i(LOG_TAG, "sendTimerStarted: Called with " + callbacks.size() + " callbacks.");
            handler.post(OpenVPNTimerService::notifyTimerStarted);
        } else {
            Log.w(LOG_TAG, "sendTimerStarted: No callbacks found.");
        }
    }

    private final IBinder binder = new IOpenVPNTimerService.Stub() {
        @Override
        public void sendRemainingTime(long totalElapsed, long total) throws RemoteException {
            OpenVPNTimerService.this.sendRemainingTime(totalElapsed, total);
        }

        @Override
        public void sendTimerFinished() throws RemoteException {
            OpenVPNTimerService.this.sendTimerFinished();
        }

        @Override
        public void sendTimerStarted() throws RemoteException {
            OpenVPNTimerService.this.sendTimerStarted();
        }
    };

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    protected int handleStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it; its work
        // goes through the binder returned by onBind.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
