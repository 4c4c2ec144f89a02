/*
 * Tests the track information dialog opened from a row's context menu, for an asset, a file and a
 * live stream. Each test saves a one-track playlist so that the launched screen shows that track,
 * then asks for information on row 0. For live streams, the screen fetches the stream server's
 * /7.html statistics page. A local HttpServer plays that server, its icy-name header becoming part
 * of the title. A failed or unparseable fetch falls back to the plain dialog. A progress dialog
 * shows while the task runs, and cancelling it stops the information dialog from appearing.
 */
package com.evretec.coughing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final AppHost host = new AppHost();
    private HttpServer server;

    /**
     * a stream server whose statistics page is at /7.html, and one at /other that answers with
     * something else.
     */
    @Before
    public void serve() throws Exception {
        // Port 0 binds any free loopback port. Tests read the port back from getAddress to build
        // stream uris.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The expected text maps these fields as current listeners 35, peak 41, maximum 5000,
            // 250 shown beside the current count, and bitrate 128. The 1 appears as Status:
            // Online.
            byte[] page = "<html><body>35,1,41,5000,250,128,Cough Song</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("icy-name", "Cough Radio");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping after each test frees the port for the next server.
        server.stop(0);
    }

    private Audio365249 screenWith(String uri) throws Exception {
        new Playlist.PlaylistReader(Playlists.of(new String[]{uri}, new String[]{"Sound"}))
                .write(host.app, Playlist.SAVED_FILENAME);
        return host.launch(Audio365249.class, new Intent()).get();
    }

    private static void askForInfo(Audio365249 screen) {
        RoboMenuItem item = new RoboMenuItem(0);
        // Group 6 with item id 0 requests information on row 0.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Dialog infoFor(Audio365249 screen) {
        askForInfo(screen);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    /**
     * the dialog of a track that has no stream statistics.
     */
    private static void assertPlain(Dialog dialog) {
        // Playlists.of uses the title as the description, so both read "Sound". The artist, album,
        // year and statistics views must be hidden.
        assertEquals("Sound", text(dialog, R.id.title_text));
        assertEquals("Sound", text(dialog, R.id.description_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.shoutcast_heading}) {
            assertFalse(shown(dialog, id));
        }
    }

    @Test
    public void anAssetTrackShowsItsTitleAndDescription() throws Exception {
        Audio365249 screen = screenWith("dry_cough.wav");
        assertPlain(infoFor(screen));
        // Once the information arrives, the screen's track title view shows the track's uri.
        assertEquals("dry_cough.wav", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aFileTrackIsReadFromItsFile() throws Exception {
        File file = new File(host.app.getFilesDir(), "cough.wav");
        // A real file is needed because a path track is read from disk, not from the assets.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Audio365249 screen = screenWith(file.getPath());
        assertPlain(infoFor(screen));
        assertEquals(file.getPath(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aLiveStreamShowsItsServersStatistics() throws Exception {
        Audio365249 screen = screenWith("live:http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        Dialog dialog = infoFor(screen);
        String newline = System.getProperty("line.separator");
        // The server's icy-name follows the title after a blank line, using the platform line
        // separator.
        assertEquals("Sound" + newline + newline + "Cough Radio", text(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text));
        assertEquals(String.join(newline, "Status: Online", "Current Listeners: 35 (250)", "Peak Listeners: 41",
                "Maximum Listeners: 5000", "Bitrate: 128"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aServerWithoutStatisticsGivesThePlainDialog() throws Exception {
        int port = server.getAddress().getPort();
        server.stop(0);
        // The server is rebound on the same port with a page that lacks statistics, so the dialog
        // is plain.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>not statistics</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        assertPlain(infoFor(screenWith("live:http://127.0.0.1:" + port + "/stream")));

        // With the server stopped, the fetch fails, and the dialog is still the plain one.
        server.stop(0);
        assertPlain(infoFor(screenWith("live:http://127.0.0.1:" + port + "/gone")));
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() throws Exception {
        Audio365249 screen = screenWith("dry_cough.wav");
        askForInfo(screen);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        wait.cancel();
        // Idling the main looper delivers the cancel before settling. Afterwards the progress
        // dialog is still the latest dialog, and the track title stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
