/*
 * Tests the playlist manager service and the screen that drives it, through intents and broadcasts
 * rather than direct calls. Each test sends SAVE, LOAD, EXPAND or CANCEL intents, lets the host
 * settle, then checks three things: the status persisted in shared preferences, the last broadcast
 * recorded, and the saved file or current playlist. The static current playlist is shared between
 * the test and the service, so tests set it before sending. The later tests launch the screen and
 * check that its start, refresh and stop/restart run load, expand and save in the expected order.
 */
package com.evretec.coughing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built as BASE plus "action." or "broadcast." plus a suffix.
     * BASE without its trailing dot is also the name of the preferences file that holds the
     * status.
     */
    private static final String BASE = "com.evretec.coughing.sounds.Audio365249.PlaylistManager.";
    private static final String EXTRA = "com.evretec.coughing.sounds.PlaylistManager.extra.";
    private static final String FILE = Playlist.SAVED_FILENAME;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used as the maximum age so that a file stamped one
     * second ago is fresh and one stamped two days ago is stale.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final AppHost host = new AppHost();
    /**
     * Holds the intents recorded for the five manager broadcasts, oldest first. Tests read it by
     * index or through lastAction and clear it between phases.
     */
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        // Registered before each test so that broadcasts sent during the test's first service call
        // are already captured.
        broadcasts = host.record(BASE + "broadcast.PLAYLIST_LOADED", BASE + "broadcast.PLAYLIST_NOT_LOADED",
                BASE + "broadcast.PLAYLIST_EXPANDED", BASE + "broadcast.PLAYLIST_SAVED", BASE + "broadcast.ERROR");
    }

    /**
     * A negative maxAge leaves the extra off the intent entirely, which SAVE relies on. Zero is
     * sent as an explicit value.
     */
    private void send(String action, String filename, long maxAge) {
        Intent intent = new Intent(BASE + "action." + action, null, host.app, Audio365249_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        host.app.startService(intent);
        // Settling after every send lets each request finish before the next assertion reads the
        // status or the broadcasts.
        host.settle();
    }

    private void expand(boolean save) {
        startExpand(save);
        host.settle();
    }

    /**
     * Queues the EXPAND intent without settling, so a test can queue another intent, such as
     * CANCEL, before EXPAND runs.
     */
    private void startExpand(boolean save) {
        Intent intent = new Intent(BASE + "action.EXPAND", null, host.app, Audio365249_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio365249_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio365249_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio365249_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio365249_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        host.app.startService(intent);
    }

    private String lastAction() {
        // Throws if nothing has been broadcast, so it must only be called after a request has
        // settled.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    private PlaylistManagerStatus status() {
        return Audio365249_PlaylistManager.readStatus(host.app);
    }

    /**
     * a saved playlist of two tracks, stored at that time.
     */
    private void writeSaved(long timestamp) throws Exception {
        // Writes the same JSON layout the manager reads: timestamp, id, name and an items array.
        // The second item is an http uri typed "live", so loading must rebuild it as a live remote
        // stream.
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", Playlists.ID).put("name", "saved")
                .put("items", new org.json.JSONArray()
                        .put(new JSONObject().put("uri", "dry_cough.wav").put("title", "Saved A")
                                .put("description", "first").put("type", "sound"))
                        .put(new JSONObject().put("uri", "http://127.0.0.1/b.ogg").put("title", "Saved B")
                                .put("description", "second").put("type", "live")));
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistWithTheTimeItWasStored() throws Exception {
        Audio365249_PlaylistManager.setCurrentPlaylist(Playlists.sounds(host.app));
        long before = System.currentTimeMillis();
        send("SAVE", FILE, -1);
        // The saved file must hold all three tracks of the array playlist, with a timestamp
        // between the moment before sending and the check.
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertEquals(BASE + "broadcast.PLAYLIST_SAVED", lastAction());
        Playlist.PlaylistReader reader = new Playlist.PlaylistReader();
        reader.read(host.app, FILE);
        assertTrue(reader.timestamp >= before && reader.timestamp <= System.currentTimeMillis());
        assertEquals(3, reader.items.size());
    }

    @Test
    public void saveWithoutAPlaylistOrAFilenameIsAnError() {
        Audio365249_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to write, so the status becomes ERROR_SAVING
        // and an ERROR broadcast is sent.
        send("SAVE", FILE, -1);
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
        assertEquals(BASE + "broadcast.ERROR", lastAction());

        Audio365249_PlaylistManager.setCurrentPlaylist(Playlists.sounds(host.app));
        broadcasts.clear();
        // An empty filename fails the same way. The broadcast carries the status name as a string
        // extra, and no file may appear.
        send("SAVE", "", -1);
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadOfAFreshFileGivesTheSavedTracks() throws Exception {
        writeSaved(System.currentTimeMillis() - 1000);
        Audio365249_PlaylistManager.setCurrentPlaylist(null);
        // The file is one second old against a one-day limit, so it loads. The broadcast names the
        // playlist id, and the current playlist becomes the two saved items.
        send("LOAD", FILE, DAY);
        assertEquals(PlaylistManagerStatus.FRESH, status());
        assertEquals(BASE + "broadcast.PLAYLIST_LOADED", lastAction());
        assertEquals(Playlists.ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio365249_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        AudioItem second = loaded.itemAt(1);
        assertEquals("http://127.0.0.1/b.ogg", second.uri);
        assertEquals("Saved B", second.title);
        assertEquals("second", second.description);
        assertEquals("live", second.type);
        assertTrue(second.streamInfo.isLive());
    }

    @Test
    public void loadOfAStaleMissingOrUnnamedFile() throws Exception {
        writeSaved(System.currentTimeMillis() - 2 * DAY);
        // Two days against a one-day limit gives STALE and a NOT_LOADED broadcast rather than an
        // error.
        send("LOAD", FILE, DAY);
        assertEquals(PlaylistManagerStatus.STALE, status());
        assertEquals(BASE + "broadcast.PLAYLIST_NOT_LOADED", lastAction());

        // no age limit loads whatever its age
        send("LOAD", FILE, 0);
        assertEquals(PlaylistManagerStatus.FRESH, status());

        // A missing file is reported as NOT_FOUND, which is distinct from the ERROR_LOADING that
        // an empty filename produces below.
        host.app.deleteFile(FILE);
        send("LOAD", FILE, DAY);
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

        send("LOAD", "", DAY);
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
        assertEquals(BASE + "broadcast.ERROR", lastAction());
    }

    @Test
    public void expandBuildsTheArraysIntoTheCurrentPlaylistAndSavesIt() throws Exception {
        // The bare playlist has no tracks but carries an id, a name and metadata. Expanding must
        // keep all three, and the metadata must be the same map instance rather than a copy.
        Playlist bare = new Playlist.PlaylistExpander(Playlists.ID, "bare").build();
        bare.metadata = Collections.singletonMap("k", "v");
        Audio365249_PlaylistManager.setCurrentPlaylist(bare);
        // The player already holds a one-track playlist with the same id. Expanding must replace
        // it with the three array tracks.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(Playlists.of(new String[]{"dry_cough.wav"}, new String[]{"Held"}));
        expand(true);
        assertEquals("the player gets the expanded playlist", 3, player.getPlaylist().size());
        assertEquals(BASE + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audio365249_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlists.ID, expanded.id);
        assertEquals("bare", expanded.name);
        assertSame(bare.metadata, expanded.metadata);
        assertEquals("Double Cough", expanded.itemAt(1).title);
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        // Expanding needs a current playlist to fill, so without one the status is
        // ERROR_EXPANDING.
        Audio365249_PlaylistManager.setCurrentPlaylist(null);
        expand(false);
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        assertEquals(BASE + "broadcast.ERROR", lastAction());
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        writeSaved(System.currentTimeMillis());
        Audio365249_PlaylistManager.setCurrentPlaylist(Playlists.sounds(host.app));
        // the CANCEL reaches a manager that has no expander yet, before its EXPAND runs
        startExpand(false);
        // CANCEL is queued behind the unsettled EXPAND. The only broadcast must be an ERROR whose
        // status is CANCELLED_EXPANDING, so EXPAND produces no broadcast of its own.
        host.app.startService(new Intent(BASE + "action.CANCEL", null, host.app, Audio365249_PlaylistManager.class));
        host.settle();
        assertEquals(1, broadcasts.size());
        assertEquals(BASE + "broadcast.ERROR", lastAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());

        // The cancelled state carries into the next request: a LOAD of a fresh file ends as
        // CANCELLED_LOADING instead of FRESH.
        send("LOAD", FILE, DAY);
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void theStatusIsReadFromThePreferences() {
        // Writes the status straight into preferences to check how the query methods map it.
        // EXPANDING counts as expanding, loading and saving, while LOADING counts as loading but
        // not saving.
        host.app.getSharedPreferences(BASE.substring(0, BASE.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio365249_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio365249_PlaylistManager.isLoading(host.app));
        assertTrue(Audio365249_PlaylistManager.isSaving(host.app));
        host.app.getSharedPreferences(BASE.substring(0, BASE.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        assertTrue(Audio365249_PlaylistManager.isLoading(host.app));
        assertFalse(Audio365249_PlaylistManager.isSaving(host.app));
    }

    /**
     * Reads the text1 view of a visible RecyclerView child, so the index must be a laid-out row.
     */
    private static String row(Audio365249 screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(index).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void aStartWithAFreshSavedPlaylistShowsItAndSavesItAgain() throws Exception {
        // A fresh saved file is shown in place of the arrays. The last broadcast shows that the
        // screen then saves the playlist again.
        writeSaved(System.currentTimeMillis());
        Audio365249 screen = host.launch(Audio365249.class, new Intent()).get();
        assertEquals("Saved A", row(screen, 0));
        assertEquals("Saved B", row(screen, 1));
        assertEquals(BASE + "broadcast.PLAYLIST_SAVED", lastAction());
    }

    @Test
    public void aStartWithAStalePlaylistExpandsTheArrays() throws Exception {
        // A stale file yields NOT_LOADED first. The screen then expands the track arrays, and
        // their titles replace the saved ones in the rows.
        writeSaved(System.currentTimeMillis() - 2 * DAY);
        Audio365249 screen = host.launch(Audio365249.class, new Intent()).get();
        assertEquals(BASE + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals(BASE + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals("Dry Cough", row(screen, 0));
        assertEquals("Chesty Cough", row(screen, 2));
    }

    @Test
    public void refreshShowsProgressUntilTheArraysAreExpanded() throws Exception {
        writeSaved(System.currentTimeMillis());
        Audio365249 screen = host.launch(Audio365249.class, new Intent()).get();
        MenuItem refresh = AppHost.optionsMenu(screen).findItem(R.id.refresh);
        // While the refresh runs, its menu item shows an expanded action view. The view collapses
        // once the expansion has settled, and the rows show the array titles.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Dry Cough", row(screen, 0));
    }

    @Test
    public void leavingSavesAndComingBackReloadsOrReexpands() throws Exception {
        writeSaved(System.currentTimeMillis());
        ActivityController<Audio365249> controller = host.launch(Audio365249.class, new Intent());
        // The file is deleted before stopping, so its existence afterwards proves that stopping
        // the screen saved it.
        host.app.deleteFile(FILE);
        controller.pause().stop();
        host.settle();
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistManagerStatus.SAVED, status());

        broadcasts.clear();
        controller.restart().start().resume();
        host.settle();
        assertEquals(BASE + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());

        controller.pause().stop();
        host.settle();
        // With EXPANDED as the stored status, a restart expands the arrays again instead of
        // loading the saved file.
        host.app.getSharedPreferences(BASE.substring(0, BASE.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        broadcasts.clear();
        controller.restart().start().resume();
        host.settle();
        assertEquals(BASE + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    }
}
