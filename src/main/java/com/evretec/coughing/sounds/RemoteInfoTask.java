/*
 * Fetches a stream server's statistics page on the task's background thread and parses its
 * comma-separated body into a new ShoutcastInfo. TrackInfoTask passes the result on to the
 * listener. Any HTTP, format or number problem becomes an IOException, so the listener gets -1.
 */
package com.evretec.coughing.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its statistics page, /7.html, whose body holds
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The server's name comes from its icy-name header.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(RemoteTaskListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo read(String streamUrl) throws IOException {
        URL url = new URL(new URL(streamUrl), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // the statistics page answers only clients that present themselves as a browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Strips tags such as the html and body wrapper, leaving only the comma-separated
            // values.
            String body = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
            // The limit of 7 keeps any commas inside the song title within the last field:
            // "5,1,9,100,7,128,A, B" gives a seventh field of "A, B".
            String[] fields = body.split(",", 7);
            // Six fields cover indices 0 to 5, which are all that is read, so a body without the
            // song title is still accepted.
            if (fields.length < 6) {
                throw new IOException("No statistics at " + url);
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            String name = connection.getHeaderField("icy-name");
            info.serverName = name != null ? name : "";
            return info;
        } catch (NumberFormatException e) {
            throw new IOException("No statistics at " + url, e);
        } finally {
            // Runs on every path, the thrown ones included.
            connection.disconnect();
        }
    }
}
