/*
 * Turns a play position in milliseconds into minutes-and-seconds text.
 */
package com.evretec.coughing.sounds;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", for example 65000 gives "1:05".
     */
    public static String format(int millis) {
        // Negative input shows as 0:00, and the minutes don't wrap at an hour: 3600000 gives
        // 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
