/*
 * Tests setting a track as the ringtone, notification or alarm sound from the screen's context
 * menu. It covers the copy into media storage, the write-settings and storage-permission prompts,
 * and the toasts for cases that can't be set. Each test picks a menu entry by group (the sound
 * kind) and item id (the row), settles, then reads the RINGTONE_SET or ERROR broadcasts recorded
 * by the host. The default setup is a device with mounted storage, write-settings allowed and the
 * storage permission granted. Individual tests withdraw one of these.
 */
package com.evretec.coughing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String BASE = "com.evretec.coughing.sounds.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final AppHost host = new AppHost();
    private List<Intent> results;

    @Before
    public void deviceWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Only two results are recorded. Cases that stop before any work are checked by the list
        // staying empty.
        results = host.record(BASE + "RINGTONE_SET", BASE + "ERROR");
    }

    private void setCanWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app-op for this app's uid and package. MODE_ERRORED stands in
        // for a user who has not allowed it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Audio365249 start() {
        return host.launch(Audio365249.class, new Intent()).get();
    }

    private void select(Audio365249 screen, int group, int index) {
        // The menu item id is the row index and the group is the sound kind. With the groups in
        // types' order below, 1 is ringtone, 2 notification and 3 alarm.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    @Test
    public void eachTypeCopiesTheSoundAndMakesItTheDefault() throws Exception {
        Audio365249 screen = start();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Row i is set with group i + 1, so each kind uses a different track. The i-th result
            // must then be a success.
            select(screen, i + 1, i);
            assertEquals(BASE + "RINGTONE_SET", results.get(i).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                // The new default points at a MediaStore row that sits in that kind's folder and
                // has that kind's flag set to 1.
                assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folders[i]));
                assertEquals(1, row.getInt(row.getColumnIndex(columns[i])));
            }
            String file = screen.getResources().getStringArray(R.array.Audio365249_track_files)[i];
            try (InputStream copy = host.app.getContentResolver().openInputStream(sound);
                 InputStream asset = host.app.getAssets().open(file)) {
                // The copied sound must have the same byte count as the asset it came from.
                assertEquals(asset.available(), copy.available());
            }
        }
    }

    @Test
    public void aSoundThatCantBeCopiedIsAnError() throws Exception {
        // The saved playlist names an asset that doesn't exist. Setting it fails with ERROR and
        // leaves the alarm default unset.
        new Playlist.PlaylistReader(Playlists.of(new String[]{"missing.wav"}, new String[]{"Missing"}))
                .write(host.app, Playlist.SAVED_FILENAME);
        select(start(), 3, 0);
        assertEquals(BASE + "ERROR", results.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheUserIsSentToTheSettingsScreen() {
        setCanWrite(false);
        Audio365249 screen = start();
        select(screen, 2, 1);
        // Without write-settings, the prompt's positive button opens the system write-settings
        // screen for this package, for a result.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.evretec.coughing.sounds", settings.getDataString());

        setCanWrite(true);
        // Once the permission is granted, an OK result resumes the pending choice, and the sound
        // is set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(BASE + "RINGTONE_SET", results.get(0).getAction());
    }

    @Test
    public void declinedOrCancelledWriteSettingsDropsTheChoice() {
        setCanWrite(false);
        Audio365249 screen = start();
        select(screen, 2, 1);
        // Both a declined prompt and a cancelled dialog drop the pending choice. A later OK result
        // with the permission now granted sets nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        select(screen, 3, 1);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        setCanWrite(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(results.isEmpty());

        setCanWrite(false);
        select(screen, 3, 1);
        // A CANCELED result also drops the choice, so the OK that follows finds nothing pending.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        setCanWrite(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void withoutStorageThePermissionIsAskedFor() {
        shadowOf(host.app).denyPermissions(STORAGE);
        Audio365249 screen = start();
        select(screen, 3, 0);
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        // A denied storage request ends the choice without a broadcast.
        screen.onRequestPermissionsResult(code, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertTrue(results.isEmpty());

        // a screen asks for one set of permissions at a time
        screen = start();
        // When a rationale is due, a dialog is shown first. Its positive button leads to the
        // request, and a grant completes the set.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(screen, 3, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(BASE + "RINGTONE_SET", results.get(0).getAction());
    }

    @Test
    public void soundsThatCantBeSetAreToldWhy() throws Exception {
        Audio365249 screen = start();
        // With storage removed, the toast names the sound kind that couldn't be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(screen, 2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device with no phone type can't take a ringtone, and only group 1 hits this check.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(screen, 1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // A live stream has no file to copy, so it is refused with its own toast. None of these
        // three cases broadcasts anything.
        new Playlist.PlaylistReader(Playlists.of(new String[]{"live:http://127.0.0.1:9/live"}, new String[]{"Live"}))
                .write(host.app, Playlist.SAVED_FILENAME);
        screen = start();
        select(screen, 3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }
}
