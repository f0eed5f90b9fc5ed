/*
 * Key/value pair attached to an analytics event. Gson writes it under "key" and "value", and only
 * the value can be changed after construction.
 */
package com.syvano.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class EventParameter {
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("value")
    private Object value;

    EventParameter(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
