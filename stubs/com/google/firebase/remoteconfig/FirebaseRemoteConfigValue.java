/* Stand-in for Firebase Remote Config (not served here): one config value and where it came from. */
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

public interface FirebaseRemoteConfigValue {

    long asLong() throws IllegalArgumentException;

    double asDouble() throws IllegalArgumentException;

    @NonNull
    String asString();

    boolean asBoolean() throws IllegalArgumentException;

    int getSource();
}
