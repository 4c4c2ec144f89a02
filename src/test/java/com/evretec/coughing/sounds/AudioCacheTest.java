/*
 * checks the audio cache service against a local HTTP server that is started for each test on a
 * free port. It checks the broadcasts the service sends, the states its items reach, the files it
 * writes and deletes, and whether its foreground notification ends. serve() fills SOUND, starts
 * the server and records the cache and downloader broadcasts into one shared list. Each test then
 * usually calls bind(), starts some work and calls host.settle() before asserting. The list is
 * cleared whenever a test wants to see only the broadcasts of its next step.
 */
package com.evretec.coughing.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * prefix joined with "broadcast." or "action." names to build the service's intent actions.
     */
    private static final String CACHE = "com.evretec.coughing.sounds.AudioCache.";
    /**
     * prefix of every extra put on intents for FileDownloader and the cache service.
     */
    private static final String EXTRA = "com.evretec.coughing.sounds.extra.";
    /**
     * filled in serve() with each index cast to a byte, so the content cycles through all 256 byte
     * values and a truncated file fails the byte comparison.
     */
    private static final byte[] SOUND = new byte[50000];

    private final AppHost host = new AppHost();
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private HttpServer server;
    /**
     * filled by host.record in serve(), scanned by received() and cleared by tests between steps.
     */
    private List<Intent> broadcasts;

    /**
     * serves /cough.wav as audio, /page as a web page, and /slow as audio that the test cancels
     * half way.
     */
    @Before
    public void serve() throws Exception {
        // set first so any code that checks the storage state during a test sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) i;
        }
        // port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cough.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // the declared length equals the bytes written, so the client sees a complete body.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.createContext("/page", exchange -> {
            // same bytes and length as /cough.wav, so only this HTML content type can make the
            // download fail.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // announces four copies but sends one, then cancels on this server thread while the
            // client is still reading.
            exchange.sendResponseHeaders(200, 4 * SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
                out.flush();
                // the cancel names the same URI as the running download, so it applies to that
                // download.
                Intent cancel = new Intent("com.evretec.coughing.sounds.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
                cancel.putExtra(EXTRA + "FROM_URI", url("/slow"));
                cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
                // called directly rather than through startService so the cancel lands
                // mid-transfer, not after the next settle.
                host.service(FileDownloader.class).onStartCommand(cancel, 0, 1000);
                // these writes fail once the downloader stops reading, which the catch below
                // absorbs.
                out.write(SOUND);
                out.write(SOUND);
                out.write(SOUND);
            } catch (java.io.IOException e) {
                // the downloader hung up
            }
        });
        server.start();
        // covers every cache outcome plus the downloader's PROGRESS and CANCELLED, so received()
        // can check any of them.
        broadcasts = host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                "com.evretec.coughing.sounds.FileDownloader.broadcast.PROGRESS",
                "com.evretec.coughing.sounds.FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void stop() {
        // a delay of 0 closes the server at once and frees the port for the next test.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * matches on action only and ignores extras; true if any recorded broadcast had that action.
     */
    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * the cache service as the screen leaves it, on the shared file, here a new one.
     */
    private void bind() {
        // settling lets the selection's own loading and broadcasts finish, and clearing afterwards
        // leaves only the test's broadcasts.
        cache.selectCacheMap("audio_cache.dat", false);
        host.settle();
        broadcasts.clear();
    }

    private static void write(Context context, String filename, String key, CacheItem.State state) throws Exception {
        // a fresh map of size 10 with one key in the given state overwrites the named file, so the
        // service reads exactly that state.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(key, state);
        map.write(context, filename);
    }

    @Test
    public void bindingFromTheScreenSwitchesToTheSharedFileAndMergesTheScreensOwn() throws Exception {
        // two files are seeded: the shared one and the one named after the screen. Launching must
        // switch the service to the shared file, merge in the screen's QUEUED item, delete the
        // screen's file and remember it as not found.
        write(host.app, "audio_cache.dat", "http://shared", CacheItem.State.DOWNLOADED);
        write(host.app, "Audio365249_cache.dat", "http://own", CacheItem.State.QUEUED);
        host.launch(Audio365249.class, new Intent());
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(received(CACHE + "broadcast.LOADED"));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem("http://shared").state);
        assertEquals(CacheItem.State.QUEUED, cache.getItem("http://own").state);
        assertFalse(host.app.getFileStreamPath("Audio365249_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio365249_cache.dat"));
    }

    @Test
    public void aDownloadIsKeptAndItsNotificationEnds() throws Exception {
        bind();
        String uri = url("/cough.wav");
        assertTrue(cache.downloadWithDefaults(uri));
        // checked before settling, since the notification must be shown as soon as the download is
        // asked for.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        host.settle();
        assertTrue(received(CACHE + "broadcast.DOWNLOADING"));
        assertTrue(received("com.evretec.coughing.sounds.FileDownloader.broadcast.PROGRESS"));
        assertTrue(received(CACHE + "broadcast.DOWNLOADED"));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        // the stored file must match the served bytes exactly.
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // a repeat request for a cached URI still returns true but starts no download service and
        // only broadcasts ALREADY_IN_CACHE.
        assertTrue(cache.downloadWithDefaults(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.settle();
        assertTrue(received(CACHE + "broadcast.ALREADY_IN_CACHE"));
        assertTrue("no notification is left for a file already in the cache", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aWebPageIsRefused() {
        bind();
        String uri = url("/page");
        cache.downloadWithDefaults(uri);
        host.settle();
        assertTrue(received(CACHE + "broadcast.ERROR"));
        assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
        // a refused download leaves no file behind.
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelStopsARunningDownload() {
        bind();
        String uri = url("/slow");
        cache.downloadWithDefaults(uri);
        host.settle();
        assertTrue(received("com.evretec.coughing.sounds.FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
        // the partly written file from the cancelled transfer is removed.
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        bind();
        String uri = url("/cough.wav");
        // a download sent straight to FileDownloader with AUDIO_CACHE_FILENAME set must be
        // recorded in that file and not in the bound map.
        Intent download = new Intent(host.app, FileDownloader.class);
        download.putExtra(EXTRA + "FROM_URI", uri);
        // a separate map of size 1 is used only to get the path createPath gives for this URI.
        download.putExtra(EXTRA + "TO_PATH", new AudioCacheMap(1, null).createPath(uri));
        download.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat");
        host.app.startService(download);
        host.settle();
        assertTrue(received(CACHE + "broadcast.DOWNLOADED"));
        assertFalse(cache.hasItem(uri));
        AudioCacheMap other = AudioCacheMap.read(host.app, "other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, other.getState(uri));
    }

    /**
     * builds an action intent for the cache service with the two extras, starts it and settles so
     * its broadcast is recorded.
     */
    private void command(String action, String filename, boolean onlyIfChanged) {
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void theMapIsSavedAndLoadedBack() throws Exception {
        bind();
        cache.setItemStatus("http://a", CacheItem.State.QUEUED);
        cache.setItemPinned("http://b", true);
        // a forced save writes both the queued item and the pinned one, which counts as cached.
        command("SAVE_CACHE", "", false);
        assertTrue(received(CACHE + "broadcast.SAVED"));
        AudioCacheMap saved = AudioCacheMap.read(host.app, "audio_cache.dat");
        assertEquals(CacheItem.State.QUEUED, saved.getState("http://a"));
        assertTrue(saved.isCached("http://b"));

        broadcasts.clear();
        // with onlyIfChanged set and nothing changed since the last save, no broadcast at all is
        // sent.
        command("SAVE_CACHE", "", true);
        assertTrue("an unchanged map is not saved again", broadcasts.isEmpty());
        // waits so the next change is stamped later than the last save; the conditional save below
        // must then happen.
        Thread.sleep(2);
        cache.setItemStatus("http://a", CacheItem.State.READY);
        command("SAVE_CACHE", "", true);
        assertTrue(received(CACHE + "broadcast.SAVED"));

        // the file is replaced behind the service's back, and LOAD_CACHE must read the new
        // content.
        write(host.app, "audio_cache.dat", "http://c", CacheItem.State.DOWNLOADED);
        command("LOAD_CACHE", "", false);
        assertTrue(received(CACHE + "broadcast.LOADED"));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem("http://c").state);

        broadcasts.clear();
        // loading a file that no longer exists broadcasts ERROR.
        host.app.deleteFile("audio_cache.dat");
        command("LOAD_CACHE", "", false);
        assertTrue(received(CACHE + "broadcast.ERROR"));
    }

    /**
     * an item whose file, in the cache directory, is the given one.
     */
    private String cachedItem(String key, File file) {
        // pinning marks the item cached, and the path is set on the map directly so the item
        // points at a chosen file.
        cache.setItemPinned(key, true);
        cache.cacheMap.setPath(key, file.getPath());
        return key;
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        bind();
        File file = new File(cache.getCacheDirectory(), "a.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SOUND);
        // deleting an item removes its file, clears its cached flag and puts it back to READY.
        cache.deleteItem(cachedItem("http://a", file));
        host.settle();
        assertFalse(file.exists());
        assertTrue(received(CACHE + "broadcast.DELETED"));
        assertFalse(cache.isCached("http://a"));
        assertEquals(CacheItem.State.READY, cache.getItem("http://a").state);

        broadcasts.clear();
        // for a file that does not exist, the item still stops being cached but no broadcast is
        // sent, neither DELETED nor ERROR.
        cache.deleteItem(cachedItem("http://b", new File(cache.getCacheDirectory(), "gone.wav")));
        host.settle();
        assertFalse(cache.isCached("http://b"));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void pastItsSizeTheMapDropsTheOldestItemsAndTheirFiles() throws Exception {
        bind();
        File file = new File(cache.getCacheDirectory(), "old.wav");
        File stuck = new File(cache.getCacheDirectory(), "stuck");
        new File(stuck, "inside").mkdirs();
        Files.write(file.toPath(), SOUND);
        cachedItem("http://old", file);
        cachedItem("http://stuck", stuck);
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            cache.setItemStatus("http://new/" + i, CacheItem.State.READY);
        }
        host.settle();
        assertFalse(cache.hasItem("http://old"));
        assertFalse(file.exists());
        assertTrue(received(CACHE + "broadcast.DELETED"));
        assertFalse(received(CACHE + "broadcast.ERROR"));

        cache.setItemStatus("http://new/last", CacheItem.State.READY);
        host.settle();
        assertFalse(cache.hasItem("http://stuck"));
        assertTrue(received(CACHE + "broadcast.ERROR"));
    }

    private Audio365249 screenWith(String... uris) throws Exception {
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Sound " + i;
        }
        // the playlist is saved under the name the screen loads at launch, with titles "Sound 0",
        // "Sound 1" and so on.
        new Playlist.PlaylistReader(Playlists.of(uris, titles)).write(host.app, Playlist.SAVED_FILENAME);
        return host.launch(Audio365249.class, new Intent()).get();
    }

    private void select(Audio365249 screen, int group, int index) {
        // the item id carries the row index and the group id picks the context action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void theContextMenuDownloadsAndThenPlays() throws Exception {
        Audio365249 screen = screenWith(url("/cough.wav"));
        // group 11 on row 0 must download the sound and then start playing it.
        select(screen, 11, 0);
        host.settle();
        assertTrue(cache.isCached(url("/cough.wav")));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Sound 0", player.getCurrentItem().title);
    }

    @Test
    public void theContextMenuQueuesCancelsDeletesAndClears() throws Exception {
        String sound = url("/cough.wav");
        Audio365249 screen = screenWith(sound, "dry_cough.wav", "live:" + url("/live"));
        select(screen, 12, 0);
        // the cancel is sent before settling, so the queued download never runs.
        select(screen, 13, 0);
        host.settle();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(sound).state);

        select(screen, 12, 0);
        host.settle();
        assertTrue(cache.isCached(sound));
        File file = new File(cache.getItemPath(sound));
        // group 19 deletes the downloaded file and clears the cached flag.
        select(screen, 19, 0);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(sound));

        cache.setItemPinned(sound, true);
        // group 18 clears the cached flag at once, with no settle needed.
        select(screen, 18, 0);
        assertFalse(cache.isCached(sound));

        // a bare file name and a "live:" entry are not downloaded, so no item is made for either.
        select(screen, 12, 1);
        select(screen, 12, 2);
        host.settle();
        assertFalse(cache.hasItem("dry_cough.wav"));
        assertFalse(cache.hasItem(url("/live")));
    }

    @Test
    public void theSyncBringsTheItemsInLineWithTheFilesAndThePlayer() throws Exception {
        String gone = url("/gone.wav");
        String kept = url("/kept.wav");
        String queued = url("/cough.wav");
        // seeded map with four items. gone is marked downloaded but its path has no file, kept has
        // a real file, queued is waiting, and dry_cough.wav has state NONE.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath(gone, "gone.wav");
        saved.setDownloaded(gone, true);
        File keptFile = new File(saved.getDirectory(), "kept.wav");
        keptFile.getParentFile().mkdirs();
        Files.write(keptFile.toPath(), SOUND);
        saved.setPath(kept, keptFile.getPath());
        saved.setStatus(kept, CacheItem.State.DOWNLOADED);
        saved.setStatus(queued, CacheItem.State.QUEUED);
        saved.setStatus("dry_cough.wav", CacheItem.State.NONE);
        saved.write(host.app, "audio_cache.dat");
        Audio365249 screen = screenWith(gone, kept, queued, "dry_cough.wav");
        // launching drops the cached flag of the missing file and keeps that of the real one.
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(kept));
        assertTrue("a queued item is downloaded again", cache.isCached(queued));

        // group 14 plays row 3, then a CacheSyncTask run by hand must set that item's state to
        // PLAYING.
        select(screen, 14, 3);
        host.settle();
        Audio365249.CacheSyncTask sync = screen.new CacheSyncTask();
        sync.activity = screen;
        sync.execute();
        host.settle();
        assertEquals(CacheItem.State.PLAYING, cache.getItem("dry_cough.wav").state);

        // group 16 pauses the same row, and a fresh sync task must follow with PAUSED.
        select(screen, 16, 3);
        host.settle();
        sync = screen.new CacheSyncTask();
        sync.activity = screen;
        sync.execute();
        host.settle();
        assertEquals(CacheItem.State.PAUSED, cache.getItem("dry_cough.wav").state);
    }
}
