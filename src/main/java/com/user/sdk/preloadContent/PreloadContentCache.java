/*
 * Stores each content as JSON text in a private SharedPreferences file, one entry per content key,
 * and uses the converter in both directions.
 */
package com.user.sdk.preloadContent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps fetched contents, by key, across restarts.
 */
public class PreloadContentCache {
    private static final String PREFS_NAME = "UserComPreloadContent";
    private final SharedPreferences prefs;
    private final PreloadContentConverter converter;

    public PreloadContentCache(Context context, PreloadContentConverter converter) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.converter = converter;
    }

    public void put(PreloadContent content) {
        // A second put under the same key replaces the first; apply updates memory at once and
        // writes to disk in the background, so a get made right after sees the new value.
        prefs.edit().putString(content.getKey(), converter.toText(content)).apply();
    }

    /**
     * The content fetched under key, or null when there is none.
     */
    public PreloadContent get(String key) {
        String text = prefs.getString(key, null);
        return text == null ? null : converter.fromText(text);
    }

    public void clear() {
        // Removes every stored content, whatever its key.
        prefs.edit().clear().apply();
    }
}
