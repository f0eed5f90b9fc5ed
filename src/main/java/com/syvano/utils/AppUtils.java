/*
 * Static helpers for an Android app. They move work between a main-thread Handler, a daemon
 * HandlerThread and a scheduled thread pool, and they provide collection, map and queue utilities
 * that silently stop on ConcurrentModificationException. There are also process, Context and
 * Intent helpers, and link opening with fallbacks. Delayed tasks enter scheduledTasks through
 * runAfterDelay, keyed by their Runnable, and leave it through runAndForget, cancelTask or
 * pruneFinishedTasks. The debuggable flag stays false until initDebuggable or checkDebuggable
 * runs; it gates createTrimmedThrowable, asException and the rethrow in the main-thread loggers.
 * applyOnMainThread and callOnMainThread block a background caller until the main thread has
 * produced the value.
 */
package com.syvano.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import toast.ToastMaker;
import util.KeyValue;
import util.Logger;
import util.LruMap;
import util.NamedThreadFactory;
import util.Pair;
import util.ResultCallable;
import util.SdkVersions;
import util.ValueContainer;

@SuppressWarnings({"unused", "SameParameterValue"})
public class AppUtils {
    // Tag passed to Logger and used as the name given to the scheduler's NamedThreadFactory.
    private static final String LOG_TAG = "BGNUtils";

