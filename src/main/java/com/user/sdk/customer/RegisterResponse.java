/*
 * Gson-mapped registration reply that carries the user's key inside a nested user object.
 */
package com.user.sdk.customer;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse {

    @SerializedName("user")
    private final UserInfo user;

    RegisterResponse(UserInfo user) {
        this.user = user;
    }

    /**
     * Both the user object and its key must be present; RetrofitCustomerApi checks this before
     * getKey, which reads user without a null test.
     */
    Boolean isValid() {
        return user != null && user.key != null;
    }

    public String getKey() {
        return user.key;
    }

    static class UserInfo {
        @SerializedName("key")
        private String key;
    }

}
