/*
 * A plain mutable record of one cached audio file, created with state NONE, not cached, no file
 * and size 0. AudioCacheMap stores and saves these records.
 */
package com.evretec.coughing.sounds;

/**
 * What the cache knows of one audio file: its state, whether its download is kept, and where.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public State state = State.NONE;
    /**
     * the file's name in the cache directory.
     */
    public String localPath;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
