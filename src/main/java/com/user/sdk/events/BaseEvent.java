/*
 * Holds an event's name and data together with a random key and a creation time, all fixed at
 * construction and serialized by Gson under their JSON names.
 */
package com.user.sdk.events;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.UUID;

/**
 * An event in the form that is saved and sent. Its key, made once, names it in the store.
 */
public class BaseEvent {
    @SerializedName("key")
    private final String key;
    @SerializedName("name")
    private final String name;
    @SerializedName("data")
    private final Map<String, Object> data;
    @SerializedName("time")
    private final long time;

    public BaseEvent(String name, Map<String, Object> data) {
        this.key = UUID.randomUUID().toString();
        this.name = name;
        this.data = data;
        // Milliseconds since the epoch at construction, not at the time of sending.
        this.time = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }
}
