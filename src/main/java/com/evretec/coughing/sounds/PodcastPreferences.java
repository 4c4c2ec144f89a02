/*
 * Needs nothing set up first: the context is not read, and the answer is fixed.
 */
package com.evretec.coughing.sounds;

import android.content.Context;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * the preferred player type. STREAM is the only one there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
