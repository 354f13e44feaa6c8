/*
 * Serializes a push registration id together with a fixed platform field.
 */
package com.user.sdk.events.predefined;

import com.google.gson.annotations.SerializedName;

/**
 * The device's push registration, sent with each customer registration.
 */
public class PushTokenInfo {
    @SerializedName("registration_id")
    private final String registrationId;
    @SerializedName("platform")
    private final String platform = "android";

    public PushTokenInfo(String registrationId) {
        this.registrationId = registrationId;
    }
}
