/*
 * Copies a ProductEventRequest into the serialized form and adds a random key and the creation
 * time; the request's params are sent under data.
 */
package com.user.sdk.events;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.UUID;

/**
 * A product event in the form that is saved and sent.
 */
public class ProductEvent {
    @SerializedName("key")
    private final String key;
    @SerializedName("product_id")
    private final String productId;
    @SerializedName("event_type")
    private final ProductEventType eventType;
    @SerializedName("data")
    private final Map<String, Object> params;
    @SerializedName("time")
    private final long time;

    public ProductEvent(ProductEventRequest request) {
        // The key lets the store delete exactly this event once the server takes it.
        this.key = UUID.randomUUID().toString();
        this.productId = request.productId;
        this.eventType = request.eventType;
        // The map is shared rather than copied, so later changes to the request's map show up in
        // this event.
        this.params = request.params;
        this.time = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public String getProductId() {
        return productId;
    }
}
