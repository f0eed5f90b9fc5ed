package com.syvano.hypervpn.base.core;

/**
 * Timer events OpenVPNTimerService posts on the main thread: the elapsed and remaining time of the
 * connection every second, the start of the free-time timer and its end. Every member has an
 * empty default, so a listener implements only what it shows.
 */
public interface TimerCallback {
    default void onTimerTick(long elapsed, long remaining) {
    }

    default void onTimerUpdated() {
    }

    default void onTimerFinished() {
    }
}
