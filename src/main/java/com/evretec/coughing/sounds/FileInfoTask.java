/*
 * Checks that a local track opens and yields one read, so a missing file ends the task with -1,
 * while a readable one gets the shared empty statistics.
 */
package com.evretec.coughing.sounds;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file track; a file has no stream statistics.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(RemoteTaskListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo read(String path) throws IOException {
        try (InputStream in = new FileInputStream(AudioItem.normalizeUri(path))) {
            in.read();
        }
        return ShoutcastInfo.empty();
    }
}
