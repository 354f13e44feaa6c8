/*
 * Receives a content, or the error that stopped it from being fetched or shown.
 */
package com.user.sdk.preloadContent;

public interface PreloadContentCallback {
    void onSuccess(PreloadContent preloadContent);

    void onFailure(Throwable t);
}
