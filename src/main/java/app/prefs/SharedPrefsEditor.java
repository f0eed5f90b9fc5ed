/*
 * Wraps a platform SharedPreferences editor so that each write also updates the owner's in-memory
 * values map and fires change notifications, and reaches disk only while an in-process lock and an
 * OS file lock are both held. Each put or remove goes to the delegate and is recorded in
 * pendingValues, while clear only sets a flag. A commit first drains that state into owner.values
 * under editLock. It then writes through the delegate inside acquireLockAndRun and, on success for
 * a multi-process owner, sends or schedules a broadcast.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.syvano.utils.AppUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import util.CallbackNotifier;
import util.Callback;
import util.Logger;
import util.ResultCallable;

public class SharedPrefsEditor implements SharedPreferences.Editor {
    final private SharedPreferences.Editor delegate;
    private final ProcessSafePreferences owner;
    private final String prefName;
    /**
     * Keys edited since the last commit, mapped to their new value; a removal or a null String or
     * String set is stored as this editor itself, which notifyKeyChanged reads as "remove the
     * key".
     */
    private final Map<String, Object> pendingValues = new HashMap<>();
    /**
     * Guards the delegate, pendingValues and clearPending, so an edit cannot interleave with a
     * commit draining them.
     */
    private final Object editLock = new Object();
    /**
     * Serialises the disk-writing callable of this editor, so commits from two threads never run
     * acquireLockAndRun for it at the same time.
     */
    private final Object lockGuard = new Object();
    /**
     * Set by scheduleLockReleaseFuture and reset to null by every cancelLockReleaseFuture call,
     * including the one the interrupt task makes on itself.
     */
    private Future<?> lockReleaseFuture; // Interrupts the locking thread when the file lock takes too long
    @SuppressWarnings("FieldCanBeLocal")
    private boolean clearPending = false;
    @SuppressWarnings("FieldCanBeLocal")
    private volatile boolean applyInProgress = false;

    public SharedPrefsEditor(ProcessSafePreferences owner, String prefName, SharedPreferences.Editor delegate) {
        this.delegate = delegate;
        this.owner = owner;
        this.prefName = prefName;
    }

    @Override
    public SharedPrefsEditor putString(final String key, @Nullable final String value) {
        synchronized (editLock) {
            delegate.putString(key, value);
            // Example: putString("k", null) records this editor for "k", so on commit "k" is
            // removed from owner.values and listeners receive null.
            pendingValues.put(key, value != null ? value : this);
            return this;
        }
    }

    @Override
    public SharedPrefsEditor putStringSet(final String key, @Nullable final Set<String> value) {
        synchronized (editLock) {
            delegate.putStringSet(key, value);
            pendingValues.put(key, value != null ? value : this);
            return this;
        }
    }

    @Override
    public SharedPrefsEditor remove(final String key) {
        synchronized (editLock) {
            delegate.remove(key);
            pendingValues.put(key, this);
            return this;
        }
    }

    @Override
    public void apply() {
        commitAsync(null);
    }

    @Override
    public boolean commit() {
        return commitInternal(false);
    }

    /**
     * Publishes the edit to memory and listeners at once on the calling thread, then runs the disk
     * write on the shared executor and reports the result to callback, which apply passes as null.
     */
    public void commitAsync(final Callback<Boolean> callback) {
        synchronized (editLock) {
            applyInProgress = true;
            // Clearing runs before pending entries are applied, so keys put in the same edit
            // survive; e.g. clear() then putInt("a", 1) notifies every old key with null and
            // leaves only "a"=1 in owner.values.
            if (clearPending) {
                Set<String> oldKeys = new HashSet<>(owner.values.keySet());
                owner.values.clear();
                AppUtils.forEachItem(oldKeys, this::notifyKeyRemoved);
                clearPending = false;
            }
            AppUtils.forEachEntry(pendingValues, this::notifyKeyChanged);
            pendingValues.clear();
            // The task calls commit(), which finds pendingValues empty and clearPending false
            // because they were drained above, so it only performs the locked disk write.
            ProcessSafePreferences.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean commitResult = commit();
                        if (callback != null) {
                            callback.onSuccess(commitResult);
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onFailure("Failed to write data to preferences " + prefName, e);
                        }
                    }
                    applyInProgress = false;
                }
            });
        }
    }

    /**
     * Like apply, but a successful write also broadcasts the preferences name at once; for a
     * multi-process owner commit has already scheduled a broadcast too.
     */
    public void applyAndNotify() {
        commitAsync(new Callback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean result) {
                if (Boolean.TRUE.equals(result)) {
                    MultiProcessBroadcastSender.getInstance().sendBroadcastNow(prefName);
                }
            }

            @Override
            public void onCancel() {
                CallbackNotifier.notifyCancel(this);
            }

            @Override
            public void onFailure(String message, Exception e) {
                CallbackNotifier.notifyFailure(this, message, e);
            }
        });
    }

    @Override
    public SharedPrefsEditor clear() {
        synchronized (editLock) {
            delegate.clear();
            // Only flags the clear; owner.values is emptied when the edit is committed.
            clearPending = true;
            return this;
        }
    }

    /**
     * Same as commit, except that a successful write for a multi-process owner is broadcast
     * immediately instead of scheduled; see commitEditor.
     */
    public boolean commitLocal() {
        return commitInternal(true);
    }

    @Override
    public SharedPrefsEditor putBoolean(final String key, final boolean value) {
        synchronized (editLock) {
            delegate.putBoolean(key, value);
            pendingValues.put(key, value);
            return this;
        }
    }

    private boolean commitInternal(boolean local) {
        synchronized (editLock) {
            // Same draining as in commitAsync, which makes it a no-op when reached from that
            // method's background task.
            if (clearPending) {
                Set<String> oldKeys = new HashSet<>(owner.values.keySet());
                owner.values.clear();
                AppUtils.forEachItem(oldKeys, this::notifyKeyRemovedAfterCommit);
                clearPending = false;
            }
            AppUtils.forEachEntry(pendingValues, this::notifyKeyChangedAfterCommit);
            pendingValues.clear();
        }

        // The in-memory update above has already happened, so a call that returns false here still
        // leaves owner.values and listeners changed; only the disk write is skipped.
        if (!ProcessSafePreferences.isBackgroundThread()) {
            Logger.info("SharedPrefsWrapper", "commit called on main thread in the wrapper, returning...");
            return false;
        }

        // committed is set by commitWith inside the locked action, so call() yields true only when
        // the locks were obtained and the delegate's commit succeeded.
        final ResultCallable<Boolean> callable = new ResultCallable<Boolean>() {
            private boolean committed;

            private void commitWith(final boolean local) {
                committed = SharedPrefsEditor.this.commitEditor(delegate, local);
            }

            @Override
            public Boolean call() {
                synchronized (lockGuard) {
                    return acquireLockAndRun(() -> commitWith(local)) && committed;
                }
            }
        };

        // Reaching this point means the check above found a background thread, so the write runs
        // on it and its result is returned.
        if (applyInProgress || ProcessSafePreferences.isBackgroundThread()) {
            return callable.call();
        } else {
            ProcessSafePreferences.getExecutor().submit(callable);
            return true;
        }
    }

    @Override
    public SharedPrefsEditor putFloat(final String key, final float value) {
        synchronized (editLock) {
            delegate.putFloat(key, value);
            pendingValues.put(key, value);
            return this;
        }
    }

    @Override
    public SharedPrefsEditor putInt(final String key, final int value) {
        synchronized (editLock) {
            delegate.putInt(key, value);
            pendingValues.put(key, value);
            return this;
        }
    }

    @Override
    public SharedPrefsEditor putLong(final String key, final long value) {
        synchronized (editLock) {
            delegate.putLong(key, value);
            pendingValues.put(key, value);
            return this;
        }
    }

    /**
     * Cancels any earlier watchdog, then arms one that interrupts lockThread after 15 seconds, so
     * a blocking FileChannel.lock() cannot wait forever.
     */
    private void scheduleLockReleaseFuture(final Thread lockThread) {
        cancelLockReleaseFuture(true);
        lockReleaseFuture = ProcessSafePreferences.getReleaseExecutor().schedule(() -> interruptLockThread(lockThread)
                , 15, TimeUnit.SECONDS);
    }

    /**
     * Returns true only if action ran while this thread held both the per-name in-process Lock and
     * an exclusive lock on the lock file; otherwise false, e.g. after 5 seconds without the
     * in-process lock or about 15 seconds of failed file-lock attempts.
     */
    private boolean acquireLockAndRun(final Runnable action) {
        if (!ProcessSafePreferences.isBackgroundThread()) {//This has to be called on a background thread!
            return false;
        }

        // Synchronize the whole process for this file.
        final Lock fileLock = ProcessSafePreferences.getFileLock(prefName);

        try {
            // Wait up to 5 seconds for the in-process lock
            if (!fileLock.tryLock(5, TimeUnit.SECONDS)) {
                return false;
            }

            try {
                // createLockFile reports failure only through lockFileCreated, hence the second
                // check.
                if (!owner.lockFileCreated) {
                    owner.createLockFile();

                    // Failed to create lock file. Return...
                    if (!owner.lockFileCreated) {
                        return false;
                    }
                }

                final File lockFile = new File(ProcessSafePreferences.getLockDir(), owner.lockFileName);
                long millis = TimeUnit.SECONDS.toMillis(15);
                final long stopTime = SystemClock.elapsedRealtime() + millis;
                FileLock channelLock = null;

                // Keep trying to lock the file for up to 15 seconds
                while (SystemClock.elapsedRealtime() <= stopTime) {
                    try (RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw");
                         FileChannel fileChannel = randomAccessFile.getChannel()) {
                        // The watchdog is armed just before lock(), which blocks while another
                        // process holds the file; an interrupt makes lock() throw
                        // FileLockInterruptionException, close the channel and leave the interrupt
                        // flag set.
                        scheduleLockReleaseFuture(Thread.currentThread());
                        channelLock = fileChannel.lock();
                        cancelLockReleaseFuture(true);

                        if (channelLock != null) {
                            Logger.info("SharedPrefsWrapper", "Lock acquired for prefs " + prefName + ", writing to file...");
                            action.run();
                            return true;
                        } else {
                            Logger.info("SharedPrefsWrapper", "Lock not acquired for prefs " + prefName + ", somebody else has it.");
                        }
                    } catch (final Throwable e) {
                        if (AppUtils.isDebuggable()) {
                            Logger.error("SharedPrefsWrapper", "Error while acquiring lock for prefs " + prefName + ".", e);
                        }
                        cancelLockReleaseFuture(true);
                    } finally {
                        // The file lock ends with the attempt, through this release or when the
                        // channel closes, so it is held only while action runs.
                        if (channelLock != null) {
                            try {
                                channelLock.release();
                            } catch (final Throwable e) {
                                // Ignored
                            }
                        }
                    }

                    try {
                        // If the watchdog interrupted lock(), the interrupt flag is still set, so
                        // sleep throws at once and the loop ends with false.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger.warning("SharedPrefsWrapper", "thread interrupted for prefs " + prefName + ".");
                        break;
                    }
                }

                return false;
            } finally {
                fileLock.unlock();
            }
        } catch (InterruptedException e) {
            // Only an interrupt while waiting in tryLock lands here; interrupts in the file-lock
            // loop are handled inside it.
            if (AppUtils.isDebuggable()) {
                Log.e("SharedPrefsWrapper", "Failed to lock object for preferences " + prefName, e);
            }
            return false;
        }
    }

    /**
     * Swallows the exception thrown when no watchdog is armed, and leaves the field null either
     * way.
     */
    private void cancelLockReleaseFuture(boolean mayInterruptIfRunning) {
        try {
            lockReleaseFuture.cancel(mayInterruptIfRunning);
        } catch (Exception e) {
            //catch, but ignore, future might be cancelled, or maybe even null
        } finally {
            lockReleaseFuture = null;
        }
    }

    /**
     * Commits the delegate synchronously; on success for a multi-process owner, notifies other
     * processes now when local is true, or through a scheduled broadcast otherwise.
     */
    private boolean commitEditor(SharedPreferences.Editor editor, boolean local) {
        boolean result = editor.commit();

        if (result && owner.multiProcess) {
            final MultiProcessBroadcastSender sender = MultiProcessBroadcastSender.getInstance();

            if (local) {
                sender.sendBroadcastNow(owner.prefsName);
            } else {
                sender.scheduleBroadcast(owner);
            }
        }

        return result;
    }

    private void notifyKeyRemoved(String key) {
        ProcessSafePreferences.notifyChanged(prefName, key, null);
    }

    /**
     * The sentinel or null removes the key and notifies null; any other value is stored and
     * notified as is, the same rule notifyKeyChangedAfterCommit applies.
     */
    private void notifyKeyChanged(String key, Object value) {
        if (value == this || value == null) {
            owner.values.remove(key);
            ProcessSafePreferences.notifyChanged(prefName, key, null);
        } else {
            owner.values.put(key, value);
            ProcessSafePreferences.notifyChanged(prefName, key, value);
        }
    }

    private void notifyKeyRemovedAfterCommit(String key) {
        ProcessSafePreferences.notifyChanged(prefName, key, null);
    }

    private void notifyKeyChangedAfterCommit(String key, Object value) {
        if (value == this || value == null) {
            owner.values.remove(key);
            ProcessSafePreferences.notifyChanged(prefName, key, null);
        } else {
            owner.values.put(key, value);
            ProcessSafePreferences.notifyChanged(prefName, key, value);
        }
    }

    /**
     * Runs on the release executor when the 15-second wait expires; it interrupts the thread
     * blocked in lock(), then cancels its own future without interrupting and clears the field.
     */
    private void interruptLockThread(final Thread lockThread) {
        Log.w("SharedPrefsWrapper", "scheduleLockReleaseFuture: Executing to interrupt the lock thread. Pref name: " + prefName);
        lockThread.interrupt();
        // Cancel the future without interrupting the running task.
        cancelLockReleaseFuture(false);
    }
}
