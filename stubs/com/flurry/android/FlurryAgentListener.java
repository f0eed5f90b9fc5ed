/* Stand-in for the Flurry Analytics SDK (not served here): told when a session starts. */
package com.flurry.android;

public interface FlurryAgentListener {

    void onSessionStarted();
}
