/*
 * Carries the inputs of a product event, with package-private fields so that ProductEvent can read
 * them directly.
 */
package com.user.sdk.events;

import java.util.Map;

public class ProductEventRequest {
    final String productId;
    final ProductEventType eventType;
    final Map<String, Object> params;

    public ProductEventRequest(String productId, ProductEventType eventType, Map<String, Object> params) {
        this.productId = productId;
        this.eventType = eventType;
        this.params = params;
    }
}
