/*
 * Splits preloaded content into two steps that must run in order: fetch stores the server's
 * content in the cache, and show later reads only that cache. Showing a key that was never fetched
 * therefore fails. The cache outlives restarts, so a fetch made in an earlier run can still serve
 * a show.
 */
package com.user.sdk.preloadContent;

import com.user.sdk.api.EventApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreloadContentManager {
    private final PreloadContentCache cache;
    private final PreloadContentRepository repository;

    public PreloadContentManager(PreloadContentCache cache, PreloadContentRepository repository) {
        this.cache = cache;
        this.repository = repository;
    }

    /**
     * Brings the content under key from the server into the cache, then hands it to onSuccess.
     */
    public void fetch(EventApi eventApi, String key, PreloadContentCallback callback) {
        repository.fetch(key, new PreloadContentCallback() {
            @Override
            public void onSuccess(PreloadContent preloadContent) {
                // The content is cached before the caller is told, so a show started from
                // onSuccess finds it.
                cache.put(preloadContent);
                callback.onSuccess(preloadContent);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed fetch leaves any content cached earlier under the key unchanged.
                callback.onFailure(t);
            }
        });
    }

    /**
     * Hands a fetched content to onSuccess for the app to display and records that it was shown;
     * a key never fetched reaches onFailure.
     */
    public void show(EventApi eventApi, String key, PreloadContentCallback callback) {
        PreloadContent content = cache.get(key);
        if (content == null) {
            // Reported synchronously, on the caller's thread, without any network request.
            callback.onFailure(new IllegalStateException("Preload content " + key + " was not fetched"));
            return;
        }
        // The request is sent without waiting: its answer and any error are ignored.
        eventApi.preloadContentShown(key).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
        // Runs right after enqueueing, before the shown request completes.
        callback.onSuccess(content);
    }
}
