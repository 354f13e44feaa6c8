/*
 * Adapts a Retrofit customer service to callbacks. It holds the current user key, sends that key
 * with register and unregister calls, and turns HTTP replies into success or failure.
 */
package com.user.sdk.customer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class RetrofitCustomerApi implements CustomerApi {
    private final CustomerService api;
    /**
     * Starts empty, which means no user is known yet.
     */
    private String userKey = "";

    public RetrofitCustomerApi(CustomerService api) {
        this.api = api;
    }

    @Override
    public void registerCustomer(RegisterCustomerRequest request, CustomerUpdateCallback callback) {
        // A key is copied into the request body only when one is present, but it is still passed
        // as the second service argument even when empty.
        if(!userKey.isEmpty()) {
            request.setUserKey(userKey);
        }

        api.register(request, userKey).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                // A 2xx reply whose body is missing or has no user key also counts as failure,
                // reported as an HttpException that wraps the response.
                if(response.isSuccessful() && response.body() != null && response.body().isValid()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    @Override
    public void unregisterDevice(String registrationId) {
        // Both callbacks are empty, so the outcome is neither reported nor retried.
        api.unregister(new UnregisterRequest(registrationId), userKey).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    @Override
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
