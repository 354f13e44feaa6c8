/*
 * Retrofit calls that register a customer with its push token and unregister a device, and each
 * carries the user key in the X-User-Key header.
 */
package com.user.sdk.customer;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface CustomerService {
    @POST("api/customers/register/")
    Call<RegisterResponse> register(@Body RegisterCustomerRequest request, @Header("X-User-Key") String userKey);

    @POST("api/customers/unregister/")
    Call<Void> unregister(@Body UnregisterRequest request, @Header("X-User-Key") String userKey);
}
