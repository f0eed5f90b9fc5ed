/*
 * Reports two status flags for a feature: ready and loaded.
 */
package app.prefs;

public interface FeatureStatus {

    boolean isReady();

    boolean isLoaded();
}
