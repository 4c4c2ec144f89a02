/*
 * Fills in track details for a track that plays from the app's assets. It opens the asset, reads a
 * single byte and always returns empty stream information.
 */
package com.evretec.coughing.sounds;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset track; an asset has no stream statistics.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(RemoteTaskListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo read(AssetFileDescriptor afd) throws IOException {
        try (InputStream in = afd.createInputStream()) {
            in.read();
        }
        return ShoutcastInfo.empty();
    }
}
