/*
 * Mutable holder of a user's premium status as a string; @Keep stops code shrinking from removing
 * or renaming the class.
 */
package com.syvano.hypervpn.mobile.awardreferral.model;

import androidx.annotation.Keep;

@Keep
public class UserProfile {
    private String premiumStatus;
    public UserProfile(String premiumStatus)
    {
        this.premiumStatus = premiumStatus;
    }

    public String getPremiumStatus() {
        return premiumStatus;
    }

    public void setPremiumStatus(String premiumStatus) {
        this.premiumStatus = premiumStatus;
    }
}
