/*
 * The registration body, holding the flattened customer, the push registration and an optional
 * user key under their JSON names.
 */
package com.user.sdk.customer;

import com.google.gson.annotations.SerializedName;
import com.user.sdk.events.predefined.PushTokenInfo;

import java.util.Map;

public class RegisterCustomerRequest {
    @SerializedName("customer")
    private final Map<String, Object> customer;
    @SerializedName("push")
    private final PushTokenInfo pushTokenInfo;
    /**
     * Set when the device already has a user key, so the backend keeps it.
     */
    @SerializedName("user_key")
    private String userKey;

    public RegisterCustomerRequest(Customer customer, PushTokenInfo pushTokenInfo) {
        // The customer is flattened once, here, so changes made to the Customer afterwards are not
        // sent.
        this.customer = customer.toFlat();
        this.pushTokenInfo = pushTokenInfo;
    }

    /**
     * If this is never called the field stays null, and Gson's default settings leave it out of
     * the body.
     */
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
