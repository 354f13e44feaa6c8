/*
 * Declares the customer calls: registration answers through the callback, while unregistering
 * takes no callback.
 */
package com.user.sdk.customer;

/**
 * The backend's customer calls; the user key set here is sent with them.
 */
public interface CustomerApi {
    void registerCustomer(RegisterCustomerRequest request, CustomerUpdateCallback callback);

    void unregisterDevice(String registrationId);

    void setUserKey(String userKey);
}
