/*
 * Contract for registering a customer with a push token, unregistering a device, and reading the
 * stored customer and user key.
 */
package com.user.sdk.customer;

import com.user.sdk.events.predefined.PushTokenInfo;

public interface CustomerRepository {
    Customer getCustomer();

    void registerCustomer(Customer customer, PushTokenInfo pushInfo, CustomerUpdateCallback callback);

    void setUserKey(String userKey);

    String getUserKey();

    void unregisterDevice(String registrationId);
}
