/*
 * Contract for a remote configuration source: its activation and failure state, listeners for the
 * outcome, and raw value lookup by key.
 */
package app.remoteconfig;

import androidx.annotation.Nullable;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

public interface RemoteConfig {

    boolean isFailed();
    boolean isActivated();
    void addListener(ConfigCallback listener);
    @Nullable
    FirebaseRemoteConfigValue getConfigValue(String key);
}
