/*
 * Wraps an Android SharedPreferences object so that reads come from an in-memory copy of its
 * values, which is reloaded when another process reports changes to the same preferences name.
 * Static maps register one wrapper per delegate object, so wrap and openPrefs hand back the
 * existing wrapper, and dispatchChanges finds it by name to queue a reload on the worker executor.
 * A reload reopens the file under a per-name in-process lock plus an exclusive lock on a
 * "<name>.exlock" file, merges disk values with keys still marked in the static pending maps, and
 * fires listeners for each difference. init sets the lock directory; until it does, lock file
 * creation retries every two seconds.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.syvano.utils.AppUtils;
import com.syvano.utils.AppUtils.ItemAction;
import com.syvano.utils.AppUtils.ValueFactory;
import com.syvano.utils.TrackingScheduledExecutor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import util.KeyValue;
import util.Logger;
import util.NamedThreadFactory;
import util.ResultCallable;

import static com.syvano.utils.AppUtils.checkDebuggable;
import static com.syvano.utils.AppUtils.coalesceNullable;
import static com.syvano.utils.AppUtils.findKeyByValue;
import static com.syvano.utils.AppUtils.forEachEntry;
import static com.syvano.utils.AppUtils.forEachItem;
import static com.syvano.utils.AppUtils.getOrCreate;
import static com.syvano.utils.AppUtils.getOrDefault;
import static com.syvano.utils.AppUtils.isDebuggable;
import static com.syvano.utils.AppUtils.isMainThread;
import static com.syvano.utils.AppUtils.splitDifference;
import static com.syvano.utils.AppUtils.unwrapBaseContext;
import static java.util.Collections.synchronizedMap;

public class ProcessSafePreferences implements SharedPreferences {
    /**
     * Preferences names listed here are never wrapped: wrap returns the plain delegate, unwrapping
     * it first if it is already a wrapper.
     */
    private static final String[] excludedKeys = new String[]{ "multidex.version" };
    /**
     * Shared instance returned by buildPendingBundle while the class is disabled, so callers must
     * not add entries to it.
     */
    private static final Bundle emptyBundle = new Bundle();
    /**
     * Registries keyed by the delegate object. The constructor fills both, removeInstance clears
     * both, and dispatchChanges looks up a name here to find the wrapper to reload.
     */
    private static final Map<SharedPreferences, String> namesByPrefs
            = synchronizedMap(new HashMap<>());
    private static final Map<SharedPreferences, ProcessSafePreferences> instancesByPrefs
            = synchronizedMap(new HashMap<>());
    /**
     * One ReentrantLock per preferences name, shared by every wrapper in this process.
     * withFileLock takes it before the file lock, so threads of one process queue here rather than
     * on the channel lock.
     */
    private static final Map<String, Lock> locksByName = synchronizedMap(new HashMap<>());
    private static final Map<String, Set<ItemAction<PrefWriteFailure>>> keyListeners
            = synchronizedMap(new HashMap<>());
    private static final Map<String, Set<ItemAction<PrefWriteFailure>>> globalListeners
            = synchronizedMap(new HashMap<>());
    /**
     * Per-name maps from key to marker. markPendingWrite stores 2 in pendingWrites, incoming
     * change bundles merge their own ints into it, and markPendingDelete stores 1 in
     * pendingDeletes. getPendingType reads a key with no entry as 0.
     */
    private static final Map<String, Map<String, Integer>> pendingWrites
            = synchronizedMap(new HashMap<>(0));
    private static final Map<String, Map<String, Integer>> pendingDeletes
            = synchronizedMap(new HashMap<>(0));
    /**
     * Pools of five worker threads each. Reloads, lock file creation and its retries run on
     * executor.
     */
    private static final ScheduledExecutorService executor
            = new TrackingScheduledExecutor(5,new NamedThreadFactory("SharedPrefsWrapper"));
    private static final ScheduledExecutorService releaseExecutor
            = new TrackingScheduledExecutor(5,new NamedThreadFactory("SharedPrefsWrapper-lockrelease"));
    /**
     * initialized makes init's directory setup run once. captureStacks adds a Throwable with the
     * calling stack to listener reports. When enabled is false, the pending-change queries report
     * nothing.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AtomicBoolean captureStacks = new AtomicBoolean(false);
    private static final AtomicBoolean enabled = new AtomicBoolean(true);

    private static SharedPreferences defaultPrefs;
    private static final Object dirLock = new Object();
    /**
     * Written by init and read through getLockDir under dirLock; stays null until init runs.
     */
    private static File lockDir;

    /**
     * withFileLock builds the same prefsName + ".exlock" name from the name alone, so both refer
     * to one file.
     */
    public final String lockFileName;
    public final String prefsName;

    /**
     * Guards values, delegate and editor swaps for this instance. Readers block on it, while
     * runLocked gives up after five seconds.
     */
    public final Lock lock = new ReentrantLock();

    /**
     * Set by createLockFile on a worker thread; true once the lock file exists.
     */
    public volatile boolean lockFileCreated = false;
    /**
     * When false, scheduleReload ignores change notices; wrap can switch it on later.
     */
    public volatile boolean multiProcess;


    /**
     * unwrapDelegate collapses nested wrappers here, and loadFromDisk replaces it with a freshly
     * opened instance.
     */
    public SharedPreferences delegate;
    /**
     * Cached copy that every getter reads. loadFromDisk either replaces it wholesale or patches it
     * key by key.
     */
    public Map<String, Object> values;
    /**
     * Built lazily by edit and dropped by unwrapDelegate, so the next edit binds to the innermost
     * delegate.
     */
    public SharedPrefsEditor editor;

    /**
     * Removing the marker lets later reloads take the key's disk value again.
     */
    public static void clearPendingWrite(String prefsName, String key) {
        getOrCreate(pendingWrites, prefsName, ProcessSafePreferences::newRemovalMap).remove(key);
    }

    public static void removeListener(String prefsName, ItemAction<PrefWriteFailure> action) {
        if (action != null)
            getOrCreate(keyListeners, prefsName, HashSet::new).remove(action);
    }

    /**
     * applyChange leaves the cached value of a key with marker 2 untouched during reloads.
     */
    public static void markPendingWrite(String prefsName, String key) {
        getOrCreate(pendingWrites, prefsName, ProcessSafePreferences::newWriteMap).put(key, 2);
    }

    /**
     * Turns a bundle of key-to-int markers, the shape buildPendingBundle produces, into a map and
     * reloads the wrapper registered under that name. For example, the bundle {theme: 1} becomes
     * the changes {theme: 1}. If no wrapper is registered, nothing happens; a null or empty bundle
     * still triggers a reload with no changes.
     */
    static void dispatchChanges(Context context, String changedPrefsName, Bundle bundle) {
        ProcessSafePreferences instance;
        SharedPreferences prefs = findKeyByValue(namesByPrefs, changedPrefsName);
        if (prefs != null && (instance = instancesByPrefs.get(prefs)) != null) {
            Map<String, Integer> changes;
            if (bundle == null || bundle.size() == 0) {
                changes = Collections.emptyMap();
            } else {
                changes = new HashMap<>(bundle.size());
                for (String key : bundle.keySet())
                    changes.put(key, bundle.getInt(key, 0));
            }

            instance.scheduleReload(context, changes);
        }
    }

    public static void addListener(String prefsName, ItemAction<PrefWriteFailure> action) {
        if (action != null)
            getOrCreate(keyListeners, prefsName, HashSet::new).add(action);
    }

    private static void runOnWorker(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Deletion markers reach the write markers only when buildPendingBundle lays them over.
     */
    public static void markPendingDelete(String prefsName, String key) {
        getOrCreate(pendingDeletes, prefsName, ProcessSafePreferences::newDeleteMap).put(key, 1);
    }

    static void notifyChanged(String prefsName, String key, Object old) {
        notifyListeners(keyListeners.get(key), prefsName, key, old);
        notifyListeners(globalListeners.get(prefsName), prefsName, key, old);
    }

    /**
     * Builds one PrefWriteFailure with the name, key, value and optional stack, and hands that
     * same object to every action; a null set is skipped.
     */
    static void notifyListeners(Set<ItemAction<PrefWriteFailure>> actions, String prefsName, String key, Object old) {
        if (actions != null) {
            Throwable t = captureStacks.get() ? new Throwable() : null;
            new StringBuilder().append("Detected key: ").append(key).append(", value: ").append(old);
            PrefWriteFailure writeFailure = new PrefWriteFailure(prefsName, key, old, t);
            forEachItem(actions, i -> dispatch(writeFailure, i));
        }
    }

    /**
     * If the lock is not free within five seconds, the delegate stays as it was.
     */
    private void refreshDelegate() {
        runLocked(this::unwrapDelegate);
    }

    /**
     * The first pass reports each old key whose value differs in map2, including keys now absent,
     * with new value null. Then the keys found on only one side are reported: the first list as
     * removed with null, the second as added with its new value.
     */
    private void notifyDiff(Map<String, Object> map1, Map<String, Object> map2) {
        forEachEntry(map1, (key, oldVal) -> notifyIfChanged(map2, key, oldVal));
        KeyValue<List<String>, List<String>> diffs = splitDifference(map1.keySet(), map2.keySet());
        forEachItem(diffs.getKey(), this::notifyRemoved);
        forEachItem(diffs.getValue(), k -> notifyAdded(map2, k));
    }

    /**
     * Snapshots the delegate's values first so getters work at once. It then registers the
     * instance for wrap and dispatchChanges, queues lock file creation on a worker, and collapses
     * nested wrappers. If another wrapper is passed in, both the snapshot and the registry key
     * come from that wrapper.
     */
    private ProcessSafePreferences(String name, SharedPreferences prefs, boolean multiProcess) {
        delegate = prefs;
        values = new HashMap<>(prefs.getAll());

        prefsName = name;
        lockFileName = name + ".exlock";
        this.multiProcess = multiProcess;
        instancesByPrefs.put(delegate, this);
        namesByPrefs.put(delegate, name);
        runOnWorker(this::createLockFile);
        refreshDelegate();
    }

    /**
     * Every call initializes the broadcast sender, but only the first sets lockDir: the "locksdir"
     * subfolder of the files dir when it exists or can be made, otherwise the files dir itself.
     */
    public static void init(Context context) {
        MultiProcessBroadcastSender.init(context);

        if (initialized.getAndSet(true))
            return;

        lockDir = context.getFilesDir();
        File tmp = new File(lockDir, "locksdir");
        if ((tmp.exists() || tmp.mkdirs()))
            lockDir = tmp;
    }

    // Off the main thread, guards the action with an in-process lock and an exclusive file lock.
    private static <T> T withFileLock(Context context, String prefsName, ValueFactory<T> action) {
        // On the main thread no locking is attempted, and the action runs directly at the end.
        if (!isMainThread()) {
            Lock lock = getFileLock(prefsName);
            try {
                // Waits at most five seconds for the in-process lock; on timeout the guarded
                // branch is skipped.
                if (lock.tryLock(5L, TimeUnit.SECONDS)) {
                    try {
                        File dir = getLockDir();
                        File fl = new File(dir != null ? dir : new File(context.getFilesDir(), "locksdir"),
                                prefsName + ".exlock");
                        // Without the lock file there is nothing to lock on, so the action runs
                        // unguarded. createLockFile is what creates this file.
                        if (fl.exists()) {
                            FileLock fileLock = null;
                            try {
                                try (RandomAccessFile file = new RandomAccessFile(fl, "rw");
                                     FileChannel channel = file.getChannel()) {
                                    // Blocks until no other process holds the exclusive lock on
                                    // the file, then runs the action while holding the lock and
                                    // returns its result.
                                    fileLock = channel.lock();
                                    return action.create();
                                }
                            } catch (Exception e) {
                                // An exception from opening, locking or the action is logged only
                                // in debuggable builds, with the stack attached only when
                                // checkDebuggable passes. Control then falls through to the
                                // unguarded call at the end.
                                if (isDebuggable())
                                    Log.e("SharedPrefsWrapper",
                                            "Failed to lock file: " + fl.getName(),
                                            checkDebuggable(context)
                                                    ? e
                                                    : null
                                            );
                            } finally {
                                // try-with-resources has already closed the channel, which frees
                                // the lock, so release may throw; the error is swallowed.
                                if (fileLock != null) {
                                    try {
                                        fileLock.release();
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    } finally {
                        // Runs on every path, including the return from inside the file lock.
                        lock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                if (isDebuggable())
                    Log.e("SharedPrefsWrapper", "Failed to acquire write lock for preferences " + prefsName + ".");
            }
        }

        // Reached on the main thread, on lock timeout or interruption, when the lock file is
        // missing, or after an exception in the guarded block.
        return action.create();
    }

    /**
     * Affects only getPendingWrites and buildPendingBundle; the mark and clear methods keep
     * recording markers.
     */
    public static void setEnabled(boolean enable) {
        enabled.set(enable);
    }

    /**
     * Opens the file named package name + "_preferences" through openPrefs, so it comes back
     * wrapped with multi-process reloads on.
     */
    public static SharedPreferences getPrefs(Context context) {
        MultiProcessBroadcastSender.init(context);
        init(context);
        String prefsName = context.getPackageName() + "_preferences";
        Context baseContext = unwrapBaseContext(context);
        return ProcessSafePreferences.openPrefs(context, prefsName,
                () -> openSharedPrefs(baseContext, prefsName));
    }

    /**
     * Markers already stored for the same keys are overwritten by the incoming ones.
     */
    private static void addPendingWrites(Map<String, Integer> changes, String prefsName) {
        getOrCreate(pendingWrites, prefsName, ProcessSafePreferences::newMergeMap).putAll(changes);
    }

    public static ScheduledExecutorService getExecutor() {
        synchronized (executor) {
            return executor;
        }
    }

    /**
     * Runs the reload on the worker pool rather than the caller's thread.
     */
    private void scheduleReload(Context context, Map<String, Integer> map) {
        if (multiProcess)
            getExecutor().execute(() -> this.reloadFromDisk(context, map));
    }

    /**
     * Waits without a timeout, unlike runLocked.
     */
    private <V> V callLocked(ResultCallable<V> callable) {
        lock.lock();
        try {
            return callable.call();
        } finally {
            lock.unlock();
        }
    }

    public static File getLockDir() {
        synchronized (dirLock) {
            return lockDir;
        }
    }

    private static void putPendingInt(Bundle bundle, String key, Integer type) {
        bundle.putInt(key, type);
    }

    private static void dispatch(PrefWriteFailure failure, ItemAction<PrefWriteFailure> action) {
        action.consume(failure);
    }

    private void removeInstance() {
        instancesByPrefs.remove(delegate);
        namesByPrefs.remove(delegate);
    }

    /**
     * Gives up silently after five seconds or on interruption, and swallows any exception the
     * action throws.
     */
    private void runLocked(Runnable r) {
        try {
            if (lock.tryLock(5L, TimeUnit.SECONDS)) {
                try {
                    r.run();
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * After markPendingWrite(n, "k") this returns 2 for "k" and 0 for any other key; it also
     * returns 0 when n has no map at all.
     */
    private static int getPendingType(String prefsName, String key) {
        return !pendingWrites.containsKey(prefsName)
                ? 0
                : coalesceNullable(
                getOrCreate(pendingWrites,
                        prefsName,
                        ProcessSafePreferences::newCountMap).get(key), 0);
    }

    /**
     * Runs r even when another thread holds the lock, so finalize never waits.
     */
    private void tryRunLocked(Runnable r) {
        try {
            if (lock.tryLock()) {
                try {
                    r.run();
                } finally {
                    lock.unlock();
                }
            } else
                r.run();
        } catch (Exception ignored) {}
    }

    /**
     * Copies the pending writes, lays the pending deletes over them, empties the stored delete map
     * and packs the result into a Bundle. For example, writes {a: 2, b: 2} with deletes {b: 1}
     * give {a: 2, b: 1}; this name's deletes are cleared, while its writes stay.
     */
    static Bundle buildPendingBundle(String name) {
        if (!enabled.get())
            return emptyBundle;

        Map<String, Integer> writeObjects = new HashMap<>(getPendingWrites(name));
        Map<String, Integer> deleteObjects = coalesceNullable(pendingDeletes.get(name), Collections.emptyMap());
        forEachEntry(deleteObjects, (k, v) -> putPending(writeObjects, k, v));
        deleteObjects.clear();
        Bundle result = new Bundle();
        forEachEntry(writeObjects, (key, old) -> putPendingInt(result, key, old));
        return result;
    }

    static Map<String, Integer> getPendingWrites(String name) {
        return !enabled.get()
                ? Collections.emptyMap()
                : coalesceNullable(pendingWrites.get(name), Collections.emptyMap());
    }

    /**
     * Reuses the wrapper registered for this delegate object and turns on multi-process reloads if
     * they are requested and still off. Otherwise it builds a new wrapper.
     */
    public static SharedPreferences wrap(Context context, String name, SharedPreferences delegate, boolean startAutoSync) {
        for (String excludedName : excludedKeys)
            if (excludedName.equals(name))
                return delegate instanceof ProcessSafePreferences
                        ? ((ProcessSafePreferences) delegate).syncAndGetDelegate()
                        : delegate;

        ProcessSafePreferences safePreferences = instancesByPrefs.get(delegate);
        if (safePreferences != null) {
            if (startAutoSync && !safePreferences.multiProcess) {
                safePreferences.multiProcess = true;
                safePreferences.enableMultiProcess(context);
            }

            return safePreferences;
        }

        return new ProcessSafePreferences(name, delegate, startAutoSync);
    }

    static ScheduledExecutorService getReleaseExecutor() {
        synchronized (releaseExecutor) {
            return releaseExecutor;
        }
    }

    /**
     * Creates the underlying preferences inside withFileLock, so the opening does not overlap
     * another process holding the file lock, then wraps them with reloads enabled.
     */
    public static SharedPreferences openPrefs(Context context, String prefsName, ValueFactory<SharedPreferences> prefsFactory) {
        MultiProcessBroadcastSender.init(context);
        return withFileLock(context, prefsName, () -> createWrapped(context, prefsName, prefsFactory));
    }

    private SharedPreferences syncAndGetDelegate() {
        runLocked(this::refreshDelegate);
        return delegate;
    }

    /**
     * A null context gets a fresh EmptyPreferences that is not cached, so a later call with a
     * context can still fill the cache.
     */
    public static SharedPreferences getDefaultPrefs(Context context) {
        if (defaultPrefs != null) return defaultPrefs;
        if (context == null) return new EmptyPreferences();
        return defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    static Lock getFileLock(String prefsName) {
        return getOrCreate(locksByName, prefsName, ReentrantLock::new);
    }

    public static boolean isPrefsFile(String name, String target) {
        return (name + "_preferences").equals(target);
    }

    /**
     * Also true on threads without a Looper, since myLooper then returns null.
     */
    public static boolean isBackgroundThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }

    private static Map newWriteMap() {
        return new HashMap<>(0);
    }

    private static Map newDeleteMap() {
        return new HashMap<>(0);
    }

    /**
     * Loops so that a chain of several wrappers collapses to the innermost delegate.
     */
    private void unwrapDelegate() {
        while (delegate instanceof ProcessSafePreferences) {
            SharedPreferences newDelegate = ((ProcessSafePreferences) delegate).delegate;
            delegate = newDelegate;
            editor = null;
        }
    }

    private Boolean hasKey(String key) {
        return values.containsKey(key);
    }

    /**
     * Runs on the worker pool through enableMultiProcess, so createLockFile's background-thread
     * check passes.
     */
    private void reloadValues(Context context) {
        createLockFile();
        scheduleReload(context, Collections.emptyMap());
    }

    private Map getValues() {
        return new HashMap<>(values);
    }

    /**
     * A missing key yields defValue, and a stored value of another type makes the cast throw
     * ClassCastException. The other typed getters below follow the same pattern.
     */
    private Boolean getBooleanValue(String key, boolean defValue) {
        Boolean result = (Boolean) values.get(key);
        return result != null ? result : defValue;
    }

    private static SharedPreferences openSharedPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    private Float getFloatValue(String key, float defValue) {
        Float result = (Float) values.get(key);
        return result != null ? result : defValue;
    }

    private static Map newRemovalMap() {
        return new HashMap<>(0);
    }

    private static Map<String, Integer> newCountMap() {
        return new HashMap<>(0);
    }

    private static void putPending(Map writeObjects, String k, Integer v) {
        writeObjects.put(k, v);
    }

    private Integer getIntValue(String key, int defValue) {
        Integer result = (Integer) values.get(key);
        return result != null ? result : defValue;
    }

    private void notifyIfChanged(Map<String, Object> newValues, String key, Object oldValue) {
        Object newValue = newValues.get(key);
        if (!AppUtils.equalsSafe(oldValue, newValue))
            notifyChanged(prefsName, key, newValue);
    }

    private Long getLongValue(String key, long defValue) {
        Long result = (Long) values.get(key);
        return result != null ? result : defValue;
    }

    private static SharedPreferences createWrapped(Context context, String name, ValueFactory<SharedPreferences> prefsFactory) {
        return ProcessSafePreferences.wrap(context, name, prefsFactory.create(), true);
    }

    private String getStringValue(String key, String defValue) {
        String result = (String) values.get(key);
        return result != null ? result : defValue;
    }

    private void notifyRemoved(String key) {
        notifyChanged(prefsName, key, null);
    }

    private Set getStringSetValue(String key, Set defValues) {
        Set result = (Set) values.get(key);
        return result != null ? result : defValues;
    }

    private void notifyAdded(Map<String, Object> toMap, String key) {
        notifyChanged(prefsName, key, toMap.get(key));
    }

    private SharedPreferences openRawPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Marker 0 takes the disk value. Marker 1 takes the disk value, then sets the marker to 2 if
     * the key was already pending before this reload's changes were merged, and otherwise drops
     * it. Any other marker, such as 2, keeps the cached value. For example, changes {k: 1} on an
     * unmarked key leave k at 1, the disk value is stored, and the marker is removed.
     */
    private void applyChange(Map<String, Integer> writesToDiscard, String key, Object newValue) {
        int type = getPendingType(prefsName, key);
        if (type == 0) {
            values.put(key, newValue);
        } else if (type == 1) {
            values.put(key, newValue);
            if (getOrDefault(writesToDiscard, key, 0) == 0)
                clearPendingWrite(prefsName, key);
            else
                markPendingWrite(prefsName, key);
        }
    }

    private void loadFromDisk(Map<String, Integer> changes, Context context, Context baseContext) {
        // This snapshot is taken before the incoming changes merge, so applyChange can tell keys
        // that were already pending from ones that just arrived.
        Map<String, Integer> writesToDiscard = new HashMap<>(getPendingWrites(prefsName));
        if (changes.size() > 0)
            addPendingWrites(changes, prefsName);
        // Reopened inside the file lock so that the read does not overlap a locked writer in
        // another process.
        SharedPreferences prefs = withFileLock(context, prefsName, () -> openRawPrefs(baseContext));

        // get the current state in memory
        delegate = prefs;
        Map<String, Object> oldValues = new HashMap<>(values);
        Map<String, ?> newValues = prefs.getAll();

        // With entries pending for this name, keys go one by one through applyChange. A key gone
        // from disk comes through as null and is dropped, unless a pending local write (type 2)
        // keeps it. With none pending the whole map is replaced.
        if (!coalesceNullable(pendingWrites.get(prefsName), Collections.emptyMap()).isEmpty()) {
            forEachEntry(oldValues, (key, value) -> { if (!newValues.containsKey(key)) applyChange(writesToDiscard, key, null); });
            forEachEntry(newValues, (key, value) -> applyChange(writesToDiscard, key, value));
            // Drops keys that applyChange set to null: those gone from disk and not held by marker
            // 2.
            values.values().removeAll(Collections.singleton(null));
        } else
            values = new HashMap<>(newValues);

        notifyDiff(oldValues, values);
    }

    private static Map newMergeMap() {
        return new HashMap<>(0);
    }

    /**
     * Does nothing on the main thread. Until init sets the lock directory, it reschedules itself
     * every two seconds; after that it creates the file under dirLock if the file is missing.
     */
    void createLockFile() {
        if (!isBackgroundThread()) return;
        if (getLockDir() == null) {
            getExecutor().schedule(this::createLockFile, 2L, TimeUnit.SECONDS);
            return;
        }

        synchronized (dirLock) {
            if (prefsName != null) {
                File checkFile = new File(getLockDir(), lockFileName);
                try {
                    lockFileCreated = checkFile.exists() || checkFile.createNewFile();
                } catch (IOException e) {
                    Logger.d("SharedPrefsWrapper", "Error while creating file.", e);
                }
            }
        }
    }

    /**
     * When unwrapBaseContext returns null, the reload is skipped entirely.
     */
    private void reloadFromDisk(Context context, Map<String, Integer> changes) {
        Context baseContext = unwrapBaseContext(context);
        if (baseContext != null)
            runLocked(() -> loadFromDisk(changes, context, baseContext));
    }

    /**
     * Called when wrap reuses a wrapper that has newly turned on auto sync; creates the lock file
     * and reloads off the calling thread.
     */
    void enableMultiProcess(Context context) {
        getExecutor().execute(() -> this.reloadValues(context));
    }

    @Override
    public boolean contains(String key) {
        return callLocked(() -> hasKey(key));
    }

    @Override
    public SharedPreferences.Editor edit() {
        // Cached across calls and built on the delegate only after nested wrappers are collapsed.
        if (editor == null)
            editor = new SharedPrefsEditor(this, prefsName, syncAndGetDelegate().edit());
        return editor;
    }

    @Override
    protected void finalize() throws Throwable {
        // Uses the non-blocking lock attempt so that finalization never waits.
        tryRunLocked(this::removeInstance);
        super.finalize();
    }

    /**
     * Returns a copy of the internal map taken under the lock, so changes to it do not alter the
     * cached values.
     */
    @Override
    public Map<String, ?> getAll() {
        return callLocked(this::getValues);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return callLocked(() -> getBooleanValue(key, defValue));
    }

    @Override
    public float getFloat(String key, float defValue) {
        return callLocked(() -> getFloatValue(key, defValue));
    }

    @Override
    public int getInt(String key, int defValue) {
        return callLocked(() -> getIntValue(key, defValue));
    }

    @Override
    public long getLong(String key, long defValue) {
        return callLocked(() -> getLongValue(key, defValue));
    }

    @Nullable
    @Override
    public String getString(String s, @Nullable String s1) {
        return callLocked(() -> getStringValue(s, s1));
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String s, @Nullable Set<String> set) {
        return callLocked(() -> getStringSetValue(s, set));
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        // Listeners attach to the underlying delegate, so they see that object's own change
        // events, not the updates that reloads apply to the cached values.
        syncAndGetDelegate().registerOnSharedPreferenceChangeListener(l);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        syncAndGetDelegate().unregisterOnSharedPreferenceChangeListener(l);
    }
}
