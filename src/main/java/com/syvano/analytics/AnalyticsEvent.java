/*
 * Analytics event made of a name, a timestamp and a list of parameters, which prints itself as
 * JSON through the shared Gson instance.
 */
package com.syvano.analytics;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import common.JsonHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnalyticsEvent {
    @Expose
    @SerializedName("event")
    private String event;

    @Expose
    @SerializedName("timestamp")
    private Long timestamp;

    @Expose
    @SerializedName("parameters")
    private List<EventParameter> parameters;

    AnalyticsEvent(String event, Long timestamp, List<EventParameter> parameters) {
        this.event = event;
        this.timestamp = timestamp;
        this.parameters = parameters;
    }

    static AnalyticsEvent create(String event, List<EventParameter> parameters) {
        // The timestamp is SystemClock.elapsedRealtime, milliseconds since boot including deep
        // sleep, so it orders events but is not a wall-clock time.
        return new AnalyticsEvent(event, SystemClock.elapsedRealtime(), parameters);
    }

    @NonNull
    @Override
    public String toString() {
        return JsonHelper.gson.toJson(this);
    }
}
