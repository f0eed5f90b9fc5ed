package com.syvano.core;

/**
 * Helper class for running {@link Runnable}s when a {@link LifecycleHost} is alive.
 */
public final class AliveRunner {
    /**
     * Runs synchronously. When the host is not alive the runnable is dropped, not queued.
     */
    public static void executeIfAlive(LifecycleHost host, Runnable run) {
        if (host.isAlive()) run.run();
    }
}
