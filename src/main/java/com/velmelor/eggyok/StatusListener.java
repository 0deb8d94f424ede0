package com.velmelor.eggyok;

/**
 * Hears each state change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    /**
     * Called with the item's key and the state it has just entered.
     */
    void onStatusChanged(String key, CacheItem.CacheItemState state);
}
