/*
 * A global switch, on by default, that is volatile so every thread sees changes at once.
 */
package com.evretec.coughing.sounds;

/**
 * Whether audio files are downloaded into the cache.
 */
public final class CacheSettings {

    static volatile boolean enabled = true;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
