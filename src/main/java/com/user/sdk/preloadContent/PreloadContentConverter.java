/*
 * Uses one Gson instance both to write a PreloadContent as JSON and to read that text back into a
 * new object.
 */
package com.user.sdk.preloadContent;

import com.google.gson.Gson;

/**
 * Turns a PreloadContent into the text that the cache keeps, and back.
 */
public class PreloadContentConverter {
    private final Gson gson = new Gson();

    public String toText(PreloadContent content) {
        return gson.toJson(content);
    }

    public PreloadContent fromText(String text) {
        return gson.fromJson(text, PreloadContent.class);
    }
}
