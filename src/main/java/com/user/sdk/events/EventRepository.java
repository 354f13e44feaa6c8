/*
 * Declares how events reach the backend: custom, screen and product events, a resend of saved
 * ones, and the user key they carry.
 */
package com.user.sdk.events;

public interface EventRepository {
    void sendEvent(UserComEvent event);

    void sendScreenEvent(String screenName);

    void sendProductEvent(ProductEventRequest request);

    /**
     * Sends again every saved event that the server has not taken yet.
     */
    void sendPendingEvents();

    void setUserKey(String userKey);
}
