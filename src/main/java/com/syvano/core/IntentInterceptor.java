package com.syvano.core;

import android.content.Intent;

/**
 * Asked before an activity is started from a base application, activity, fragment or dialog. A
 * true answer cancels the start.
 */
public interface IntentInterceptor {
    boolean intercept(Intent intent);

    boolean interceptResult(Intent intent, int requestCode);

    boolean onStartActivity(Intent intent);

    boolean onStartActivityForResult(Intent intent, int requestCode);
}
