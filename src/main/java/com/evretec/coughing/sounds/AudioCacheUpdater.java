/*
 * Marks a key as downloaded at a path and saves that to the named cache file. It updates the map
 * registered under the file name if there is one, otherwise the saved map, otherwise a new one,
 * and always writes the file afterwards.
 */
package com.evretec.coughing.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one the cache service has open, and
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.evretec.coughing.sounds.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // When there is no file yet, an empty map at the default size is started, and
                    // the write below creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath creates the item if needed, which can evict older items; setStatus then
            // notifies the map's status listener before the write.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheSaver.answer(intent, "com.evretec.coughing.sounds.AudioCacheUpdater.broadcast." + result));
    }
}
