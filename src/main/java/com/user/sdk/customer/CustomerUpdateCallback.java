/*
 * Receives the outcome of a registration, either the server's response or the error.
 */
package com.user.sdk.customer;

public interface CustomerUpdateCallback {
    void onSuccess(RegisterResponse registerCustomerResponse);

    void onFailure(Throwable throwable);
}
