/*
 * Runs a subclass's read on the AsyncTask background thread and reports the result to the listener
 * on the main thread.
 */
package com.evretec.coughing.sounds;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads what there is to know of a track off the main thread. A track that can't be read ends
 * with onComplete(-1).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    private final RemoteTaskListener listener;

    protected TrackInfoTask(RemoteTaskListener listener) {
        this.listener = listener;
    }

    protected abstract ShoutcastInfo read(P source) throws IOException;

    @Override
    protected ShoutcastInfo doInBackground(P... sources) {
        try {
            return read(sources[0]);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onComplete(info);
        } else {
            // A null returned by read itself also ends here, as -1.
            listener.onComplete(-1);
        }
    }
}
