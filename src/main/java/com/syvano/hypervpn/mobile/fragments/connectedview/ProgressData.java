package com.syvano.hypervpn.mobile.fragments.connectedview;

/**
 * The progress section: how many suggestions are left, and the bar that starts at progress and
 * animates to targetProgress, the share of the suggestions already installed.
 */
public class ProgressData {
    private final int count;
    private final float targetProgress;
    private final float progress;

    public ProgressData(int count, float targetProgress, float progress) {
        this.count = count;
        this.targetProgress = targetProgress;
        this.progress = progress;
    }

    public int getCount() {
        return count;
    }

    public float getTargetProgress() {
        return targetProgress;
    }

    public float getProgress() {
        return progress;
    }
}
