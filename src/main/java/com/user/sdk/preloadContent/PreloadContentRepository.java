/*
 * Wraps the content GET so that every outcome ends in exactly one callback call.
 */
package com.user.sdk.preloadContent;

import com.user.sdk.api.PreloadContentApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class PreloadContentRepository {
    private final PreloadContentApi api;

    public PreloadContentRepository(PreloadContentApi api) {
        this.api = api;
    }

    /**
     * Fetches the content under key; an HTTP error, an unknown key among them, reaches onFailure.
     */
    public void fetch(String key, PreloadContentCallback callback) {
        api.getContent(key).enqueue(new Callback<PreloadContent>() {
            @Override
            public void onResponse(Call<PreloadContent> call, Response<PreloadContent> response) {
                // A success status with an empty body, such as 204, also counts as a failure, so
                // onSuccess never receives null.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    // HttpException carries the status code and the response so callers can
                    // inspect them.
                    callback.onFailure(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<PreloadContent> call, Throwable t) {
                // Network and conversion errors are passed through unchanged.
                callback.onFailure(t);
            }
        });
    }
}
