package com.user.sdk.customer;

/**
 * The backend's customer calls; the push token set here is the user key sent with them.
 */
public interface CustomerApi {
    void registerCustomer(RegisterCustomerRequest request, CustomerUpdateCallback callback);

    void unregisterDevice(String registrationId);

    void setPushToken(String pushToken);
}
