package app.remoteconfig;

/**
 * Told once whether the remote config was activated or given up.
 */
public interface ConfigCallback {

    void onSuccess();

    void onFailure();
}
