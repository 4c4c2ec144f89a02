/*
 * Called from TrackInfoTask's onPostExecute, so both methods run on the main thread.
 */
package com.evretec.coughing.sounds;

/**
 * Hears how a track info task ended: with the stream's statistics, or with a result code when it
 * has none.
 */
public interface RemoteTaskListener {
    void onComplete(ShoutcastInfo info);

    void onComplete(int result);
}
