package com.syvano.analytics;

/**
 * The analytics services the tracker can switch on and off, each with its id in the consent
 * module.
 */
public enum AnalyticsComponentType {
    CRASHLYTICS("crashlytics"),
    FIREBASE_ANALYTICS("firebase_analytics"),
    FIREBASE_MESSAGING("firebase_messaging"),
    FACEBOOK_ANALYTICS("facebook_analytics"),
    FLURRY_ANALYTICS("flurry_analytics");

    private final String cmId;

    AnalyticsComponentType(String cmId) {
        this.cmId = cmId;
    }

    public String getCmId() {
        return cmId;
    }
}
