/*
 * Fetches one preloaded content by key as a Retrofit call, and Gson decodes the JSON body into
 * PreloadContent.
 */
package com.user.sdk.api;

import com.user.sdk.preloadContent.PreloadContent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PreloadContentApi {
    @GET("api/preload-content/{key}/")
    Call<PreloadContent> getContent(@Path("key") String key);
}
