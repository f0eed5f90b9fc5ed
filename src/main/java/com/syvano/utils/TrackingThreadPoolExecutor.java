/*
 * Thread pool that records which worker thread runs each task, and so can report running tasks and
 * their stacks. beforeExecute adds a task-to-thread entry and afterExecute removes it, both under
 * one lock, so the map holds only running tasks. snapshotActiveThreads and getActiveRunnables read
 * copies of that map. In debuggable builds the constructor starts a watchdog that loops without
 * end, sleeping about a second per pass and dumping each active thread's stack trace.
 */
package com.syvano.utils;

import android.os.Debug;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TrackingThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Shared by both hooks and the read methods, since the hooks run concurrently on different
     * worker threads.
     */
    private final Object lock = new Object();
    /**
     * Holds entries only while a task runs; insertion order lists tasks by start time.
     */
    private final Map<Runnable, Thread> activeThreads = new LinkedHashMap<>();

    public TrackingThreadPoolExecutor(int corePoolSize,
                                      int maximumPoolSize,
                                      long keepAliveTime,
                                      TimeUnit unit,
                                      BlockingQueue<Runnable> workQueue) {
        // Sizes, keep-alive and queue pass straight to ThreadPoolExecutor unchanged.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        // Called from the constructor, so each executor gets at most one watchdog, and only in
        // debuggable builds.
        startWatchdog();
    }

    private void startWatchdog() {
        if (!AppUtils.isDebuggable()) return;

        // A separate single-thread executor, so the watchdog never uses this pool's workers.
        final Executor watchdog = Executors.newSingleThreadExecutor();
        // The task resubmits itself to the same executor after each pass, repeating indefinitely.
        watchdog.execute(new Runnable() {
            public void run() {
                Debug.waitForDebugger();
                AppUtils.sleepIfBackground(1000L);

                snapshotActiveThreads();
                getQueue();
                dumpActiveThreads();

                // Run again.
                watchdog.execute(this);
            }
        });
    }

    private static void recordActiveThread(Map<Thread, Throwable> threads,
                                           Runnable runnable, Thread thread) {
        // Used as a carrier for the thread name, the task and the stack; never thrown.
        Throwable throwable = new Throwable("Active thread "
                + thread.getName() + " with " + runnable);
        // Replaces the caller's stack with the worker thread's stack at this moment.
        throwable.setStackTrace(thread.getStackTrace());
        threads.put(thread, throwable);
    }

    private static void formatThreadTrace(Thread thread, Throwable throwable) {
        String stackTraceString = Log.getStackTraceString(throwable);
        String info = thread + "\n" + throwable + "\n" + stackTraceString;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        synchronized (lock) {
            // The entry is removed whether the task finished normally or with the Throwable t.
            super.afterExecute(r, t);
            activeThreads.remove(r);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        synchronized (lock) {
            super.beforeExecute(t, r);
            activeThreads.put(r, t);
        }
    }

    public Map<Thread, Throwable> snapshotActiveThreads() {
        Map<Thread, Throwable> out = new LinkedHashMap<>();
        synchronized (lock) {
            // Copying happens under the lock; the returned map does not change when tasks start or
            // finish later.
            AppUtils.forEachEntry(activeThreads, (r, t) -> recordActiveThread(out, r, t));
        }
        return out;
    }

    public Set<Runnable> getActiveRunnables() {
        synchronized (lock) {
            // Returns a HashSet copy made under the lock, so it stays fixed afterwards; start
            // order is not kept.
            return new HashSet<>(activeThreads.keySet());
        }
    }

    public void dumpActiveThreads() {
        if (!AppUtils.isDebuggable()) return;

        Map<Thread, Throwable> active = snapshotActiveThreads();
        // With no running tasks there is nothing to format.
        if (active == null || active.size() <= 0) {
            return;
        }
        AppUtils.forEachEntry(active, TrackingThreadPoolExecutor::formatThreadTrace);
    }

}
