/*
 * Holds a playlist's tracks and a cursor, together with the two ways one is produced.
 * PlaylistReader loads a playlist from, or saves one to, a JSON file in the app's private files.
 * PlaylistExpander builds one from parallel string arrays. A reader's results reach a Playlist
 * through the constructor that takes the reader, and an expander's results through build. Both
 * helpers publish their progress in a volatile state field, so another thread can watch it or, by
 * making it CANCELLED, stop a loop between tracks.
 */
package com.evretec.coughing.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The list of tracks the screen shows and the player plays, with a cursor on the current track.
 */
public class Playlist {

    /**
     * the file in the app's files that holds the saved playlist.
     */
    static final String SAVED_FILENAME = "Audio365249_playlist.json";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum TriggerType { MANUAL }

    public enum AdvanceType { MANUAL }

    public String id;
    public String name;
    public String folder;
    /**
     * Starts as an empty list, so size and the index checks work on a playlist that nothing has
     * filled.
     */
    public List<AudioItem> items = new ArrayList<>();
    public Map<String, String> metadata;
    public Map<String, String> properties;
    public Map<String, String> settings;
    public Map<String, String> extras;
    public RepeatMode repeatModeOverride;
    public PlayOrder playOrderOverride;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.STOPPED;
    /**
     * Only setCurrentIndex changes this, and only to an index valid at that moment, so the value
     * is -1 or was inside the list when it was set.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * builds the playlist that the reader has read.
     */
    public Playlist(PlaylistReader reader, Context context) {
        // Takes the reader's fields as they are, so the playlist shares the reader's item list
        // object. The cursor starts at -1.
        id = reader.id;
        name = reader.name;
        folder = reader.folder;
        items = reader.items;
    }

    public static boolean hasSaved(Context context) {
        // Looks in the app's private files folder, the same folder that PlaylistReader's
        // openFileInput and openFileOutput use.
        return context.getFileStreamPath(SAVED_FILENAME).exists();
    }

    /**
     * Playlist keeps no shared state that needs setting up first, so there is nothing to do.
     */
    public static void checkInitialized() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * null for an index outside the list.
     */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 while no track is current.
     */
    public int currentIndex() {
        return currentIndex;
    }

    /**
     * an index outside the list leaves the cursor where it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem currentItem() {
        // Null while the cursor is -1.
        return itemAt(currentIndex);
    }

    /**
     * moves the cursor one track back, stopping at the first.
     */
    public void previous() {
        // From -1 this goes to 0, which starts a non-empty list at its first track. On an empty
        // list 0 is invalid, so the cursor stays at -1.
        setCurrentIndex(Math.max(currentIndex - 1, 0));
    }

    /**
     * moves the cursor one track on, stopping at the last.
     */
    public void advance(AdvanceType advanceType) {
        // From -1 this goes to 0, and at the last track min keeps the cursor where it is. On an
        // empty list the target is -1, which setCurrentIndex ignores.
        setCurrentIndex(Math.min(currentIndex + 1, items.size() - 1));
    }

    /**
     * commands for a track reach the player only for the current track.
     */
    public boolean canActOn(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * playlists are compatible when they have the same id.
     */
    public boolean isCompatibleWith(Playlist other) {
        // A null id matches nothing, so a playlist with a null id is not compatible even with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Reads a playlist from, and writes one to, a JSON file in the app's files.
     */
    public static class PlaylistReader {

        public enum ReaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a thread reading the state, or setting it to CANCELLED, sees the latest
         * value written by the thread running read or write.
         */
        public volatile ReaderState state = ReaderState.PENDING;
        /**
         * when the playlist that was read had been stored.
         */
        public long timestamp;
        /**
         * read fills these and the Playlist constructor takes them over. items starts empty, and
         * read appends to it.
         */
        String id;
        String name;
        String folder;
        List<AudioItem> items = new ArrayList<>();
        private Playlist playlist;

        public PlaylistReader() {
        }

        /**
         * a reader that writes this playlist.
         */
        public PlaylistReader(Playlist playlist) {
            // Only a reader built this way can write, because write takes its tracks and fields
            // from this playlist.
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == ReaderState.CANCELLED;
        }

        /**
         * reads the file; a file that is not JSON leaves the state FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String filename) throws IOException {
            state = ReaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is gathered into memory first, because the JSON is parsed as one
            // string.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp and items are required: a file missing either throws JSONException and
                // ends FAILED. id, name and folder fall back to null.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                name = json.optString("name", null);
                folder = json.optString("folder", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track. A cancel from another thread stops the loop with
                    // the state left CANCELLED and items holding the tracks read so far, and DONE
                    // is never set.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // A track field that is missing is read as null.
                    items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                state = ReaderState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = ReaderState.FAILED;
            }
        }

        /**
         * writes the playlist with the time it is stored.
         */
        public void write(Context context, String filename) throws IOException {
            state = ReaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                // read takes each of these fields with a null fallback, so a field left out of the
                // file comes back as null.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // The stored time is the moment of writing, and read later puts it in timestamp.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name with the new contents.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = ReaderState.DONE;
            } catch (JSONException e) {
                // A JSON failure is marked FAILED and rethrown as an IOException, so callers
                // handle it like a file failure.
                state = ReaderState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * Volatile so that cancel() on one thread is seen by the loop in setTracks on another.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String playlistId;
        public String name;
        public TriggerType triggerType;
        public PlayOrder playOrder;
        public RepeatMode repeatMode;
        public String ownerName;
        public Map<String, String> metadata;
        public Map<String, String> properties;
        public Map<String, String> settings;
        public Map<String, String> extras;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * an expander for a playlist named after the app.
         */
        public PlaylistExpander(Context context) {
            // Gives no id, so a playlist built from this expander is compatible with none. Its
            // name is the app's label.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * adds one track for each file, with the title, description and type at the same index.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array decides how many tracks are added. A cancel stops the adding before
            // the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
        }

        private static String at(String[] values, int index) {
            // A shorter array gives null: with three files and two titles, the third track's title
            // is null.
            return index < values.length ? values[index] : null;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            // A cancel during setTracks leaves the state CANCELLED rather than EXPANDED.
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            // Copies the track list, so later setTracks calls don't change a playlist already
            // built. The maps are handed over as the same objects, and folder and the cursor are
            // left unset.
            playlist.items = new ArrayList<>(items);
            playlist.repeatModeOverride = repeatMode;
            playlist.playOrderOverride = playOrder;
            playlist.metadata = metadata;
            playlist.properties = properties;
            playlist.settings = settings;
            playlist.extras = extras;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
