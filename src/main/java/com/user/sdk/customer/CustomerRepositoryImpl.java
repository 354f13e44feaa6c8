/*
 * Keeps a customer API and a persistent store in step. Registration goes through the API and, on
 * success, saves the customer and the returned key before reporting back. setUserKey writes the
 * key to both sides, while reads come from the store alone.
 */
package com.user.sdk.customer;

import com.user.sdk.events.predefined.PushTokenInfo;
import com.user.sdk.storage.EventStore;

public class CustomerRepositoryImpl implements CustomerRepository {
    private final CustomerApi api;
    private final EventStore store;

    public CustomerRepositoryImpl(CustomerApi api, EventStore store) {
        this.api = api;
        this.store = store;
        // Seeds the API with the persisted key, or an empty one when none was saved, so requests
        // after a restart carry the earlier user key.
        this.api.setUserKey(store.getUserKey());
    }

    @Override
    public Customer getCustomer() {
        return store.getCustomer();
    }

    @Override
    public void registerCustomer(Customer customer, PushTokenInfo pushInfo, CustomerUpdateCallback callback) {
        RegisterCustomerRequest request = new RegisterCustomerRequest(customer, pushInfo);
        api.registerCustomer(request, new CustomerUpdateCallback() {
            @Override
            public void onSuccess(RegisterResponse registerCustomerResponse) {
                // The store is updated before the caller's callback runs, but the API's own key is
                // not changed here; UserCom sets it through setUserKey from that callback.
                store.saveCustomer(customer);
                store.setUserKey(registerCustomerResponse.getKey());
                callback.onSuccess(registerCustomerResponse);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    @Override
    public void setUserKey(String userKey) {
        api.setUserKey(userKey);
        store.setUserKey(userKey);
    }

    @Override
    public String getUserKey() {
        return store.getUserKey();
    }

    @Override
    public void unregisterDevice(String registrationId) {
        // The unregister request is only enqueued, using the API's current key. The store is wiped
        // right after without waiting for the result, which removes queued events, product events,
        // the customer and the user key.
        api.unregisterDevice(registrationId);
        store.clearAll();
    }
}
