/*
 * The kinds of product event; Gson writes the constant's name as event_type.
 */
package com.user.sdk.events;

public enum ProductEventType {
    VIEW,
    ADD_TO_CART,
    REMOVE_FROM_CART,
    LIKING,
    ADD_TO_OBSERVATION,
    CHECKOUT,
    PURCHASE,
    RETURN,
    REVIEW
}
