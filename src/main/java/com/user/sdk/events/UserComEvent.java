/*
 * Holds a name and a data map as given, and EventRepositoryImpl copies both into a BaseEvent when
 * it sends them.
 */
package com.user.sdk.events;

import java.util.Map;

/**
 * An app's own event: a name and its data.
 */
public class UserComEvent {
    private final String name;
    /**
     * Stored as passed in, without a copy.
     */
    private final Map<String, Object> data;

    public UserComEvent(String name, Map<String, Object> data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
