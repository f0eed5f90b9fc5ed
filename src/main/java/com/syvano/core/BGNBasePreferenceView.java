package com.syvano.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle host driven by window attachment and window visibility. Attaching or becoming VISIBLE
 * resumes it; detaching or any other visibility pauses it.
 */
@Keep
public class BGNBasePreferenceView extends LinearLayout implements LifecycleHost<BGNBasePreferenceView> {

    private final List<LifecycleCallbacks<BGNBasePreferenceView>> lifecycleCallbacks = new ArrayList<>();
    private boolean mResumed = false;
    private boolean mRecycled = false;
    private boolean mActive = false;
    private boolean mDetached = false;

    public BGNBasePreferenceView(Context context) {
        super(context);
        dispatchLifecycleEvent(callbacks -> callbacks.onCreate(this, null));
    }

    public BGNBasePreferenceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dispatchLifecycleEvent(callbacks -> callbacks.onCreate(this, null));
    }

    public BGNBasePreferenceView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dispatchLifecycleEvent(callbacks -> callbacks.onCreate(this, null));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BGNBasePreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        dispatchLifecycleEvent(callbacks -> callbacks.onCreate(this, null));
    }

    /**
     * Guarded by mResumed, so a detach and a visibility change in a row send onPause and onStop
     * only once. Pause always comes before stop.
     */
    private void dispatchPause() {
        if (mResumed) {
            mResumed = false;
            dispatchLifecycleEvent(callbacks -> callbacks.onPause(this));
            dispatchLifecycleEvent(callbacks -> callbacks.onStop(this));
        }
    }

    /**
     * Guarded the same way, so attaching while VISIBLE sends a single resume. onResumeFocus always
     * reaches callbacks before onResume.
     */
    private void dispatchResume() {
        if (!mResumed) {
            mResumed = true;
            dispatchLifecycleEvent(callbacks -> callbacks.onResumeFocus(this));
            dispatchLifecycleEvent(callbacks -> callbacks.onResume(this));
        }
    }

    public void setRecycled(boolean recycled) {
        mRecycled = recycled;
    }

    public void addActivityBlocker(IntentInterceptor runner) {
        // No-op.
    }

    @Override
    public void addLifecycleCallbacks(LifecycleCallbacks<BGNBasePreferenceView> callbacks) {
        if (callbacks == null) {
            return;
        }

        // Removing first keeps each callback registered once. Adding it again moves it to the end
        // of the dispatch order.
        lifecycleCallbacks.remove(callbacks);
        lifecycleCallbacks.add(callbacks);
    }

    @Override
    public Context asContext() {
        return getContext();
    }

    /**
     * Destroy, detach and recycle go to the same callback set, in that order. Clearing afterwards
     * means later events reach no callbacks until some are added again.
     */
    public void cleanup() {
        mActive = false;
        mRecycled = false;
        dispatchLifecycleEvent(callbacks -> callbacks.onDestroy(BGNBasePreferenceView.this));
        dispatchLifecycleEvent(callbacks -> callbacks.onDetach(BGNBasePreferenceView.this));
        dispatchLifecycleEvent(callbacks -> callbacks.onRecycle(BGNBasePreferenceView.this));
        lifecycleCallbacks.clear();
    }

    public void dispatchLifecycleEvent(AppUtils.ItemAction<LifecycleCallbacks<BGNBasePreferenceView>> callback) {
        AppUtils.forEach(lifecycleCallbacks, callback);
    }

    public void executeIfAlive(Runnable run) {
        AliveRunner.executeIfAlive(this, run);
    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    public String getScreenName() {
        return "";
    }

    /**
     * Whether or not this view is currently bound.
     *
     * @return {@code true} after {@link #onBindViewHolder()} has been called, until {@link #cleanup()} is called.
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Whether or not this view is alive.
     * <p>
     * This will return {@code false} if {@link #onDetachedFromWindow()} has been called and the view
     * has not been attached to the Window again since.
     *
     * @return {@code true} or {@code false}, depending on whether this view is attached to the Window.
     */
    @Override
    public boolean isAlive() {
        // mDetached starts false, so a view that was never attached already counts as alive.
        return !mDetached;
    }

    /**
     * Whether or not this view is currently attached to the Window.
     *
     * @return {@code true} or {@code false}, depending whether this view is currently attached to the Window.
     */
    public boolean isAttached() {
        return !mDetached;
    }

    /**
     * Gets whether or not this view is resumed.
     *
     * @return {@code true} after this view has been attached to the Window or its window visibility became
     * {@link #VISIBLE}, until it is detached or its window visibility changes to anything else.
     */
    public boolean isResumed() {
        return mResumed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // State is reset before dispatchResume so callbacks already see the view as alive.
        mDetached = false;
        setRecycled(false);
        dispatchResume();
    }

    /**
     * Marks this view as bound and active.
     */
    public void onBindViewHolder() {
        mActive = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Set before dispatchPause so callbacks, and executeIfAlive, already see the view as not
        // alive.
        mDetached = true;
        dispatchPause();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dispatchLifecycleEvent(callbacks -> callbacks.onPostCreate(this, null));
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        dispatchLifecycleEvent(callbacks -> callbacks.onWindowFocusChanged(BGNBasePreferenceView.this, hasWindowFocus));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE and GONE both pause.
        if (visibility == VISIBLE) {
            dispatchResume();
        } else {
            dispatchPause();
        }
    }

    public void removeActivityBlocker(IntentInterceptor runner) {
        // No-op.
    }

    @Override
    public void removeLifecycleCallbacks(LifecycleCallbacks<BGNBasePreferenceView> callbacks) {
        lifecycleCallbacks.remove(callbacks);
    }
}
