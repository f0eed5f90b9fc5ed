/*
 * Callback that receives text messages one string at a time.
 */
package com.syvano.analytics;

public interface MessageListener {
    void onMessage(String message);
}
