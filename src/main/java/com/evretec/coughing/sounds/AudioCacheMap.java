/*
 * Keeps the cache's record of audio files in an insertion-ordered map from key to CacheItem,
 * guarded by the object's own lock. Any setter creates the item on first use, and an item that
 * pushes the map past maxSize evicts the earliest-added items and deletes their files. The map is
 * saved and read back field by field as a private app file, and status changes go to
 * statusListener.
 */
package com.evretec.coughing.sounds;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the audio uri), oldest first. Past its size it drops the oldest items
 * and deletes their files.
 */
public class AudioCacheMap {

    /**
     * Told of each file that trim tried to delete, with the key, the full path and whether the
     * delete worked.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * where the downloads go, under the external storage.
     */
    private static final String DIRECTORY = "Android/data/com.evretec.coughing.sounds/files/audio_cache";

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int maxSize;
    /**
     * Insertion order is eviction order, and putting an existing key again does not move it to the
     * end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * @throws java.io.FileNotFoundException when the app's files hold no such map
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Loaded items are put in directly without trimming, so a file holding more than the
        // default size keeps all its items until the next new key is added.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // Fields are read in the order write emits them: key, file name, state name, cached
            // flag, size.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.localPath = in.readUTF();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.size = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            // An unknown state name from valueOf becomes an IOException, so callers see one
            // failure type; a short file gives an EOFException in the same way.
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null file name is saved as an empty string, so after a reload it is "";
                // getPath and trim treat both as no file.
                out.writeUTF(item.localPath != null ? item.localPath : "");
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
            }
        }
    }

    /**
     * the item under the key, made if there is none yet.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // With maxSize 2 and keys a, b, c added in that order, adding c removes a and deletes a's
        // file, leaving b and c.
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String name = eldest.getValue().localPath;
            File file = new File(getDirectory(), name != null ? name : "");
            if (name != null && name.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * the item's full path, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        String name = getItem(key).localPath;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path part is kept, and getPath rebuilds the full path from the cache
        // directory.
        entry(key).localPath = new File(path).getName();
    }

    /**
     * a path in the cache directory named after the uri's last segment, with the uri's hash in
     * front so that different uris get different files.
     */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * the key of the item at that path, or "".
     */
    public synchronized String getKey(String path) {
        String name = new File(path).getName();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().localPath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * a size of 0 marks the item's file as gone.
     */
    public synchronized void setSize(String key, int size) {
        CacheItem item = entry(key);
        item.size = size;
        if (size == 0) {
            item.cached = false;
        }
    }

    public void setStatus(String key, CacheItem.State state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The listener is read once into a local, so one cleared by another thread between the
        // check and the call cannot cause a null dereference. It is called after the lock is
        // released.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.State state) {
        setSize(key, size);
        setStatus(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).cached = downloaded;
    }

    /**
     * takes in the other map's items; where both have a key, the other's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Keys already here keep their place but take the other's item. New keys go at the end
            // in the other map's order, and trim then evicts from the front.
            items.putAll(other.items);
        }
        trim();
    }
}
