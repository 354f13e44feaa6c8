/*
 * Wraps an event together with its type so the pair can be saved as JSON and rebuilt later.
 */
package com.user.sdk.storage;

import com.user.sdk.events.BaseEvent;
import com.user.sdk.events.EventType;

public class StoredEvent {
    private final BaseEvent event;
    private final EventType type;

    public StoredEvent(BaseEvent event, EventType type) {
        this.event = event;
        this.type = type;
    }

    public EventType getType() {
        // Entries saved without a type, where the field stays null, read back as CUSTOM.
        return (type == null) ? EventType.CUSTOM : type;
    }

    public BaseEvent getEvent() {
        return event;
    }
}
