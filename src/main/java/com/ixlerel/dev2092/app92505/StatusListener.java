package com.ixlerel.dev2092.app92505;

/**
 * Told when an item of an {@link AudioCacheMap} changes.
 */
public interface StatusListener {
    /**
     * Called with the key of the changed item and the state it now has.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
