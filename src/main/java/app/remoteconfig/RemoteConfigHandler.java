/*
 * Fetches and activates Firebase Remote Config values at construction, retries a failed chain
 * until it gives up, and tells each queued ConfigCallback the outcome once. With the DebugFlags
 * remote-config flag on, the chain runs settings, defaults, a fetch with no cache age, then
 * activate, each step started from the previous step's completion callback. With the flag off,
 * defaults are set and fetchAndActivate runs in one step. The activated and gaveUp flags hold the
 * outcome, so listeners added later are answered at once.
 */
package app.remoteconfig;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.core.debugpanel.DebugFlags;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RemoteConfigHandler implements RemoteConfig {

    /**
     * Once either flag is set, addListener answers immediately instead of queueing; only refresh
     * clears them.
     */
    private boolean activated = false;
    private boolean gaveUp = false;
    /**
     * Copy-on-write, so the notify loops can remove entries while iterating; a listener equal to
     * one already queued is stored once.
     */
    private final Set<ConfigCallback> listeners = new CopyOnWriteArraySet<>();
    /**
     * Null only when getInstance threw. gaveUp is then true, so fetchWithRetry returns before
     * using it.
     */
    private final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigHandler(Application application) {
        FirebaseApp.initializeApp(application);

        FirebaseRemoteConfig remoteConfig;
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (Exception e) {
            remoteConfig = null;
            gaveUp = true;
        }

        this.remoteConfig = remoteConfig;
        fetchWithRetry(0);
    }

    /**
     * Calls each queued listener's onFailure and removes it, leaving the set empty.
     */
    private void notifyFailure() {
        for (ConfigCallback listener : listeners) {
            listener.onFailure();
            listeners.remove(listener);
        }
        listeners.clear();
    }

    private void notifySuccess() {
        for (ConfigCallback listener : listeners) {
            listener.onSuccess();
            listeners.remove(listener);
        }
        listeners.clear();
    }

    /**
     * Calls with attempts 0 to 3 start a chain, so at most four chains run. The call with 4, or
     * any call after gaveUp, marks failure and notifies the listeners.
     */
    private void fetchWithRetry(int attempts) {
        if (gaveUp || attempts > 3) {
            gaveUp = true;
            notifyFailure();
            return;
        }

        if (DebugFlags.isRemoteConfigEnabled()) {
            remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings
                            .Builder()
                            .setMinimumFetchIntervalInSeconds(60L)
                            .build())
                    .addOnCompleteListener(task -> onSettingsSet(attempts, task));
        } else {
            // The defaults task is not awaited; fetchAndActivate starts right away.
            remoteConfig.setDefaultsAsync(RemoteConfigKeys.defaults());
            remoteConfig.fetchAndActivate().addOnCompleteListener(task -> onFetchComplete(attempts, task));
        }
    }

    @Override
    public boolean isFailed() {
        return gaveUp;
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    @Override
    public void addListener(ConfigCallback listener) {
        if (activated) {
            listener.onSuccess();
        } else if (gaveUp) {
            listener.onFailure();
        } else {
            listeners.add(listener);
        }
    }

    @Override
    @Nullable
    public FirebaseRemoteConfigValue getConfigValue(String key) {
        return remoteConfig != null ? remoteConfig.getValue(key) : null;
    }

    /**
     * The type of the key's default picks the conversion. A key with an Integer default, such as
     * splash_ads with 0, has its remote string parsed by Integer.parseInt, which throws
     * NumberFormatException on non-integer text. An unknown key throws IllegalArgumentException
     * from getDefault even when a remote value exists.
     */
    @NonNull
    public <T> T getValue(String key) {
        final FirebaseRemoteConfigValue value = getConfigValue(key);

        final Object defaultValue = RemoteConfigKeys.getDefault(key);

        if (value == null) {
            return (T) defaultValue;
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(value.asLong());
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(Integer.parseInt(value.asString()));
        } else if (defaultValue instanceof Double) {
            return (T) Double.valueOf(value.asDouble());
        }
        return (T) value.asString();
    }

    /**
     * Restarts from attempt 0 only after a failure and only when a Firebase instance exists. While
     * a chain is running, or after success, it does nothing.
     */
    public void refresh() {
        if (gaveUp && remoteConfig != null) {
            gaveUp = false;
            activated = false;
            fetchWithRetry(0);
        }
    }

    private void onSettingsSet(int attempts, Task<Void> task) {
        if (task.isSuccessful()) {
            remoteConfig.setDefaultsAsync(RemoteConfigKeys.defaults())
                    .addOnCompleteListener((task2) -> onDefaultsSet(attempts, task2));
        } else {
            logFailureAndRetry(attempts + 1, "Firebase remote config settings did not set.", task.getException());
        }
    }

    private void onDefaultsSet(int attempts, Task<Void> task) {
        if (task.isSuccessful()) {
            // fetch(0L) allows no cache age, so values are fetched again even within the 60-second
            // minimum interval set earlier.
            remoteConfig.fetch(0L).addOnCompleteListener((task2) -> onFetched(attempts, task2));
        } else {
            logFailureAndRetry(attempts + 1, "Firebase remote config default values did not set.", task.getException());
        }
    }

    private void onFetched(int attempts, Task<Void> task) {
        if (task.isSuccessful()) {
            remoteConfig.activate().addOnCompleteListener((task2) -> onActivated(attempts, task2));
        } else {
            logFailureAndRetry(attempts + 1, "Firebase remote config not connected.", task.getException());
        }
    }

    private void onActivated(int attempts, Task<Boolean> task) {
        if (task.isSuccessful()) {
            activated = true;
            notifySuccess();
        } else {
            logFailureAndRetry(attempts + 1, "Firebase remote config fetched values not activated.", task.getException());
        }
    }

    /**
     * The Boolean from fetchAndActivate is not read; any successful task counts as activated.
     * Failures here retry without logging.
     */
    private void onFetchComplete(int attempt, Task<Boolean> task) {
        if (task.isSuccessful()) {
            activated = true;
            notifySuccess();
        } else {
            fetchWithRetry(attempt + 1);
        }
    }

    /**
     * The caller has already incremented attempts.
     */
    private void logFailureAndRetry(int attempts, String message, @Nullable Throwable throwable) {
        Log.e("RemoteConfigHandler", message, throwable);
        fetchWithRetry(attempts);
    }
}
