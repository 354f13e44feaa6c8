/*
 * Every outgoing event goes to the EventStore first and then through deliver, which enqueues the
 * Retrofit call and runs the store delete only when the server answers with a success status. The
 * inFlight set is state shared by the fresh-send and resend paths. sendPendingEvents walks the
 * store and posts everything again, and deliver skips any key whose request has not finished. The
 * user key is read when an event is posted, so setUserKey affects every later send, including
 * resends of older events.
 */
package com.user.sdk.events;

import com.user.sdk.storage.EventStore;
import com.user.sdk.storage.StoredEvent;
import com.user.sdk.storage.StoredProductEvent;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Saves each event before sending it and deletes it once the server has taken it, so one that
 * fails stays saved for sendPendingEvents.
 */
public class EventRepositoryImpl implements EventRepository {
    private final EventService service;
    private final EventStore store;
    /**
     * Keys of the events whose request is under way, so that none is sent twice at once.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a key set on one thread is seen by posts made on another.
     */
    private volatile String userKey;

    public EventRepositoryImpl(EventService service, EventStore store) {
        this.service = service;
        this.store = store;
        // Seeded with the persisted user key, as CustomerRepositoryImpl seeds its API.
        this.userKey = store.getUserKey();
    }

    @Override
    public void sendEvent(UserComEvent event) {
        send(new BaseEvent(event.getName(), event.getData()), EventType.CUSTOM);
    }

    @Override
    public void sendScreenEvent(String screenName) {
        send(new BaseEvent(screenName, Collections.emptyMap()), EventType.SCREEN);
    }

    private void send(BaseEvent event, EventType type) {
        // The event is saved before it is posted so that it stays stored if the app dies while the
        // request is out.
        store.saveEvent(event, type);
        post(event, type);
    }

    private void post(BaseEvent event, EventType type) {
        deliver(event.getKey(), service.getApi().sendEvent(userKey, type, event), () -> store.deleteEvent(event));
    }

    @Override
    public void sendProductEvent(ProductEventRequest request) {
        ProductEvent event = new ProductEvent(request);
        store.saveProductEvent(event);
        postProduct(event);
    }

    private void postProduct(ProductEvent event) {
        deliver(event.getKey(), service.getApi().sendProductEvent(userKey, event), () -> store.deleteProductEvent(event));
    }

    @Override
    public void sendPendingEvents() {
        for (StoredEvent stored : store.getEvents()) {
            post(stored.getEvent(), stored.getType());
        }
        for (StoredProductEvent stored : store.getProductEvents()) {
            postProduct(stored.getProductEvent());
        }
    }

    private void deliver(String key, Call<Void> call, Runnable onTaken) {
        // add returns false when the key is already present, so a sendPendingEvents call made
        // while an event's first request is still out skips that event.
        if (!inFlight.add(key)) {
            return;
        }
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A non-2xx answer leaves the event stored for the next resend, and only the key
                // is released.
                if (response.isSuccessful()) {
                    onTaken.run();
                }
                // The key is released only after onTaken has run, so it stays blocked until the
                // delete has been issued.
                inFlight.remove(key);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A network error also keeps the event stored and frees its key for a later
                // attempt.
                inFlight.remove(key);
            }
        });
    }

    @Override
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
