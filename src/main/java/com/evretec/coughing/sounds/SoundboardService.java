package com.evretec.coughing.sounds;

/**
 * The player that the soundboard screen binds.
 */
public class SoundboardService extends AudioService {
}
