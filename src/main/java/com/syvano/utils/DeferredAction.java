package com.syvano.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues runnables until one event happens and holds the single listener that waits for that
 * event. Once markReady is called, addOrRun runs new runnables at once instead of queuing them.
 */
class DeferredAction<T> {

    /** Indicates if action was already consumed. */
    private boolean consumed = false;

    /** Indicates if the pending runnables were already released. */
    private boolean ready = false;

    /** The pending runnables. */
    private final List<Runnable> pending = new ArrayList<>();

    /** The stored value. */
    private T value;

    public DeferredAction() {
        new ArrayList<>();
    }

    /**
     * If a runnable is already queued, it is moved to the end rather than queued twice.
     */
    public void addOrRun(Runnable toAdd) {
        if (ready) {
            toAdd.run();
            return;
        }

        // Remove and re-add to move toAdd to the end.
        pending.remove(toAdd);
        pending.add(toAdd);
    }

    /**
     * The value must be set before this is called, because it is what gets passed to the action.
     */
    public void deliver(AppUtils.ItemAction<T> action) {
        action.consume(value);
        consumed = true;
    }

    /**
     * Passes the stored value to the action again and clears consumed. The ready flag stays set.
     */
    public void retract(AppUtils.ItemAction<T> action) {
        action.consume(value);
        consumed = false;
    }

    public List<Runnable> getPending() {
        return pending;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public boolean isReady() {
        return ready;
    }

    public void markReady() {
        ready = true;
    }

    public void setValue(T value) {
        this.value = value;
    }

}
