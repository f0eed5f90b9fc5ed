/*
 * Handles install-referrer broadcasts: it reads eventPrefix and utmSource from the app's manifest
 * meta-data, and when both are non-empty, AnalyticsTracker has no prefix set and the application
 * context is an Application, it creates and starts the analytics initializer with them. The intent
 * is then passed to AnalyticsTracker.handleInstallReferrer whether or not that started; only a
 * failed package lookup or absent meta-data returns early and skips it.
 */
package com.syvano.manifest;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.syvano.analytics.AnalyticsTracker;

import util.Logger;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("ReferrerReceiver", "Referrer broadcast received.");

        Bundle metaData;
        try {
            // Reads this app's own manifest meta-data; NameNotFoundException is not expected for
            // the running package, but it ends the call.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        if (metaData == null)
            return;

        String eventPrefix, utmSource;
        eventPrefix = metaData.getString("eventPrefix", "");
        utmSource = metaData.getString("utmSource", "");

        Logger.debug("ReferrerReceiver", "Event key: " + eventPrefix);

        // The isPrefixSet check keeps a repeated broadcast from starting a second initializer.
        if(!eventPrefix.isEmpty() && !utmSource.isEmpty() && !AnalyticsTracker.isPrefixSet() && context.getApplicationContext() instanceof Application) {
            Logger.info("ReferrerReceiver", "BGNAnalytics initialize called.");
            AnalyticsTracker.createInitializer(
                    (Application) context.getApplicationContext(),
                    eventPrefix, utmSource
            ).start();
        } else {
            Logger.warn("ReferrerReceiver", "BGNAnalytics initialize skipped. Data:" +
                    "\nEvent key empty: " + eventPrefix.isEmpty() + "utmSource empty: " + utmSource.isEmpty() +
                    ", BGNAnalytics initialized: " + AnalyticsTracker.isPrefixSet());
        }

        AnalyticsTracker.handleInstallReferrer(context, intent);
    }
}
