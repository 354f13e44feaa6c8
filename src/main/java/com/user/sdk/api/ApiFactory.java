/*
 * Declares one factory method per backend interface, each taking the API key and the base URL that
 * the service's relative paths resolve against.
 */
package com.user.sdk.api;

import com.user.sdk.customer.CustomerService;

/**
 * Creates the Retrofit services of the User.com backend; every request carries the api key.
 */
public interface ApiFactory {
    EventApi createEventApi(String apiKey, String baseUrl);

    CustomerService createCustomerApi(String apiKey, String baseUrl);

    PreloadContentApi createPreloadContentApi(String apiKey, String baseUrl);
}
