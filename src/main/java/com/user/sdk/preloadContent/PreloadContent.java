/*
 * A content and the key it is stored under, read from the server's JSON and written to the cache
 * by Gson under key and content.
 */
package com.user.sdk.preloadContent;

import com.google.gson.annotations.SerializedName;

public class PreloadContent {
    @SerializedName("key")
    private final String key;
    @SerializedName("content")
    private final String content;

    public PreloadContent(String key, String content) {
        this.key = key;
        this.content = content;
    }

    public String getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }
}
