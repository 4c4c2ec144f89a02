/*
 * Has a single value, which PodcastPreferences always returns.
 */
package com.evretec.coughing.sounds;

/**
 * How the player reaches a track.
 */
public enum PlayerType {
    STREAM
}
