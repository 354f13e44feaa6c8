/*
 * Persistence contract for queued events and product events, the saved customer and the user key.
 * Events and product events can be deleted either by object or by their key alone, and clearAll
 * drops everything at once.
 */
package com.user.sdk.storage;

import com.user.sdk.customer.Customer;
import com.user.sdk.events.BaseEvent;
import com.user.sdk.events.EventType;
import com.user.sdk.events.ProductEvent;

import java.util.List;

public interface EventStore {
    void saveEvent(BaseEvent event, EventType type);

    void saveProductEvent(ProductEvent productEvent);

    void saveCustomer(Customer customerInfo);

    List<StoredEvent> getEvents();

    Customer getCustomer();

    List<StoredProductEvent> getProductEvents();

    void deleteEvent(BaseEvent event);

    void deleteEventByKey(String key);

    void deleteProductEvent(ProductEvent productEvent);

    void deleteProductEventByKey(String key);

    void clearAll();

    void setUserKey(String userKey);

    String getUserKey();
}
