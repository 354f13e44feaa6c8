/*
 * Wraps the EventApi so that repositories reach it through getApi.
 */
package com.user.sdk.events;

import com.user.sdk.api.EventApi;

public class EventService {
    private final EventApi api;

    public EventService(EventApi api) {
        this.api = api;
    }

    public EventApi getApi() {
        return api;
    }
}
