/*
 * The kind of a plain event, sent as the type query of api/events/.
 */
package com.user.sdk.events;

public enum EventType {
    CUSTOM,
    SCREEN
}
