/* Stand-in for the Flurry Analytics SDK (not served here): sends nothing; Builder.build starts a session (its listener
   hears onSessionStarted on the main thread), onEndSession ends it, and the events logged while started and the user
   id are kept. */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final List<Pair<String, Map<String, String>>> events = new ArrayList<>();
    private static boolean sessionActive;
    private static String userId;

    private FlurryAgent() {
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void logEvent(@NonNull String eventId, Map<String, String> parameters) {
        if (sessionActive) {
            events.add(new Pair<>(eventId, parameters == null ? new HashMap<>() : new HashMap<>(parameters)));
        }
    }

    public static synchronized void onEndSession(@NonNull Context context) {
        sessionActive = false;
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    /** Stand-in only: the events kept so far, oldest first. */
    @NonNull
    public static synchronized List<Pair<String, Map<String, String>>> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Stand-in only. */
    public static synchronized String getUserId() {
        return userId;
    }

    public static class Builder {

        private FlurryAgentListener listener;

        @NonNull
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        @NonNull
        public Builder withLogLevel(int logLevel) {
            return this;
        }

        @NonNull
        public Builder withListener(@NonNull FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(@NonNull Context context, @NonNull String apiKey) {
            if (apiKey.isEmpty()) {
                throw new IllegalArgumentException("API key not specified");
            }
            synchronized (FlurryAgent.class) {
                sessionActive = true;
            }
            FlurryAgentListener sessionListener = listener;
            if (sessionListener != null) {
                new Handler(Looper.getMainLooper()).post(sessionListener::onSessionStarted);
            }
        }
    }
}
