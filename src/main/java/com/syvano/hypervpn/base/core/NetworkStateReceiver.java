/*
 * Folds three pause conditions (no network, a user request, and screen off) into a single paused
 * flag, and calls the management's pause or resume only when that flag changes. register must run
 * first: it samples the current network and installs this object as the management's paused-state
 * callback. Connectivity and screen broadcasts, setPaused and VpnLogger level changes each update
 * one condition, and update then recomputes the combined flag.
 */
package com.syvano.hypervpn.base.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Pauses the connection while the device has no network, while the user asks for it and, where
 * the management allows it, while the screen is off; resumes it when none of these holds.
 */
public class NetworkStateReceiver extends BroadcastReceiver
        implements VpnLogger.VpnStateListener, OpenVPNManagement.PausedStateCallback {
    private final OpenVPNManagement management;
    private boolean noNetwork;
    private boolean userPaused;
    private boolean screenPaused;
    private boolean paused;
    /**
     * Holds whether the last level seen while not paused was LEVEL_CONNECTED. The screen-off rule
     * applies only when it is true.
     */
    private boolean connected;

    public NetworkStateReceiver(OpenVPNManagement management) {
        this.management = management;
    }

    public void register(Context context) {
        noNetwork = !isNetworkConnected(context);
        management.setPausedStateCallback(this);
        // paused starts false, so if the network is up at registration this update changes
        // nothing.
        update(OpenVPNManagement.PauseReason.noNetwork);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            noNetwork = !isNetworkConnected(context);
            update(OpenVPNManagement.PauseReason.noNetwork);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // Screen-off pausing needs both a connected tunnel and shouldPause(true) from the
            // management; otherwise screenPaused stays false.
            screenPaused = connected && management.shouldPause(true);
            update(OpenVPNManagement.PauseReason.screenOff);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenPaused = false;
            update(OpenVPNManagement.PauseReason.screenOff);
        }
    }

    public synchronized void setPaused(boolean pause) {
        userPaused = pause;
        update(OpenVPNManagement.PauseReason.userPause);
    }

    @Override
    public synchronized boolean isPaused() {
        return paused;
    }

    @Override
    public synchronized void onStateChanged(String state, String msg, int resId, ConnectionStatus level, Intent intent) {
        // While paused, connected keeps the value it had before the pause, because levels reported
        // during the pause are ignored.
        if (!paused) connected = level == ConnectionStatus.LEVEL_CONNECTED;
    }

    private synchronized void update(OpenVPNManagement.PauseReason reason) {
        boolean pause = noNetwork || userPaused || screenPaused;
        // Only a change in the combined flag reaches the management, and reason is whichever
        // condition caused that change. For example, the screen turning off while already paused
        // for no network triggers no call.
        if (pause == paused) return;
        paused = pause;
        if (pause) management.pause(reason);
        else management.resume();
    }

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager or no active network counts as no network, which causes a
        // pause.
        return network != null && network.isConnected();
    }
}
