/*
 * Decides whether an analytics component may run, based on a FeatureStatus found from the context
 * through the application.
 */
package com.syvano.analytics;

import android.content.Context;

import com.syvano.utils.AppUtils;

import java.util.ArrayList;

import app.prefs.FeatureStatus;

public class AnalyticsGate {
    static {
        new ArrayList<>(0);
        AppUtils.setOf(new AnalyticsComponentType[]{AnalyticsComponentType.CRASHLYTICS,
                AnalyticsComponentType.FIREBASE_ANALYTICS});
    }

    public static boolean isComponentEnabled(Context context,
                                             AnalyticsComponentType componentType) {
        return isAllowedByConsent(context, componentType.getCmId(), componentType == AnalyticsComponentType.FIREBASE_ANALYTICS);
    }

    // Returns true when the component may run.
    private static boolean isAllowedByConsent(Context context, String componentName, boolean isFirebaseAnalytics) {
        // The result depends only on this lookup: true when no FeatureStatus is found or it
        // reports not ready, false once it is ready; the component id and Firebase flag do not
        // change it.
        FeatureStatus featureStatus = (FeatureStatus) AppUtils.findContextByTypeUsingApp(context, FeatureStatus.class);
        return featureStatus == null || !featureStatus.isReady();
    }
}
