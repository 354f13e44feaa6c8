/*
 * Describes the event endpoints as Retrofit calls whose bodies Gson serializes to JSON, and each
 * caller enqueues or executes the returned Call itself.
 */
package com.user.sdk.api;

import com.user.sdk.events.BaseEvent;
import com.user.sdk.events.EventType;
import com.user.sdk.events.ProductEvent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EventApi {
    /**
     * The type query is the enum constant's name, CUSTOM or SCREEN.
     */
    @POST("api/events/")
    Call<Void> sendEvent(@Header("X-User-Key") String userKey, @Query("type") EventType type, @Body BaseEvent event);

    @POST("api/product-events/")
    Call<Void> sendProductEvent(@Header("X-User-Key") String userKey, @Body ProductEvent event);

    /**
     * Records that the preloaded content under key was shown.
     */
    @POST("api/preload-content/{key}/shown/")
    Call<Void> preloadContentShown(@Path("key") String key);
}
