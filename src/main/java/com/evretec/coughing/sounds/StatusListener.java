/*
 * Receives one call per change, with the item's key and its new state.
 */
package com.evretec.coughing.sounds;

/**
 * Hears of each change of a cache item's state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State status);
}
