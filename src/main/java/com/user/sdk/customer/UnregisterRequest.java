/*
 * The unregister body, which names the device's push registration id under registration_id.
 */
package com.user.sdk.customer;

import com.google.gson.annotations.SerializedName;

public class UnregisterRequest {
    @SerializedName("registration_id")
    private final String registrationId;

    public UnregisterRequest(String registrationId) {
        this.registrationId = registrationId;
    }
}
