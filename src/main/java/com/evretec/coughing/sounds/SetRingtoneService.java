/*
 * Handles one intent at a time on an IntentService worker. It reads a bundled sound from the app's
 * assets and copies it through the media store into the shared Ringtones, Notifications or Alarms
 * folder. It then makes the new media entry the device default for the chosen type. Success or
 * failure, it ends with one local broadcast, RINGTONE_SET or ERROR, which carries the default
 * category and no extras.
 */
package com.evretec.coughing.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a sound to the device's shared storage and makes it the default ringtone, notification
 * sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE = "com.evretec.coughing.sounds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        // Without a type extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = BASE + "RINGTONE_SET";
        try {
            // Any IOException or runtime failure, a null item included, turns the answer into
            // ERROR rather than ending the service.
            setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = BASE + "ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * from Android Q on the media store writes the file into the type's folder; before it the file
     * is written there first and then entered by its path.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // For folder "sounds" and uri "cough.mp3" the asset is "sounds/cough.mp3". For a null or
        // empty folder it is just "cough.mp3".
        String asset = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        // Any type other than ringtone or notification goes to the alarms folder, while the IS_
        // flags below still follow the exact type.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // The entry is named after the last part of the uri, and that name's extension also gives
        // the MIME type.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try (InputStream in = getAssets().open(asset)) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The entry is inserted first and the stream is then opened on it. A refused
                // insert leaves both uri and out null.
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // DATA points the media entry at the file written below.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Checked before copying, so nothing is written when the newer path got no stream.
            if (out == null) {
                throw new IOException("The media store did not take " + name);
            }
            // The second try closes the stream on both paths, even when a write fails.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, n);
                }
            }
        }
        // On the older path the file has already been copied by the time a refused insert is found
        // here.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
