/*
 * Runs download requests one after another on an IntentService worker thread. Cancel requests are
 * recorded from onStartCommand on the main thread into the static cancelTimes map, and the worker
 * polls that map before it starts a request and between chunks. The bytes go to a sibling .part
 * file, which is renamed onto the target only after the whole body has arrived, so the target path
 * never holds a half-written file. Every outcome is announced with a local broadcast that
 * AudioCacheSaver.answer builds from the request intent.
 */
package com.evretec.coughing.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri into a file at a time, and reports DOWNLOADING, PROGRESS and then DOWNLOADED,
 * CANCELLED or ERROR through local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String BASE = "com.evretec.coughing.sounds.";
    private static final String ACTION_CANCEL = BASE + "FileDownloader.action.CANCEL";

    /**
     * when a download of each uri was last cancelled. A cancel applies to the requests made before
     * it, queued or running.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * a cancel is noted here, on the main thread, so that the running download sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a cancel is looked at here. The super call still queues every intent, a cancel
        // included, for onHandleIntent, which returns at once for a cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(BASE + "extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a timestamp takes the current time, so it stops every request
                // for that uri stamped at or before now.
                cancelTimes.put(fromUri, intent.getLongExtra(BASE + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Equal times count as cancelled. For a cancel at 1500, a request stamped 1000 or 1500 is
     * cancelled, while a request stamped 2000 goes ahead.
     */
    private static boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(BASE + "extra.FROM_URI");
        // A request without a timestamp counts as time 0, so any recorded cancel for its uri,
        // however old, stops it.
        long requestTime = intent.getLongExtra(BASE + "extra.TIMESTAMP", 0L);
        File target = new File(intent.getStringExtra(BASE + "extra.TO_PATH"));
        // The body is written here first, so a cancelled or failed download never leaves bytes at
        // the target path.
        File part = new File(target.getPath() + ".part");
        // Checked before anything else, so a request cancelled while still queued answers
        // CANCELLED without touching the network or the file.
        if (isCancelled(fromUri, requestTime)) {
            send(intent, "CANCELLED");
            return;
        }
        // An existing target counts as already downloaded unless OVERWRITE is set, and then no
        // connection is opened.
        if (target.exists() && !intent.getBooleanExtra(BASE + "extra.OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            send(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(BASE + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 ends in the ERROR broadcast through the catch below.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(BASE + "extra.UNACCEPTABLE_MIME_TYPES");
            // The lowercased Content-Type is prefix-matched against each refused entry as given.
            // So the entry text/html refuses "text/html; charset=utf-8". A missing header or a
            // missing list skips the check.
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException("Refused " + type + " from " + fromUri);
                    }
                }
            }
            // This is -1 when the server sends no length. Then bytes never equals total, and
            // progress goes out only on the 500 ms timer.
            long total = connection.getContentLength();
            // Creates the target's folders so that the .part file beside the target can be opened.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long lastProgress = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per 16 KB chunk, so a cancel stops the download within one
                    // read. The partial file is closed before it is deleted.
                    if (isCancelled(fromUri, requestTime)) {
                        out.close();
                        part.delete();
                        send(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. After that a
                    // report goes out at most every 500 ms, plus once when bytes reach a known
                    // total: a total of 40000 reports at 40000 even 100 ms after the last report.
                    if (now - lastProgress >= 500 || bytes == total) {
                        lastProgress = now;
                        Intent progress = AudioCacheSaver.answer(intent, BASE + "FileDownloader.broadcast.PROGRESS");
                        progress.putExtra(BASE + "extra.PROGRESS_BYTES", bytes);
                        progress.putExtra(BASE + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // The rename is the step that makes the file visible under the target name. Any
            // earlier failure leaves only the .part file, which the catch deletes.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            e.printStackTrace();
            part.delete();
            Intent error = AudioCacheSaver.answer(intent, BASE + "FileDownloader.broadcast.ERROR");
            error.putExtra(BASE + "extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // Runs on every path, including the return after a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.answer(request, BASE + "FileDownloader.broadcast." + name));
    }
}
