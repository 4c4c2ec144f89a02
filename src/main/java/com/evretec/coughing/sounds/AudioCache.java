package com.evretec.coughing.sounds;

/**
 * A store of downloaded audio files, kept by AudioCacheService.
 */
public interface AudioCache {
}
