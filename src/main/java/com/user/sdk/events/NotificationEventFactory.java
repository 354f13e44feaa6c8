/*
 * Builds the custom event for an opened notification, and the class holds nothing but this static
 * factory.
 */
package com.user.sdk.events;

import java.util.Collections;

public final class NotificationEventFactory {
    private NotificationEventFactory() {
    }

    /**
     * The event that the push notification pushId was opened.
     */
    public static UserComEvent create(String pushId) {
        // The data is a one-entry immutable map under id, and a null pushId stays in it as a null
        // value.
        return new UserComEvent("notification_clicked", Collections.singletonMap("id", pushId));
    }
}
