/*
 * Callback that receives each analytics event passed to it.
 */
package com.syvano.analytics;

public interface EventListener {
    void onEvent(AnalyticsEvent event);
}
