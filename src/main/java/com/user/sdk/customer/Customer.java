/*
 * Builds a customer through chained setters, each of which returns the same object, and flattens
 * it into the map that registration sends. The named fields keep their backend JSON names.
 */
package com.user.sdk.customer;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A person as the app names them. new Customer() is the anonymous customer.
 */
public class Customer {
    @SerializedName("user_id")
    private String id;
    @SerializedName("email")
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    /**
     * Marked transient so Gson leaves it out if the object itself is serialized, which means it
     * reaches the backend only through toFlat.
     */
    private transient Map<String, Object> attributes = new HashMap<>();

    public Customer id(String id) {
        this.id = id;
        return this;
    }

    public Customer email(String email) {
        this.email = email;
        return this;
    }

    public Customer firstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public Customer lastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    /**
     * A later value under the same name replaces the earlier one.
     */
    public Customer attribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    /**
     * The named fields that are set, with the custom attributes beside them at the top level.
     */
    public Map<String, Object> toFlat() {
        // Attributes go in first, so a named field that is set overwrites an attribute of the same
        // name: attribute("first_name", "x") followed by firstName("Anna") yields first_name Anna.
        Map<String, Object> flat = new HashMap<>(attributes);
        putIfSet(flat, "user_id", id);
        putIfSet(flat, "email", email);
        putIfSet(flat, "first_name", firstName);
        putIfSet(flat, "last_name", lastName);
        return flat;
    }

    /**
     * Null fields are skipped, so an unset field never removes a same-named attribute, and the
     * anonymous customer flattens to its attributes alone.
     */
    private static void putIfSet(Map<String, Object> flat, String name, String value) {
        if (value != null) {
            flat.put(name, value);
        }
    }
}
