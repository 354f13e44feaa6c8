/*
 * Each setUserKey call records the current key and starts one query for the content ids queued for
 * that key. The answer reaches the listener one id at a time, but only if that key is still
 * current when the answer arrives. reset clears the current key, so any answers still pending are
 * dropped. The service authenticates with its own integrations key through ApiFactoryImpl.create.
 */
package com.user.sdk.preloadContent;

import com.user.sdk.api.ApiFactoryImpl;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Asks the server, with the integrations key, for the content ids that automations have queued for
 * the current user and hands each to the listener.
 */
public class AutomationService {

    public interface Listener {
        void onContentQueued(String contentId);
    }

    interface AutomationApi {
        @GET("api/automations/queued-content/")
        Call<List<String>> queuedContent(@Query("user_key") String userKey);
    }

    private final AutomationApi api;
    private final Listener listener;
    /**
     * Volatile, so a key set or reset on one thread is seen by the answer callback running on
     * another.
     */
    private volatile String userKey;

    public AutomationService(String integrationsApiKey, String baseUrl, Listener listener) {
        this.api = ApiFactoryImpl.create(AutomationApi.class, integrationsApiKey, baseUrl);
        this.listener = listener;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
        // Calling this twice with the same key runs two queries, and both answers pass the check,
        // so the listener can receive each id twice.
        api.queuedContent(userKey).enqueue(new Callback<List<String>>() {
            // Compares the key the query was made for with the current one: setUserKey("a")
            // followed by setUserKey("b") drops a late answer for "a", and after reset the current
            // key is null, so every answer is dropped.
            @Override
            public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                // An answer for a key that was reset or replaced meanwhile is dropped.
                if (!userKey.equals(AutomationService.this.userKey) || !response.isSuccessful() || response.body() == null) {
                    return;
                }
                // Ids are handed over in the order the server lists them.
                for (String contentId : response.body()) {
                    listener.onContentQueued(contentId);
                }
            }

            // Errors are ignored, and nothing queries again until setUserKey is called once more.
            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
            }
        });
    }

    /**
     * Forgets the user key, so answers still to come for it are dropped.
     */
    public void reset() {
        userKey = null;
    }
}
