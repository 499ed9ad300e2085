/*
 * Declares the callback through which status changes of cache entries reach listeners, keyed by
 * url.
 */
package com.elroto.love.blackpink;

/**
 * Something that reports the status changes of audio cache entries.
 */
public interface CacheStatusReporter {
    interface StatusCallback {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