    // Bound to the main looper; it carries every main-thread post in this class, including the
    // blocking hand-offs.
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // A compile-time constant LOG_TAG is already usable here, so createScheduler can run during
    // static initialization.
    private static final ScheduledExecutorService scheduler = createScheduler();
    // Maps each Runnable to the future returned by the scheduler, so cancelTask can find it by the
    // same Runnable; every access synchronizes on this map itself.
    private static final Map<Runnable, ScheduledFuture<?>> scheduledTasks = new LruMap<>(75);
    // Bound to the daemon thread started below; in this class it is only touched by cancelTask's
    // removeCallbacks.
    private static final Handler backgroundHandler;
    static {
        HandlerThread backgroundThread = new HandlerThread("BGNUtils-bgHandler");
        // setDaemon must come before start, since Thread rejects it on a live thread; as a daemon
        // it does not hold the JVM open.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        // getLooper waits until the started thread has prepared its looper, so this must follow
        // start().
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    // Flipped once by initDebuggable so only the first caller evaluates the application flags.
    private static final AtomicBoolean debugChecked = new AtomicBoolean(false);

    // Stays false until initDebuggable or checkDebuggable assigns it, so debug-only paths are off
    // by default.
    private static boolean debuggable = false;

    // Removes entries whose future is cancelled or done, working through the values view so the
    // map entries go with them. A ConcurrentModificationException just ends the pass early. It is
    // called before new work is scheduled and after a cancel.
    private static void pruneFinishedTasks() {
        synchronized (scheduledTasks) {
            removeMatchingSafely(scheduledTasks.values(), AppUtils::isFinished);
        }
    }

    private static boolean isFinished(ScheduledFuture<?> task) {
        return task.isCancelled() || task.isDone();
    }

    // A LinkedHashSet of wrappers keeps the first element of each group the set treats as equal
    // and preserves encounter order. The survivors are then written back into the same collection.
    private static void removeDuplicatesInPlace(Collection input,
                                                PairEquality equality) throws ConcurrentModificationException {
        Set<EquivalenceWrapper<?>> wrapperSet = new LinkedHashSet<>(input.size());
        List<Object> valueList = new ArrayList<>(input.size());

        // Wrap the objects, to gather all the unique elements.
        for (Object element : input) {
            EquivalenceWrapper<?> wrapper = new EquivalenceWrapper<>(element, equality);
            wrapperSet.add(wrapper);
        }

        for (EquivalenceWrapper<?> wrapper : wrapperSet) {
            valueList.add(wrapper.getValue());
        }

        // The collection is cleared only after every survivor has been copied out, and it must be
        // mutable; if iteration throws before this point, the input is left unchanged.
        input.clear();
        input.addAll(valueList);
    }

    // Runs SystemClock.currentThreadTimeMillis on the main thread itself, so the CPU time is the
    // main thread's; the result is 0 if the waiting caller is interrupted.
    public static long getMainThreadTime() {
        return applyOnMainThread(null, 0L, o ->
                SystemClock.currentThreadTimeMillis());
    }

    // Helpful method that checks if current
    // thread is actually the main thread.
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Helpful method that posts a task after a given delay to a worker thread.
    public static void runAfterDelay(long delayMs, @NonNull Runnable task) {
        // A delay of zero or less goes through runAsync, which runs the task on the calling thread
        // whenever that is not the main thread.
        pruneFinishedTasks();
        if (delayMs <= 0) {
            runAsync(task);
        } else {
            synchronized (scheduledTasks) {
                // Scheduling the same Runnable again overwrites its entry; the earlier future
                // stays scheduled but cancelTask can no longer reach it.
                scheduledTasks.put(task,
                        scheduler.schedule(() -> runAndForget(task), delayMs,
                                TimeUnit.MILLISECONDS));
            }
        }
    }

    // Throws IllegalStateException for any caller off the main looper.
    public static void ensureMainThread() {
        if (!isMainThread())
            throw new IllegalStateException("This method can only be called from the main thread.");
    }

    public static void postToMainThread(Runnable task) {
        // Always posts, even from the main thread, unlike runOnMainThread, which runs inline
        // there.
        mainHandler.post(task);
    }

    public static void log(String message) {
        Logger.log(LOG_TAG, message);
    }

    // Cancels the pending future if the map still holds one, interrupting it if it is running. It
    // also removes posts of the same Runnable from the background handler. The prune afterwards
    // drops the cancelled entry.
    public static void cancelTask(Runnable task) {
        synchronized (scheduledTasks) {
            consumeIfNonNull(scheduledTasks.get(task), AppUtils::cancelFuture);
        }
        backgroundHandler.removeCallbacks(task);
        pruneFinishedTasks();
    }

    public static <T> void drainQueue(Queue<T> items, ItemAction<T> itemAction) {
        Queue<T> clone;
        // The copy is taken while holding the queue's own monitor, so producers that lock the same
        // queue cannot interleave with it. Clearing happens under the same lock; consuming
        // happens outside it.
        synchronized (items) {
            // LinkedBlockingQueue's copy constructor throws NullPointerException on a null
            // element, so the queue must not hold nulls.
            clone = new LinkedBlockingQueue<>(items);
            items.clear();
        }
        // Consuming outside the lock lets itemAction add to the same queue without blocking
        // producers; those additions wait for the next drain.
        consumeQueue(clone, itemAction);
    }

    // Later calls do nothing, even with another Context; only checkDebuggable can change the flag
    // afterwards.
    public static void initDebuggable(Context context) {
        if (debugChecked.compareAndSet(false, true)) {
            // This ensures the very first thread does the debug check.
            debuggable = checkDebuggable(context);
        }
    }

    // On API 28 and above, gives each non-main process its own WebView data directory. With
    // package com.example and process com.example:remote, the suffix is remote. An empty process
    // name, a null package, or a suffix that replace empties out falls back to remoteprocess.
    public static void setWebViewDataSuffix(Context context) {
        if (context == null) {
            return;
        }

        if (SdkVersions.atLeastP) {
            if (AppUtils.isMainProcess(context)) {
                return;
            }

            String currentProc = AppUtils.getProcessName(context);
            String packageName = context.getPackageName();
            String processSuffix;

            if (!currentProc.isEmpty() && packageName != null) {
                processSuffix = currentProc.replace(packageName + ":", "");
            } else {
                processSuffix = "remoteprocess";
            }

            if (TextUtils.isEmpty(processSuffix)) {
                processSuffix = "remoteprocess";
            }

            // WebView.setDataDirectorySuffix throws once WebView has been used in the process, so
            // this must run first; any failure is swallowed.
            try {
                WebView.setDataDirectorySuffix(processSuffix);
            } catch (Exception ignored) { }
        }
    }

    // A null Context or empty package counts as the main process, so setWebViewDataSuffix leaves
    // such cases alone. Otherwise the process name must equal the package name exactly.
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return true;
        }

        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return true;
        }

        return getProcessName(context)
                .equals(packageName);
    }

    // On API 28 and above this asks Application directly and ignores the Context. Earlier versions
    // scan the running processes for this pid. Every failure returns the empty string, never null,
    // so callers can call equals on the result.
    public static String getProcessName(Context context) {
        if (SdkVersions.atLeastP) {
            String processName = Application.getProcessName();
            return processName != null ? processName : "";
        }

        if (context == null) {
            return "";
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return "";
        }

        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList =
                activityManager.getRunningAppProcesses();
        if (runningAppProcessInfoList == null) {
            return "";
        }

        int pid = Process.myPid();

        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcessInfoList) {
            if (procInfo == null) {
                continue;
            }

            if (procInfo.pid == pid) {
                // The first non-null entry with our pid decides the result, even if its name is
                // null.
                return coalesceNullable(procInfo.processName, "");
            }
        }
        return "";
    }

    // Returns null outside debug builds; otherwise the trace starts at the caller.
    @Nullable
    public static Throwable createTrimmedThrowable() {
        if (!isDebuggable()) {
            return null;
        }
        Throwable t = new Throwable();
        t.fillInStackTrace();

        // Now trim the beginning of the stack trace.
        StackTraceElement[] stackTrace = t.getStackTrace();
        if (stackTrace.length > 0) {
            // Dropping index 0 removes this method's own frame; the length check avoids a negative
            // array size on an empty trace.
            StackTraceElement[] trimmedStackTrace = new StackTraceElement[stackTrace.length - 1];
            System.arraycopy(stackTrace, 1, trimmedStackTrace, 0, trimmedStackTrace.length);
            t.setStackTrace(trimmedStackTrace);
        }

        return t;
    }

    @Nullable
    public static Exception asException(Throwable throwable) {
        return isDebuggable()
                ? (throwable instanceof Exception) ? (Exception) throwable : new Exception(throwable)
                : null;
    }

    // From a background thread, the task jumps ahead of messages already queued on the main
    // thread; on the main thread it runs synchronously.
    public static void runOnMainThreadFront(Runnable mainThreadTask) {
        if (!isMainThread())
            mainHandler.postAtFrontOfQueue(mainThreadTask);
        else
            mainThreadTask.run();
    }

    // Because execute is called with forceAsync false, only main-thread callers hand the task to
    // the scheduler; others run it inline.
    public static void runAsync(Runnable asyncTask) {
        execute(false, asyncTask);
    }

    public static void runOnMainThread(Runnable mainThreadTask) {
        if (!isMainThread())
            mainHandler.post(mainThreadTask);
        else
            mainThreadTask.run();
    }

    public static void runOnMainThreadDelayed(long delay,
                                              Runnable mainThreadTask) {
        // A non-positive delay makes a main-thread caller run the task immediately rather than
        // queueing it.
        if (delay <= 0)
            runOnMainThread(mainThreadTask);
        else
            mainHandler.postDelayed(mainThreadTask, delay);
    }

    public static void removeFromMainThread(Runnable mainThreadTask) {
        mainHandler.removeCallbacks(mainThreadTask);
    }

    // Each call builds a new pool with one thread per available processor, at least 1; the class
    // keeps its own pool in scheduler.
    public static ScheduledExecutorService createScheduler() {
        return Executors.newScheduledThreadPool(
                Math.max(1, Runtime.getRuntime().availableProcessors()),
                new NamedThreadFactory(LOG_TAG));
    }

    // forceAsync or a main-thread caller sends the task to the pool; otherwise it runs on the
    // current thread before returning.
    public static void execute(boolean forceAsync, Runnable task) {
        pruneFinishedTasks();
        if (forceAsync || isMainThread())
            scheduler.execute(task);
        else
            task.run();
    }

    // Null elements are skipped, and a ConcurrentModificationException ends the loop partway
    // without error.
    public static <T> void forEachItem(@Nullable Collection<T> input, ItemAction<T> action) {
        if (input == null) { return; }
        runSafely(() -> forEachNonNull(input, action));
    }

    public static <T, U> void forEachOfType(@Nullable Collection<T> input, Class<U> targetType,
                                            ItemAction<U> action) {
        if (input == null) { return; }
        runSafely(() -> forEachInstanceOf(input, targetType, action));
    }
    
    // Polls until the queue reports empty, so items the action adds to the same queue are consumed
    // in the same call.
    public static <T> void consumeQueue(@Nullable Queue<T> input, ItemAction<T> action) {
        if (input == null) { return; }
        runSafely(() -> consumeQueueItems(input, action));
    }

    public static <T, U extends T> boolean containsInstanceOf(@Nullable Collection<T> input,
                                                              @Nullable Class<U> targetType) {
        // Null arguments and a ConcurrentModificationException both yield false.
        if (input == null || targetType == null) { return false; }
        return runBooleanSafely(() -> hasInstanceOf(input, targetType));
    }

    public static <T, U extends T> List<U> filterByType(@Nullable Collection<T> input,
                                                        Class<U> targetType) {
        // The list is always non-null; it can be partial if the collection changes during the
        // scan.
        List<U> results = new ArrayList<>();
        if (input == null) { return results; }
        runSafely(() -> collectInstancesOf(input, targetType, results));
        return results;
    }

    @Nullable
    public static <T, U extends T> U findFirstOfType(@Nullable Collection<T> input,
                                                     Class<U> targetType) {
        if (input == null) { return null; }
        // Collects every match before taking the first, so the whole collection is scanned.
        List<U> results = filterByType(input, targetType);
        return (results.size() > 0) ? results.get(0) : null;
    }
    
    @Nullable
    public static <T extends Context> T findContextByType(Context input, Class<T> targetType) {
        return findContextByTypeFlagged(input, targetType, false);
    }

    // If targetType is an Application subclass, the application context is tried before the
    // wrapper chain.
    @Nullable
    public static <T extends Context> T findContextByTypeUsingApp(Context input, Class<?> targetType) {
        return findContextByTypeFlagged(input, targetType, true);
    }

    public static <T> void forEachReversed(List<T> input, ItemAction<T> action) {
        if (input == null) { return; }
        // The size is re-read on each step, so an action that removes elements cannot cause an
        // index error. With size 3, removing two items at index 2 makes index 1 fail the check,
        // and index 0 still runs.
        for (int i = input.size() - 1; i >= 0; --i) {
            if (input.size() > i && input.get(i) != null)
                action.consume(input.get(i));
        }
    }

    public static <T> boolean anyMatchReversed(List<T> input, ItemMatcher<T> matcher) {
        if (input == null) { return false; }
        for (int i = input.size() - 1; i >= 0; --i) {
            // Same bounds and null guard as forEachReversed; returns at the last-to-first match.
            if (input.size() > i && input.get(i) != null && matcher.accepts(input.get(i)))
                return true;
        }
        return false;
    }

    public static <T, U> boolean anyMatchOfTypeReversed(List<T> input, Class<U> targetType,
                                                        ItemMatcher<U> matcher) {
        if (input == null) { return false; }
        for (int i = input.size() - 1; i >= 0; --i) {
            // Null elements fail isInstance, so the matcher only sees values of the target type.
            T element = input.get(i);
            if (targetType.isInstance(element) && matcher.accepts((U) element))
                return true;
        }
        return false;
    }

    public static <T> void forEachMatching(T[] elements,
                                           ItemPredicate<T> predicate,
                                           ItemAction<T> action) {
        if (elements == null) { return; }
        for (T element : elements) {
            // Nulls are dropped before the predicate, so the predicate never receives null.
            if (element == null || !predicate.matches(element))
                continue;
            action.consume(element);
        }
    }

    public static <T> boolean removeMatchingSafely(Collection<T> input,
                                                   ItemPredicate<T> predicate) {
        // True when at least one element was removed before any ConcurrentModificationException; a
        // CME returns false even after removals. The collection's iterator must support remove.
        return runBooleanSafely(() -> removeMatching(input, predicate));
    }

    public static <T, U> boolean containsAllMapped(Collection<T> input,
                                                   Collection<U> asked,
                                                   Mapper<U, T> mapper) {
        // Maps each element of asked and checks that input contains the result; an empty asked
        // gives true, and a CME gives false.
        return runBooleanSafely(() -> allMappedContained(asked, input, mapper));
    }

    public static <T, U extends T, V> V mapIfInstance(T value,
                                                      Class<U> targetType,
                                                      V noTypeValue,
                                                      Mapper<U, V> mapper) {
        // A null value is never an instance, so it yields noTypeValue without calling the mapper.
        if (!targetType.isInstance(value)) {
            return noTypeValue;
        }
        return mapper.apply((U) value);
    }

    public static <T, U extends T> U castIfInstance(T value, Class<U> type) {
        if (type.isInstance(value)) {
            return (U) value;
        }
        return null;
    }

    // Compares with equalsSafe, so a null value finds the first key mapped to null; map iteration
    // order decides ties.
    @Nullable
    public static <K, V> K findKeyByValue(Map<K, V> input, V value) {
        if (input == null) {
            return null;
        }
        for (Map.Entry<K, V> entry : input.entrySet()) {
            if (equalsSafe(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        // A key mapped to null is treated the same as a missing key.
        V value = map.get(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    public static <K, V> V getOrCreate(Map<K, V> map, K key, ValueFactory<V> factory) {
        if (map == null) {
            // With a null map, the created value is returned but stored nowhere. A key mapped to
            // null is overwritten, and get-then-put is not atomic.
            return factory.create();
        }
        V value = map.get(key);
        if (value != null) {
            return value;
        }
        V created = factory.create();
        map.put(key, created);
        return created;
    }

    /**
     * Registers a receiver that only this app may send to: not exported from API 33, and before
     * it guarded by the app's own signature permission, which the manifest declares.
     */
    public static void registerInternalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.INTERNAL_BROADCAST", null);
    }

    // Adds one mapped result per origin element, nulls included; nothing here catches concurrent
    // modification.
    public static <T, U> void mapInto(Collection<T> origin,
                                      Collection<U> target,
                                      Mapper<T, U> mapper) {
        if (target == null || origin == null) { return; }
        for (T fromItem : origin) {
            target.add(mapper.apply(fromItem));
        }
    }

    // Removes from origin, once each, every value produced by mapping an element of target. With
    // target [1, 2], x -> "k" + x and origin {k1, k3}, origin becomes {k3}.
    public static <T, U> void copyMatchingSafely(Collection<T> origin,
                                                 Collection<U> target,
                                                 Mapper<U, T> mapper) {
        if (origin == null || target == null) { return; }
        runSafely(() -> removeMapped(target, origin, mapper));
    }

    public static <T> boolean addMatchingSafely(Collection<T> result,
                                                Collection<T> tracked,
                                                ItemPredicate<T> predicate) {
        // Appends each element of tracked that passes the predicate to result; true if anything
        // was appended before any CME.
        return runBooleanSafely(() -> copyMatchingItems(tracked, predicate, result));
    }

    private static <T> void forEachNonNull(Collection<T> collection, ItemAction<T> action) {
        for (T item : collection) {
            if (item != null) {
                action.consume(item);
            }
        }
    }

    // Entries with a null key or a null value are skipped.
    public static <K, V> void forEachEntry(Map<K, V> map, EntryConsumer<K, V> entryConsumer) {
        if (map == null) { return; }
        runSafely(() -> consumeEntries(map, entryConsumer));
    }

    public static <K, V> boolean removeMatchingValuesSafely(Map<K, V> map, ItemPredicate<V> predicate) {
        // Removes whole entries through the values iterator; the map must be non-null, since only
        // ConcurrentModificationException is caught.
        return runBooleanSafely(() -> removeMatchingValues(map, predicate));
    }

    // Returns whether the action ran, which lets callers tell a missing value from a handled one.
    public static <T> boolean consumeIfNonNull(T value, ItemAction<T> action) {
        if (value != null) {
            action.consume(value);
            return true;
        }
        return false;
    }

    public static <T> void consumeSynchronized(T value, ItemAction<T> action) {
        if (value == null) { return; }
        // Locks on the value itself, so it excludes other code that synchronizes on the same
        // object, such as drainQueue on a queue.
        synchronized (value) {
            action.consume(value);
        }
    }

    public static <T, U extends T> void consumeIfInstance(T value, Class<U> type, ItemAction<U> action) {
        if (!type.isInstance(value)) {
            return;
        }
        action.consume((U) value);
    }

    // On the main thread the mapper runs inline. Otherwise the work is posted to the front of the
    // main queue and the caller blocks until it completes. An interrupt, or a wakeup without the
    // flag set, returns fallback; in either case the posted work may still run later.
    public static <T, U> U applyOnMainThread(@Nullable T input, U fallback, Mapper<T, U> mapper) {
        if (isMainThread()) {
            return mapper.apply(input);
        }

        final Object waiter = new Object();
        final AtomicBoolean waiting = new AtomicBoolean(false);
        final ValueHolder<U> holder = new ValueHolder<>();
        mainHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // The value is written before the flag is set under the waiter lock, and the
                // caller reads it after taking the same lock, so it sees the written value.
                holder.value = mapper.apply(input);
                synchronized (waiter) {
                    waiting.set(true);
                    waiter.notifyAll();
                }
            }
        });

        synchronized (waiter) {
            // The flag is checked under the lock before waiting, so a notify that came first is
            // not missed.
            if (!waiting.get()) {
                try {
                    waiter.wait();
                } catch (InterruptedException e) {
                    return fallback;
                }
            }
            return waiting.get() ? holder.value : fallback;
        }
    }

    public static <T, U> U mapIfNotNull(T value, U fallback, Mapper<T, U> mapper) {
        if (value != null) {
            return mapper.apply(value);
        }
        return fallback;
    }

    // Same blocking hand-off as applyOnMainThread, built on a ResultCallable.
    public static <T> T callOnMainThread(T fallback, ResultCallable<T> callable) {
        if (isMainThread()) {
            return callable.call();
        }
        final Object waiter = new Object();
        final AtomicBoolean waiting = new AtomicBoolean(false);
        final ValueHolder<T> holder = new ValueHolder<>();
        mainHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                holder.value = callable.call();
                synchronized (waiter) {
                    waiting.set(true);
                    waiter.notifyAll();
                }
            }
        });

        synchronized (waiter) {
            if (!waiting.get()) {
                try {
                    waiter.wait();
                } catch (InterruptedException e) {
                    return fallback;
                }
            }
            return waiting.get() ? holder.value : fallback;
        }
    }

    public static double lerp(double from, double to, double progress) {
        // Extrapolates outside 0 to 1; lerp(10, 20, 0.25) is 12.5.
        return from + (to - from) * progress;
    }

    public static double inverseLerp(double start, double end, double value) {
        double range = end - start;
        // With start 10, end 20 and value 15 the result is 0.5. A zero range skips division and
        // gives 1.0 when value equals start, else 0.0.
        return range == 0 ? (value == start ? 1.0 : 0.0) : ((value - start) / range);
    }

    // A null varargs array gives an empty set; duplicates collapse, and the result is a mutable
    // HashSet.
    @SafeVarargs
    public static <T> Set<T> setOf(T... objects) {
        if (objects == null)
            return new HashSet<>();

        Set<T> tempSet = new HashSet<>(objects.length);
        for (T o : objects)
            tempSet.add(o);

        return tempSet;
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... objects) {
        if (objects == null)
            return new ArrayList<>();

        List<T> tempList = new ArrayList<>(objects.length);
        for (T o : objects)
            tempList.add(o);

        return tempList;
    }

    public static <K, V> Map<K, V> pairsToMap(Collection<Pair<K, V>> pairs) {
        Map<K, V> map = new HashMap<>();
        // Later pairs overwrite earlier ones with the same key; pairs must be non-null, since only
        // ConcurrentModificationException is caught.
        runSafely(() -> putAllPairs(pairs, map));
        return map;
    }

    // The key holds elements of A absent from B, and the value holds elements of B absent from A,
    // each without repeats and in iteration order. A = [1, 2, 2, 3] and B = [3, 4] give [1, 2] and
    // [4]. If one side is null, the other is copied whole with repeats kept. Both null gives two
    // immutable empty lists.
    public static <T> KeyValue<List<T>, List<T>> splitDifference(Collection<T> collectionA,
                                                                 Collection<T> collectionB) {
        List<T> emptyList = Collections.emptyList();
        if (collectionA == null) {
            return collectionB != null
                    ? KeyValue.of(emptyList, new ArrayList<>(collectionB))
                    : KeyValue.of(emptyList, emptyList);
        }

        if (collectionB == null) {
            return KeyValue.of(new ArrayList<>(collectionA), emptyList);
        }

        List<T> firstArgDiff = new ArrayList<>();
        List<T> sndArgDiff = new ArrayList<>();
        // The predicate reads the list being filled, so a second copy of an element already taken
        // is skipped.
        addMatchingSafely(firstArgDiff, collectionA, elem ->
                isAbsentFromBoth(collectionB, firstArgDiff, elem));
        addMatchingSafely(sndArgDiff, collectionB, elem ->
                isAbsentFromBothLists(collectionA, sndArgDiff, elem));

        return KeyValue.of(firstArgDiff, sndArgDiff);
    }

    public static int clamp(int rawValue, int min, int max) {
        // clamp(15, 0, 10) is 10; if min exceeds max, min wins.
        return Math.max(min, Math.min(rawValue, max));
    }

    public static int countResolvingActivities(Context context, Intent intent) {
        if (context == null || intent == null) {
            return 0;
        }
        // A null Context or Intent, or any exception from the PackageManager, counts as zero
        // resolving activities.
        try {
            return context.getPackageManager()
                    .queryIntentActivities(intent, 0)
                    .size();
        } catch (Exception ignored) { }
        return 0;
    }

    public static boolean isLandscape(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // Behaves the same as coalesceNullable: the first argument unless it is null.
    public static <T> T coalesce(T mainValue, T alternativeValue) {
        return mainValue != null ? mainValue : alternativeValue;
    }

    public static <T> T coalesceNullable(T mainValue, T alternativeValue) {
        if (mainValue == null) {
            return alternativeValue;
        }
        return mainValue;
    }

    public static <T> boolean equalsSafe(@Nullable T first, @Nullable T second) {
        // Two nulls count as equal, and first.equals decides in every other non-null case.
        if (first == second) { return true; }
        if (first == null || second == null) { return false; }
        return first.equals(second);
    }

    @Nullable
    public static <T> T takeValue(ValueContainer<T> holder, boolean clear) {
        if (holder == null) { return null; }
        // The value is read before an optional clear, so it is returned even when the holder is
        // emptied.
        T value = holder.getValue();
        if (clear) { holder.clear(); }
        return value;
    }

    // The result is marked non-null and falls back to the empty string for a missing intent or
    // action.
    @NonNull
    public static String getActionOrEmpty(@Nullable Intent intent) {
        return NullableChain.of(intent).map(Intent::getAction).orElse("");
    }

    @NonNull
    public static String getExtraOrEmpty(@Nullable Intent intent, String extraName) {
        return NullableChain.of(intent).map(i -> i.getStringExtra(extraName)).orElse("");
    }

    @NonNull
    public static String identityString(Object o) {
        // Class name plus the hex identity hash, independent of any overridden toString; empty
        // string for null.
        return o == null ? "" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }

    public static boolean isInRange(long i, long start, long end) {
        // Both ends are inclusive: isInRange(5, 1, 5) is true.
        return i >= start && i <= end;
    }

    public static boolean hasFlags(int i, int flags) {
        // Every bit of flags must be set: for 0b0110, flags 0b0100 gives true and 0b0101 gives
        // false; flags 0 always gives true.
        return (i & flags) == flags;
    }

    public static String formatString(String text, Object... toInject) {
        // Locale.US keeps digit and decimal-separator output the same regardless of device locale.
        return String.format(Locale.US, text, toInject);
    }

    public static String bytesToUtf8(byte[] bytes) {
        try {
            // UTF-8 is always available, so the logged empty-string path is not expected; a null
            // array throws.
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(LOG_TAG, "Error while creating string from byte array.", e);
        }
        return "";
    }

    public static <T> void deduplicate(Collection<T> values, PairEquality<T> equality) {
        // An empty collection is left untouched; a ConcurrentModificationException leaves it as it
        // was at that point.
        if (values.size() < 1) { return; }
        runSafely(() -> removeDuplicatesInPlace(values, equality));
    }

    public static String truncate(@Nullable String input, int size) {
        // Keeps the first size characters and returns null for null input; size must not be
        // negative, or substring throws.
        return input != null ? (input.length() > size ? input.substring(0, size) : input) : null;
    }

    // Returns false without sleeping on the main thread, and false when interrupted; catching the
    // interrupt leaves the thread's interrupted status cleared.
    public static boolean sleepIfBackground(long millis) {
        if (isMainThread())
            return false;

        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException ignored) { }
        return false;
    }

    // The LOG_TAG parameter shadows the class constant. On the main thread this logs a warning
    // with the caller's trace; in debug builds it also rethrows that trace on a new thread.
    public static boolean logIfMainThread(String LOG_TAG, String toLog) {
        if (isMainThread()) {
            final Throwable creationThrowable = createTrimmedThrowable();
            Log.w(LOG_TAG, "checkMainThread: " + toLog, creationThrowable);
            if (isDebuggable() && creationThrowable != null) {
                rethrowOnNewThread(creationThrowable);
            }
            return true;
        }
        return false;
    }

    public static boolean logIfMainThreadWithTask(String LOG_TAG, String toLog, BillingTask task) {
        if (isMainThread()) {
            // Prefers the task's recorded creation stack; asException turns either source into
            // null outside debug builds.
            final Exception creationThrowable = asException(task != null
                    ? task.getCreationStack() : createTrimmedThrowable());
            Log.w(LOG_TAG, "checkMainThread: " + toLog, creationThrowable);
            if (isDebuggable() && creationThrowable != null) {
                rethrowOnNewThread(creationThrowable);
            }
            return true;
        }
        return false;
    }

    public static void rethrowOnNewThread(Throwable throwable) {
        // The wrapped throwable surfaces as an uncaught RuntimeException on a fresh thread,
        // leaving the calling thread unaffected.
        new Thread(() -> rethrowUnchecked(throwable)).start();
    }

    public static Context unwrapBaseContext(Context startingContext) {
        // Stops at the first base that is not a ContextWrapper, including a null base, which is
        // then returned.
        while (startingContext instanceof ContextWrapper) {
            startingContext = ((ContextWrapper) startingContext).getBaseContext();
        }
        return startingContext;
    }

    // Looks up providers declared for this package and uid. A provider counts as a match when its
    // registered name is contained in the class's fully qualified name. Null arguments give false.
    public static boolean isProviderDeclared(@Nullable Context context,
                                             @Nullable Class<? extends ContentProvider> contentProviderClass) {
        if (context == null || contentProviderClass == null) { return false; }

        final String className = contentProviderClass.getName();
        try {
            final PackageManager packageManager = context.getPackageManager();
            List<ProviderInfo> providers =
                    packageManager.queryContentProviders(context.getPackageName(),
                    Process.myUid(), 0);
            if (providers == null) { return false; }

            for (ProviderInfo info : providers) {
                if (className.contains(info.name)) { return true; }
            }
            // We know it's not there.
            return false;
        } catch (Exception ignored) { }

        // Assume the provider is declared when the lookup fails.
        return true;
    }

    public interface ItemAction<T> {
        void consume(T element);
    }

    public interface EntryConsumer<K, V> {
        void accept(K key, V value);
    }

    public interface ItemPredicate<T> {
        boolean matches(T element);
    }

    // Decides whether two elements are the same for deduplicate, in place of equals.
    public interface PairEquality<T> {
        boolean same(T first, T second);
    }

    public interface Mapper<Param, Result> {
        Result apply(Param param);
    }

    public interface ValueFactory<T> {
        T create();
    }
    
    public interface ItemMatcher<T> {
        boolean accepts(T element);
    }

    private static void rethrowUnchecked(Throwable t) {
        // Even RuntimeExceptions are wrapped, so the original is always the cause of a new
        // RuntimeException.
        throw new RuntimeException(t);
    }

    public static boolean isDebuggable() {
        // Reflects only what initDebuggable or checkDebuggable last stored.
        return debuggable;
    }

    public static Intent withNewTaskFlag(@Nullable Context context, Intent intent) {
        if (intent == null) { return null; }
        if (context == null) { return intent; }

        // Only non-Activity contexts need FLAG_ACTIVITY_NEW_TASK to start an activity; for an
        // Activity, adding 0 leaves the intent unchanged. The same intent object is mutated and
        // returned.
        int newTaskFlag = (context instanceof Activity) ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
        return intent.addFlags(newTaskFlag);
    }

    public static boolean startChooser(Context context, Intent toStart) {
        // On failure the error is logged, and the toast is posted through runOnMainThread because
        // toasts need the main thread.
        Intent chooser = Intent.createChooser(toStart, "link");

        try {
            context.startActivity(chooser);
            return true;
        } catch (Exception e) {
            Logger.d(LOG_TAG, "Error while opening chooser for intent " + toStart, e);
            runOnMainThread(() -> showChooserErrorToast(context));
            return false;
        }
    }

    private static void showChooserErrorToast(Context context) {
        ToastMaker.makeText(context, R.string.a, Toast.LENGTH_SHORT).show();
    }

    private static void showNoAppToast(Context context) {
        ToastMaker.makeText(context, R.string.b, Toast.LENGTH_SHORT).show();
    }

    // Builds an ACTION_VIEW intent for the link. forceStartNewTask adds FLAG_ACTIVITY_NEW_TASK
    // even for an Activity.
    public static boolean openLink(Context context, String link, boolean forceStartNewTask) {
        if (context == null) { return false; }
        Intent linkIntent = withNewTaskFlag(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addFlags(forceStartNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0));

        try {
            context.startActivity(linkIntent);
            return true;
        } catch (Exception e) {
            Logger.d(LOG_TAG, "Error while opening link: " + link, e);
            if (e instanceof ActivityNotFoundException) {
                if (link.startsWith("market://")) {
                    // Retry with the web version of the store link.
                    String pseudoMarketLinkWithHttps =
                            link.replace("market://", "https://play.google.com/store/apps/");
                    return openLink(context, pseudoMarketLinkWithHttps, forceStartNewTask);
                }
            } else {
                // Other failures fall back to a chooser when some activity resolves the intent,
                // and to a toast otherwise.
                if (countResolvingActivities(context, linkIntent) > 0) {
                    // Open a chooser dialog.
                    return startChooser(context, linkIntent);
                }

                // Inform user that we could not open the link.
                // Note: Toasts can only be shown on the main thread.
                runOnMainThread(() -> showNoAppToast(context));
            }

            return false;
        }
    }

    public static boolean checkDebuggable(Context context) {
        // Assigns the static flag directly and returns it, bypassing debugChecked, so a direct
        // call can overwrite what initDebuggable stored.
        return AppUtils.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static void runAndForget(Runnable task) {
        // If the task throws, removal is skipped; the entry then stays until pruneFinishedTasks
        // finds the future done.
        task.run();
        synchronized (scheduledTasks) {
            scheduledTasks.remove(task);
        }
    }

    private static void cancelFuture(ScheduledFuture<?> future) {
        // Passing true interrupts the task if it is already running.
        if (!future.isDone()) {
            future.cancel(true);
        }
    }

    private interface BooleanTask {
        /**
         * Declaring the exception documents what runBooleanSafely catches;
         * ConcurrentModificationException is unchecked either way.
         */
        boolean run() throws ConcurrentModificationException;
    }

    private interface VoidTask {
        void run() throws ConcurrentModificationException;
    }

    // The raw types let callers with differing generic bounds share this single scan.
    private static boolean copyMatchingItems(Collection<?> tracked, ItemPredicate predicate,
                                          Collection components) throws ConcurrentModificationException {
        boolean anyAdded = false;
        for (Object o : tracked) {
            if (predicate.matches(o)) {
                components.add(o);
                anyAdded = true;
            }
        }
        return anyAdded;
    }

    private static boolean hasInstanceOf(Collection<?> input,
                                         Class<?> targetType) throws ConcurrentModificationException {
        for (Object element : input) {
            if (targetType.isInstance(element)) {
                return true;
            }
        }
        return false;
    }

    private static void collectInstancesOf(Collection<?> input,
                                           Class<?> targetType,
                                           Collection collector) throws ConcurrentModificationException {
        for (Object element : input) {
            if (targetType.isInstance(element))
                collector.add(element);
        }
    }

    private static void forEachInstanceOf(Collection<?> input,
                                          Class<?> type,
                                          ItemAction action) throws ConcurrentModificationException {
        for (Object element : input) {
            if (type.isInstance(element))
                action.consume(element);
        }
    }

    private static void consumeQueueItems(Queue<?> queue,
                                       ItemAction itemAction) throws ConcurrentModificationException {
        // A null from poll, for example when another consumer empties the queue, is skipped rather
        // than passed on.
        while (queue.size() > 0) {
            Object item = queue.poll();
            if (item != null)
                itemAction.consume(item);
        }
    }
    
    private static boolean allMappedContained(Collection<?> input,
                                              Collection<?> toSearch,
                                              Mapper mapper) throws ConcurrentModificationException {
        for (Object item : input) {
            if (!toSearch.contains(mapper.apply(item))) {
                return false;
            }
        }
        return true;
    }

    private static boolean removeMatching(Collection<?> input,
                                           ItemPredicate matchingPredicate) throws ConcurrentModificationException {
        // Removal goes through the iterator, which is what lets the loop delete while it iterates.
        Iterator<?> inputIterator = input.iterator();
        boolean elementRemoved = false;

        Object candidate;
        while (inputIterator.hasNext()) {
            candidate = inputIterator.next();
            if (matchingPredicate.matches(candidate)) {
                inputIterator.remove();
                elementRemoved = true;
            }
        }

        return elementRemoved;
    }

    private static void removeMapped(Collection<?> input,
                                     Collection<?> comparedTo,
                                     Mapper mapper) throws ConcurrentModificationException {
        for (Object objFromInput : input) {
            comparedTo.remove(mapper.apply(objFromInput));
        }
    }

    private static boolean removeMatchingValues(Map<?, ?> input,
                                        ItemPredicate matchingPredicate) throws ConcurrentModificationException {
        // Removing through the values view drops the whole key-value entry from the map.
        Iterator<?> inputIterator = input.values().iterator();
        boolean elementRemoved = false;

        Object candidate;
        while (inputIterator.hasNext()) {
            candidate = inputIterator.next();
            if (matchingPredicate.matches(candidate)) {
                inputIterator.remove();
                elementRemoved = true;
            }
        }

        return elementRemoved;
    }

    private static void consumeEntries(Map<?, ?> input,
                                    EntryConsumer entryConsumer) throws ConcurrentModificationException {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            entryConsumer.accept(entry.getKey(), entry.getValue());
        }
    }

    private static void putAllPairs(Collection<?> pairs, Map map) throws ConcurrentModificationException {
        for (Pair<?, ?> pair : (Collection<Pair<?, ?>>) pairs) {
            map.put(pair.getFirst(), pair.getSecond());
        }
    }

    // Only ConcurrentModificationException is swallowed, and it becomes false; any other exception
    // propagates.
    private static boolean runBooleanSafely(BooleanTask booleanTask) {
        try {
            return booleanTask.run();
        } catch (ConcurrentModificationException ignored) { }
        return false;
    }

    private static boolean isAbsentFromBoth(Collection<?> afterArg, List<?> beforeList, Object item) {
        // Same test as isAbsentFromBothLists: the item is in neither the other collection nor the
        // partial result.
        return !afterArg.contains(item) && !beforeList.contains(item);
    }

    private static boolean isAbsentFromBothLists(Collection<?> beforeArg, List<?> afterList, Object item) {
        return !beforeArg.contains(item) && !afterList.contains(item);
    }

    // Swallows only ConcurrentModificationException; any other exception still propagates to the
    // caller.
    private static void runSafely(VoidTask voidTask) {
        try {
            voidTask.run();
        } catch (ConcurrentModificationException ignored) { }
    }

    // Tries the application context first when asked to, then each wrapper from the outside in,
    // then the innermost base. For a ContextThemeWrapper around an Activity with target Activity,
    // the wrapper fails and the Activity matches. The cast to T is unchecked.
    @Nullable
    public static <T extends Context> T findContextByTypeFlagged(Context input,
                                                                 Class<?> targetType,
                                                                 boolean searchApplication) {
        if (input == null) { return null; }
        if (searchApplication && Application.class.isAssignableFrom(targetType) &&
                targetType.isInstance(input.getApplicationContext())) {
            return (T) input.getApplicationContext();
        }

        Context runningContext = input;
        while (runningContext instanceof ContextWrapper) {
            if (targetType.isInstance(runningContext))
                return (T) runningContext;
            runningContext = ((ContextWrapper) runningContext).getBaseContext();
        }
        return targetType.isInstance(runningContext) ?
                (T) runningContext : null;
    }

    // Carries the result from the main thread to the blocked caller in the two blocking hand-offs.
    private static class ValueHolder<U> {
        private U value;
    }
}
