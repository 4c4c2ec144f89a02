/*
 * Runs a background cache of downloaded audio files, keyed by source URI, on top of one current
 * AudioCacheMap plus a static registry of maps by cache-file name. Public calls and start-command
 * actions turn into intents for the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Those services answer through local broadcasts that four inner
 * receivers handle. The receivers update item states, the pending-download set and the
 * active-download count, then rebroadcast the result as AudioCache.broadcast actions. A foreground
 * notification stays up while downloads run; once the count reaches zero, a dirty cache is saved
 * and the notification is removed.
 */
package com.evretec.coughing.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call the public methods directly;
 * started clients send one of the AudioCache.action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Shared by every instance and lazily created by putCacheMap, so it is null until the first
     * map is registered. selectCacheMap and mergeAndDeleteCacheMap adopt whatever map is
     * registered under a name when they run, and startSave registers the map it saves under the
     * name it sends.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the current map belongs to; empty until selectCacheMap runs. It fills
     * in SAVE_CACHE and LOAD_CACHE requests that have no name, and it goes out with each download
     * so FileDownloaderReceiver can tell whether a report belongs to the current map.
     */
    String currentFilename = "";
    /**
     * Attached to every map this service adopts, so deletions made inside a map reach clients as a
     * DELETED broadcast on success or as an ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Replaced by selectCacheMap and mergeAndDeleteCacheMap and set to null in onDestroy, which is
     * why the public accessors check it for null before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    LocalBroadcastManager localBroadcastManager;
    private long lastRequestTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads whose end should release the foreground count. It is null rather than
     * empty when nothing is pending: each removal resets it to null once empty, and
     * addPendingDownload recreates it. downloadItem returns early for a key already in it, so
     * repeated requests for one URI start only one download.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save in flight, or empty for none. It is null until onCreate sets it to an empty
     * string. startSave refuses a second save of the same name while this is set, and
     * AudioCacheSaverReceiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty for none. loadCache skips a repeat request for this
     * name, and the loader's CANCELLED, FILE_NOT_FOUND and non-merge ERROR replies count only when
     * they match it.
     */
    private String loadingFilename;
    private String pendingLoadFilename = "";
    /**
     * Foreground starts not yet ended. Each terminal report for a tracked download lowers it by
     * one, and the result is clamped at 0. For example, two downloads give 2; the first DOWNLOADED
     * gives 1, so the notification stays up; the second gives 0, which saves if dirty and calls
     * stopForeground(true).
     */
    private int activeDownloads;
    private StatusListener statusListener;

    /**
     * Capacity argument passed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The count goes up before startForeground. Every call uses the same notification id, so a
     * second download updates the one notification instead of posting another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry, so passing null is how a
     * name is dropped from the registry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * filename must be non-null, because its length is read first; an empty name or a missing flag
     * gives false. It reads the flag markNotFound writes under "notfound_" plus the name in the
     * private "AudioCacheService" preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved; a different name
     * replaces savingFilename. The map is registered under the name first, so the name sent in the
     * intent resolves through getCacheMap to the map being saved.
     */
    private void startSave(String filename, AudioCacheMap aCacheMap) {
        if (filename != null && filename.length() > 0 && aCacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, aCacheMap);
            intent.putExtra("com.evretec.coughing.sounds.extra.FILENAME", filename);
            // The saver's answer carries this back, so a change made while it saves stays unsaved.
            intent.putExtra("com.evretec.coughing.sounds.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the saver starts, so an equal request arriving before the saver's reply
            // is refused by the guard above.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null
                ? cacheMaps.get(filename)
                : null;
    }

    /**
     * The flag persists across restarts, and apply() writes it in the background. Null or empty
     * names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor prefEditor = pref.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + filename, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Called when the active-download count reaches zero and from onDestroy, so finished downloads
     * are written out without the caller asking for a save.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.coughing.sounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This dirty check compares timestamps. lastRequestTime moves on every status change and after
     * each load, while lastSaveTime moves only on a confirmed SAVED, to the time that save started.
     * Both start at 0, so nothing counts as changed until the first status change. For example, a
     * change at 1000 and a save started at 1200 give 1000 > 1200, which is false, so the cache is
     * clean. A change in the same millisecond as the save's start also counts as clean.
     */
    private boolean hasChangedSinceSave() {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Built once and then reused. Later calls only change the content text and progress on the
     * same builder, so any field not reset keeps its last value. The "audio_cache" channel it
     * names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one copy of each key, so a key added here by downloadItem and again on the
     * DOWNLOADING report is still held once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name whether or not it has changed; the
     * only-if-changed check belongs to the callers.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Each setter forwards to the current map and does nothing once onDestroy has cleared it; any
     * status change the map reports reaches internalStatusListener and marks the cache dirty.
     */
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    public final void setItemStatusWithSize(String fromUri, int size, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.coughing.sounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under filename, a fresh empty map becomes current at once, is
     * registered under that name, and a load is started; the LOADED reply later calls back here
     * with processPendingSave true. When a map is registered, this service's listeners are
     * attached to it, and it becomes current.
     */
    final void selectCacheMap(String filename, boolean processPendingSave) {
        AudioCacheMap aCacheMap = getCacheMap(filename);
        if (aCacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            aCacheMap.deleteListener = mapDeleteListener;
            aCacheMap.statusListener = internalStatusListener;
            // If the registered map is not the current one, the current map's entries are merged
            // into it, so items changed while the load ran are kept. When the registered map is
            // already current, nothing is merged.
            if (processPendingSave && cacheMap != null && aCacheMap != cacheMap) {
                aCacheMap.merge(cacheMap);
            }
            cacheMap = aCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists on disk, or
     * when a new download starts. It returns false with no current map, with an empty URI, or when
     * CacheSettings reports caching disabled.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite skips the cache hit. A cached entry whose file has vanished also falls
            // through here and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (CacheSettings.isEnabled()) {
                // Marked QUEUED before anything is sent, so clients see the queued state and the
                // cache counts as dirty from this point.
                cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);

                // Creates the cache directory if it is missing, so the downloader can write to the
                // path below; the mkdirs result is not checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The new path is stored in the map first and then read back for TO_PATH, so the
                // map and the downloader agree on the file location.
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", fromUri);
                i.putExtra("com.evretec.coughing.sounds.extra.TO_PATH", cacheMap.getPath(fromUri));
                i.putExtra("com.evretec.coughing.sounds.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.evretec.coughing.sounds.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to, so a report arriving after the
                // current map has switched still reaches the right map.
                i.putExtra("com.evretec.coughing.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.evretec.coughing.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.evretec.coughing.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra("com.evretec.coughing.sounds.extra.OVERWRITE", false);

                // Lists text/html as an unacceptable response type for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.evretec.coughing.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification starts only with a download, so every start is matched by the
                // end of that download.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground starts before the download service does. The key goes into
                // pendingDownloads after that, so the terminal report finds it pending and
                // releases this count.
                startForegroundNotification(notification);
                startService(i);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * The full path of a file in the cache directory.
     */
    public final String getFilePath(String name) {
        // With no current map the directory is empty, and java.io.File then resolves the name
        // against a system default directory instead of returning the bare name.
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Returns an empty string after onDestroy, when there is no current map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Ignores null or empty names and a name already loading. A new name replaces loadingFilename
     * before the loader starts, and a deferred load for the same name is cleared because it is now
     * running.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evretec.coughing.sounds.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.coughing.sounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Forwards the pinned flag to the map's setDownloaded.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, pinned);
        }
    }

    /**
     * Carries an empty FILE extra and no message, so listeners learn only that some operation
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.coughing.sounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass either a cache-file name or an item key as filename; the delete paths and
     * FileDownloaderReceiver pass the URI key.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.coughing.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evretec.coughing.sounds.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    public final boolean downloadWithDefaults(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true whenever caching is enabled and the key is cached, even if its path is empty or
     * the delete is still running. The outcome arrives later as a DELETED or ERROR broadcast. A
     * file that is already missing has its entry reset at once, with no broadcast.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled() && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            // On success the entry is marked not downloaded and set back to READY
                            // before DELETED goes out, so listeners that re-read the item see the
                            // cleared state.
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.State.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no current map, so callers
     * can use the result without a null check.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Path and key lookups fall back to an empty string when there is no current map.
     */
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemKey(String path) {
        if (cacheMap != null) {
            return cacheMap.getKey(path);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.coughing.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.coughing.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to each map that becomes current. Every status change stamps lastRequestTime, which
     * makes hasChangedSinceSave true; for example, a change at 5000 after a save that started at
     * 4000 is dirty. The change is then rebroadcast as STATUS_CHANGE with the state name and key,
     * and passed to statusListener if one is set.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            lastRequestTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evretec.coughing.sounds.extra.STATUS", status.name());
            intent.putExtra("com.evretec.coughing.sounds.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each bind gets a new binder that wraps this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, instead of onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so earlier versions skip this block.
        // The channel is low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Field initializers run in textual order, so internalStatusListener was still null when
        // the cacheMap field's map was built. The listener is attached here for that reason, and a
        // map equal to the AudioCacheMap.EMPTY instance is replaced first.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        cacheMap.statusListener = internalStatusListener;

        // Each receiver is registered once per instance with LocalBroadcastManager and is
        // unregistered and nulled in onDestroy. A fresh registration also resets the matching
        // in-flight name, since no earlier reply can reach it.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderIntentFilter = new IntentFilter("com.evretec.coughing.sounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.evretec.coughing.sounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.evretec.coughing.sounds.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.evretec.coughing.sounds.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.evretec.coughing.sounds.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter fileSaverIntentFilter = new IntentFilter("com.evretec.coughing.sounds.AudioCacheSaver.broadcast.SAVED");
            fileSaverIntentFilter.addAction("com.evretec.coughing.sounds.AudioCacheSaver.broadcast.CANCELLED");
            fileSaverIntentFilter.addAction("com.evretec.coughing.sounds.AudioCacheSaver.broadcast.ERROR");
            fileSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, fileSaverIntentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter fileLoaderIntentFilter = new IntentFilter("com.evretec.coughing.sounds.AudioCacheLoader.broadcast.LOADED");
            fileLoaderIntentFilter.addAction("com.evretec.coughing.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            fileLoaderIntentFilter.addAction("com.evretec.coughing.sounds.AudioCacheLoader.broadcast.CANCELLED");
            fileLoaderIntentFilter.addAction("com.evretec.coughing.sounds.AudioCacheLoader.broadcast.ERROR");
            fileLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, fileLoaderIntentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterIntentFilter = new IntentFilter("com.evretec.coughing.sounds.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.evretec.coughing.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.evretec.coughing.sounds.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before saveCurrentIfChanged, so the SAVED reply to this final
     * save is not handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        // The map can outlive this service in the static registry, so its listeners are detached
        // to stop it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only brings the service up; it needs no other work.
        if (action.equals("com.evretec.coughing.sounds.AudioCache.action.START")) {
            /* nothing */
        } else if (action.equals("com.evretec.coughing.sounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, a clean cache is skipped; for
            // example, a last change at 1000 and a save started at 1200 skip the save.
            if (!intent.getBooleanExtra("com.evretec.coughing.sounds.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evretec.coughing.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // A null or empty name, left that way because there is no current name either, is
            // ignored by loadCache.
            loadCache(filename);
        } else if (action.equals("com.evretec.coughing.sounds.AudioCache.action.SET_ITEM")) {
            /* nothing */
        } else if (action.equals("com.evretec.coughing.sounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.evretec.coughing.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evretec.coughing.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evretec.coughing.sounds.extra.AUTOPLAY", false);
            PendingIntent intentAutoplay = intent.getParcelableExtra("com.evretec.coughing.sounds.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, intentAutoplay);
        } else if (action.equals("com.evretec.coughing.sounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evretec.coughing.sounds.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed, so a
        // running download or save is not resumed by the system.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each of the three replies counts only when its name matches savingFilename; stale replies
     * for other names are ignored. Any matching reply ends the save, clears savingFilename, and
     * then starts a deferred load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.coughing.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, to when it started. After a
                    // cancel or an error the cache stays dirty, so the next save request still
                    // writes it.
                    lastSaveTime = intent.getLongExtra("com.evretec.coughing.sounds.extra.TIMESTAMP", 0);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.evretec.coughing.sounds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.evretec.coughing.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.evretec.coughing.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A MERGE_AND_DELETE load folds another cache file into the current
     * one. A plain load fills the current cache file and is acted on only when its name still
     * equals currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.coughing.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.coughing.sounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDeleteCacheMap(filename)) {
                            // After a merge the cache is marked dirty at once, so the next save
                            // writes the combined contents under the current name.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // processPendingSave true merges items added while the load was running
                        // into the loaded map before that map becomes current.
                        selectCacheMap(filename, true);
                        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.evretec.coughing.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evretec.coughing.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.coughing.sounds.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is recorded with markNotFound, so wasNotFound
                // reports it. No error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.evretec.coughing.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.coughing.sounds.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are not broadcast; only a plain load that matches
                // loadingFilename reports one.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }

        /* merges the loaded cache map into the current one, then deletes its file */
        private boolean mergeAndDeleteCacheMap(String filename) {
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                AudioCacheMap aCacheMap = AudioCacheService.getCacheMap(filename);
                if (aCacheMap != null) {
                    aCacheMap.deleteListener = mapDeleteListener;
                    aCacheMap.statusListener = internalStatusListener;
                    if (aCacheMap != cacheMap && cacheMap != null) {
                        /* merge current map into the new one */
                        aCacheMap.merge(cacheMap);
                    }
                    cacheMap = aCacheMap;
                    putCacheMap(currentFilename, cacheMap);
                    final String path = getFileStreamPath(filename).getAbsolutePath();
                    final File fp = new File(path);
                    if (fp.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                /* nothing to do */
                            }
                        }).execute(path);
                    }
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * isCurrent is worked out once per report from the cache-file name the download carried. A
     * report for another cache file is still applied to the current map when that map holds the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.evretec.coughing.sounds.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.evretec.coughing.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evretec.coughing.sounds.extra.FROM_URI");
                // Marking the key pending here means its later DOWNLOADED, CANCELLED or ERROR
                // report releases the foreground count, even for a download this instance did not
                // queue; the clamp at zero keeps the count from going negative.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    final String path = intent.getStringExtra("com.evretec.coughing.sounds.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evretec.coughing.sounds.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.evretec.coughing.sounds.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.evretec.coughing.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evretec.coughing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.evretec.coughing.sounds.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.evretec.coughing.sounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentAutoplay = intent.getParcelableExtra("com.evretec.coughing.sounds.extra.AUTOPLAY_INTENT");
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* nothing to do */
                                }
                            }
                        }

                        // Worked out before the key is removed, because removing it would make
                        // isPending false and the count would never be released.
                        boolean markedForAutostop = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);

                        if (markedForAutostop) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download belonging to another cache file, AudioCacheUpdater is told to
                    // record it there. This runs as well as the branch above when the current map
                    // also holds the URI.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.evretec.coughing.sounds.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            final Intent downloadStatusIntent = new Intent("com.evretec.coughing.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first, and then the cache name, key and path are
                                // written over them under the updater's own extra names.
                                downloadStatusIntent.putExtras(intent.getExtras());
                            }
                            downloadStatusIntent.putExtra("com.evretec.coughing.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                            downloadStatusIntent.putExtra("com.evretec.coughing.sounds.extra.KEY", fromUri);
                            downloadStatusIntent.putExtra("com.evretec.coughing.sounds.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadStatusIntent);
                        }
                    }
                }
            } else if ("com.evretec.coughing.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evretec.coughing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    final long bytesDownloaded = intent.getLongExtra("com.evretec.coughing.sounds.extra.PROGRESS_BYTES", 0L);
                    final long bytesTotal = intent.getLongExtra("com.evretec.coughing.sounds.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.evretec.coughing.sounds.extra.TO_PATH");
                    String displayName = "";
                    if (path != null) {
                        // The display name is the text after the last '/', or after the last '\'
                        // when there is no '/'. For example, "/x/cache/a.mp3" gives "a.mp3",
                        // "C:\t\b.ogg" gives "b.ogg", and "c.wav" stays "c.wav".
                        int p = path.lastIndexOf('/');
                        if (p < 0) {
                            p = path.lastIndexOf('\\');
                        }
                        displayName = (p >= 0) ? path.substring(p + 1) : path;
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    // Posting with the id passed to startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evretec.coughing.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evretec.coughing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // The CANCELLED state is recorded for any URI the current map holds. The
                    // pending set and the count change only when the download is current or
                    // tracked.
                    cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.coughing.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evretec.coughing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // The item is marked ERROR first. The downloader's message is forwarded when
                    // it has one; otherwise the generic ERROR broadcast, with no file named, goes
                    // out.
                    cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
                    final String errorMessage = intent.getStringExtra("com.evretec.coughing.sounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies to the SET_DOWNLOADED requests sent from
     * FileDownloaderReceiver. The foreground count changes only when the key is still pending, and
     * SAVED broadcasts DOWNLOADED in either case.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.coughing.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.coughing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.evretec.coughing.sounds.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.evretec.coughing.sounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra("com.evretec.coughing.sounds.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* nothing to do */
                            }
                        }
                    }

                    // A tracked download of another cache file whose URI the current map lacks
                    // skips the count release in FileDownloaderReceiver, so its key is still
                    // pending here and this is where its foreground count is released.
                    boolean autostop = isPending(key);
                    if (autostop) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evretec.coughing.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.coughing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error replies only release the count for a pending key; they
                    // broadcast nothing, since the download itself already finished.
                    boolean autostop = isPending(key);
                    if (autostop) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.coughing.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.coughing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean autostop = isPending(key);
                    if (autostop) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
