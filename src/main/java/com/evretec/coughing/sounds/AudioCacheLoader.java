/*
 * Runs on the intent service's worker thread, one request at a time. The FILENAME extra names both
 * the file that is read and the registry slot the map goes into, and the answer goes out as a
 * local broadcast whatever happens.
 */
package com.evretec.coughing.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's files into AudioCacheService's registry, under its file name,
 * and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheSaver.answer(intent, "com.evretec.coughing.sounds.AudioCacheLoader.broadcast." + result));
    }
}
