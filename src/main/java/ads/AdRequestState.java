package ads;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * Flags for one ad request cycle plus a start time from the elapsed-realtime clock, which ignores
 * wall-clock changes. Nothing here is synchronized, so callers share an instance on one thread or
 * lock it themselves.
 */
public class AdRequestState {
    static {
        TimeUnit.MINUTES.toMillis(4L);
    }

    /**
     * skipped survives both reset and clearAll.
     */
    private boolean started = false, cancelled = false, finished = false, skipped = false;
    private long startTime = 0L;

    private AdRequestState() {}

    /**
     * Creates a completely new request state.
     *
     * @return A new request state instance.
     */
    @NonNull
    public static AdRequestState create() {
        return new AdRequestState();
    }

    /**
     * Takes the elapsed time since the request was marked as started and clears the start time.
     * If no start time is stored, the returned time will be 1 second.
     *
     * @return The time since the request was marked as started.
     */
    public long takeElapsedMillis() {
        // A start time of 0 means none is stored, so an unstarted or already-taken request yields
        // a fixed 1000.
        if (startTime == 0L) return 1000L;
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        // Clearing makes a second call return 1000 instead of a growing duration.
        startTime = 0L;
        return elapsedTime;
    }

    /**
     * Whether the request was marked as skipped.
     *
     * @return The skipped flag.
     */
    public boolean isSkipped() {
        return skipped;
    }

    /**
     * Whether the request was marked as started.
     *
     * @return The started flag.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Whether the request was marked as finished.
     *
     * @return The finished flag.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Whether the request was marked as cancelled.
     *
     * @return The cancelled flag.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Clears the started, cancelled and finished flags and the start time.
     * The skipped flag is kept.
     *
     * @return The current state instance for chaining.
     * @see #clearAll()
     */
    @NonNull
    public AdRequestState reset() {
        // setStarted(false) also clears the start time.
        setStarted(false);
        setCancelled(false);
        setFinished(false);
        return this;
    }

    /**
     * Clears the started, cancelled and finished flags and the start time.
     * The skipped flag is kept.
     *
     * @return The current state instance for chaining.
     */
    @NonNull
    public AdRequestState clearAll() {
        setStarted(false);
        setCancelled(false);
        setFinished(false);
        startTime = 0L;
        return this;
    }

    /**
     * Sets the skip state of the request.
     *
     * @param isSkipped Whether the request was skipped.
     * @return The current state instance for chaining.
     */
    @NonNull
    public AdRequestState setSkipped(boolean isSkipped) {
        skipped = isSkipped;
        return this;
    }

    /**
     * Reads the clock without storing the result.
     *
     * @return The current state instance for chaining.
     */
    @NonNull
    public AdRequestState markTime() {
        SystemClock.elapsedRealtime();
        return this;
    }

    /**
     * Sets the started state of the ad request. Starting stores the current time,
     * otherwise the start time is cleared.
     *
     * @param isStarted Whether the request started.
     * @return The current state instance for chaining.
     */
    @NonNull
    public AdRequestState setStarted(boolean isStarted) {
        started = isStarted;
        if (isStarted) {
            // A repeated start replaces the earlier time and restarts the measurement.
            startTime = SystemClock.elapsedRealtime();
        } else {
            startTime = 0L;
        }
        return this;
    }

    /**
     * Sets the finished state of the ad request.
     *
     * @param isFinished Whether the request finished.
     * @return The current state instance for chaining.
     */
    @NonNull
    public AdRequestState setFinished(boolean isFinished) {
        finished = isFinished;
        return this;
    }

    /**
     * Sets the cancelled state of the ad request.
     *
     * @param isCancelled Whether the request was cancelled.
     * @return The current state instance for chaining.
     */
    @NonNull
    public AdRequestState setCancelled(boolean isCancelled) {
        cancelled = isCancelled;
        return this;
    }

    /**
     * Whether this ad request is idle, meaning it is neither started, cancelled nor finished.
     *
     * @return True if the ad request state expects a new cycle, false if not.
     */
    public boolean isIdle() {
        // skipped plays no part here.
        return !started && !cancelled && !finished;
    }
}
