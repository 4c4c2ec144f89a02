/*
 * Saves the map registered under the FILENAME extra into the private file of that name, running as
 * a foreground service while it works. The static helpers are shared with the loader and the
 * updater: one builds their foreground notification, the other their answer broadcast.
 */
package com.evretec.coughing.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file in the app's files, and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * the notification of a cache service that was started in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * the local broadcast that answers a request: the action, with the request's extras.
     */
    static Intent answer(Intent request, String action) {
        Intent broadcast = new Intent(action);
        // Copies every extra of the request, so the receiver can tell which file and request the
        // answer is for.
        broadcast.putExtras(request);
        // A local receiver's filter must list the default category to match, since every category
        // an intent carries must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, notification(this));
        String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A file name with no registered map is reported as ERROR, not as a missing file.
                throw new FileNotFoundException("No cache map named " + filename);
            }
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                answer(intent, "com.evretec.coughing.sounds.AudioCacheSaver.broadcast." + result));
    }
}
