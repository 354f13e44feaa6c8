/*
 * Wraps a product event as the unit saved to and read from the product preferences file.
 */
package com.user.sdk.storage;

import com.user.sdk.events.ProductEvent;

public class StoredProductEvent {
    private final ProductEvent productEvent;

    public StoredProductEvent(ProductEvent productEvent) {
        this.productEvent = productEvent;
    }

    public ProductEvent getProductEvent() {
        return productEvent;
    }
}
