/*
 * A plain holder whose counters start at zero. empty() hands out one shared instance for tracks
 * that have no statistics.
 */
package com.evretec.coughing.sounds;

/**
 * A stream server's statistics.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Set from outside only by code in this package. It starts empty, so getServerName never
     * returns null unless something sets it.
     */
    String serverName = "";

    /**
     * the one instance that stands for no statistics.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getServerName() {
        return serverName;
    }
}
