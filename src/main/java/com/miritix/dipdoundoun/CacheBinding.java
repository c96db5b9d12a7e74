/*
 * Declares the listener through which the bound cache reports each cached url's new CacheState,
 * keyed by its string key.
 */
package com.miritix.dipdoundoun;

/**
 * The type under which the screens hold the bound AudioCacheService; its StatusListener is told of
 * every state change of a cached url.
 */
public interface CacheBinding {
    /** Told of every state change of a cached url. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
