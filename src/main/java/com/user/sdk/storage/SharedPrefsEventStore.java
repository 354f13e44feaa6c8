/*
 * Persists SDK state as Gson JSON in two private SharedPreferences files. One file holds generic
 * events keyed by event key, plus the customer and user key under fixed entry names; the other
 * holds only product events. Each call opens its file and creates a new Gson. Writes use apply, so
 * later reads see them at once while the disk write happens in the background. Reads skip any
 * entry whose parsing throws.
 */
package com.user.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.user.sdk.customer.Customer;
import com.user.sdk.events.BaseEvent;
import com.user.sdk.events.EventType;
import com.user.sdk.events.ProductEvent;

import java.util.ArrayList;
import java.util.List;

public class SharedPrefsEventStore implements EventStore {
    private static final String TAG = "d";

    /**
     * Shared by events, the saved customer and the user key, so an event whose key equals one of
     * the two fixed names below would overwrite that entry.
     */
    private static final String EVENTS_PREFS_NAME = "UserComInternal";
    /**
     * Holds only product events, so reading or deleting product events leaves the customer and
     * user key untouched.
     */
    private static final String PRODUCT_PREFS_NAME = "UserComInternalProduct";
    private static final String CUSTOMER_KEY = "CustomerKey";
    private static final String USER_KEY = "UserKey";

    /**
     * Used only to open the preference files on each call.
     */
    private final Context context;

    public SharedPrefsEventStore(Context context) {
        this.context = context;
    }

    @Override
    public void saveEvent(BaseEvent event, EventType type) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The type is saved next to the event so getEvents can rebuild the StoredEvent together
        // with it.
        String json = gson.toJson(new StoredEvent(event, type));

        // The event key is the entry name, so saving a second event with the same key replaces the
        // first.
        sharedPrefs.edit()
                .putString(event.getKey(), json)
                .apply();
    }

    @Override
    public void saveProductEvent(ProductEvent productEvent) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PRODUCT_PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Product events are wrapped the same way and stored under their own key in the product
        // file.
        String json = gson.toJson(new StoredProductEvent(productEvent));

        sharedPrefs.edit()
                .putString(productEvent.getKey(), json)
                .apply();
    }

    @Override
    public List<StoredEvent> getEvents() {
        SharedPreferences sharedPrefs = context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<StoredEvent> events = new ArrayList<>();
        // Reads every key in the events file but CustomerKey and UserKey. The order follows map
        // iteration, not save order. An entry whose parsing throws is logged and skipped.
        for (String key : sharedPrefs.getAll().keySet()) {
            if (key.contentEquals(CUSTOMER_KEY) || key.contentEquals(USER_KEY)) {
                continue;
            }
            try {
                Log.d(TAG, "retrieveEvents: " + key);
                // An entry that is not a String, or not JSON that fits StoredEvent, throws here
                // before it is added, and the catch below skips it.
                StoredEvent event = gson.fromJson(sharedPrefs.getString(key, ""), StoredEvent.class);
                events.add(event);
                // getType reports CUSTOM for entries saved without a type.
                Log.d(TAG, "retrieveEvents: " + event.getType());
            } catch (Exception e) {
                Log.e(TAG, "retrieveEvents: ", e);
            }
        }
        return events;
    }

    @Override
    public Customer getCustomer() {
        SharedPreferences sharedPrefs = context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // With no saved customer, the "{}" default parses to an empty Customer rather than null.
        String json = sharedPrefs.getString(CUSTOMER_KEY, "{}");
        return gson.fromJson(json, Customer.class);
    }

    @Override
    public List<StoredProductEvent> getProductEvents() {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PRODUCT_PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<StoredProductEvent> productEvents = new ArrayList<>();
        // The list order follows map iteration, not the order in which events were saved.
        for (String key : sharedPrefs.getAll().keySet()) {
            // the customer and user keys are not product events
            if (!key.contentEquals(CUSTOMER_KEY) && !key.contentEquals(USER_KEY)) {
                try {
                    Log.d(TAG, "retrieveEvents: " + key);
                    StoredProductEvent productEvent = gson.fromJson(sharedPrefs.getString(key, ""), StoredProductEvent.class);
                    productEvents.add(productEvent);
                    Log.d(TAG, "retrieveEvents: ProductTargetEvent" + " (" + productEvent.getProductEvent().getProductId() + ")");
                } catch (Exception e) {
                    Log.e(TAG, "retrieveEvents: ", e);
                }
            }
        }
        return productEvents;
    }

    @Override
    public void deleteEvent(BaseEvent event) {
        // Only this one entry is removed; apply makes the removal visible to reads at once.
        context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(event.getKey())
                .apply();

        Log.d(TAG, "deleteQueuedEvent: " + event.getKey());
    }

    @Override
    public void deleteEventByKey(String key) {
        context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(key)
                .apply();

        Log.d(TAG, "deleteQueuedEvent: " + key);
    }

    @Override
    public void deleteProductEvent(ProductEvent productEvent) {
        context.getSharedPreferences(PRODUCT_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(productEvent.getKey())
                .apply();

        Log.d(TAG, "deleteQueuedProductEvent: " + productEvent.getKey());
    }

    @Override
    public void clearAll() {
        // Clearing the events file also removes the saved customer and the user key, so getUserKey
        // returns empty afterwards; the product file is cleared next.
        context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .clear()
                .apply();

        context.getSharedPreferences(PRODUCT_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .clear()
                .apply();
    }

    @Override
    public void saveCustomer(Customer customer) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The customer is stored in its flat form, and getCustomer parses that JSON back as a
        // Customer.
        String json = gson.toJson(customer.toFlat());

        sharedPrefs.edit()
                .putString(CUSTOMER_KEY, json)
                .apply();
    }

    @Override
    public void setUserKey(String userKey) {
        // Kept in the events file, so clearAll removes it too; an empty key is stored as an empty
        // string rather than removed.
        context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(USER_KEY, userKey)
                .apply();
    }

    @Override
    public void deleteProductEventByKey(String key) {
        // Product-file counterpart of deleteEventByKey; an unknown key changes nothing.
        context.getSharedPreferences(PRODUCT_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(key)
                .apply();

        Log.d(TAG, "deleteQueuedEvent: " + key);
    }

    @Override
    public String getUserKey() {
        // Returns an empty string when no key was ever saved or after clearAll, which
        // RetrofitCustomerApi treats as no user.
        return context.getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE).getString(USER_KEY, "");
    }
}
