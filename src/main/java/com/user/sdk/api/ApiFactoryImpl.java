/*
 * Builds each backend interface through the shared create method, which puts a fresh OkHttp client
 * with an authorization interceptor under a Retrofit instance that converts bodies with Gson. The
 * three interface methods only choose the service class.
 */
package com.user.sdk.api;

import com.user.sdk.customer.CustomerService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactoryImpl implements ApiFactory {

    /**
     * A Retrofit service on baseUrl whose every request carries apiKey in the Authorization
     * header.
     */
    public static <T> T create(Class<T> service, String apiKey, String baseUrl) {
        // Each call builds its own client, so services created separately share no connection
        // pool, and header() replaces any Authorization value a request already carries.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Token " + apiKey)
                        .build()))
                .build();
        // Retrofit rejects a base URL that does not end in a slash, and relative paths such as
        // api/events/ are appended after it.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    @Override
    public EventApi createEventApi(String apiKey, String baseUrl) {
        return create(EventApi.class, apiKey, baseUrl);
    }

    @Override
    public CustomerService createCustomerApi(String apiKey, String baseUrl) {
        return create(CustomerService.class, apiKey, baseUrl);
    }

    @Override
    public PreloadContentApi createPreloadContentApi(String apiKey, String baseUrl) {
        return create(PreloadContentApi.class, apiKey, baseUrl);
    }
}
