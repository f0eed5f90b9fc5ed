/*
 * Logs an analytics event named after a screen whenever onWindowFocus fires. track creates the
 * tracker without keeping a reference, and the private constructor makes track the only way in.
 */
package com.syvano.core;

import com.syvano.analytics.AnalyticsFacade;

public class ScreenTracker extends BaseLifecycleCallbacks {
    private final String screenName;

    private ScreenTracker(BgnBaseActivity activity, String screenName) {
        super(activity);
        this.screenName = screenName;
    }

    public static void track(BgnBaseActivity activity, String screenName) {
        new ScreenTracker(activity, screenName);
    }

    @Override
    public void onWindowFocus() {
        AnalyticsFacade.createPrefixedEvent(getActivityContext(), screenName).logEvent();
    }
}
