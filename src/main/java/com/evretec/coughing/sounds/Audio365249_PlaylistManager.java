package com.evretec.coughing.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365249_PlaylistManager extends IntentService {
  /**
   * The current Playlist, just as seen from the outside world.
   * Accessible from other classes through getCurrentPlaylist() and setCurrentPlaylist() only.
   */
  private static Playlist currentPlaylist;

  /**
   * Current status of the playlist manager.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  /**
   * Reads and writes playlist files.
   */
  private volatile Playlist.PlaylistReader loader;

  /**
   * Expands the current playlist from resource arrays.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Indicates whether an ongoing loading/expansion task has been asked to stop.
   */
  private volatile boolean cancelled;

  /**
   * Used to broadcast local events (e.g. 'playlist loaded' type of events).
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Constants denoting PlaylistManager's actions, so as to distinguish
   * between various actions a caller may want to request.
   */
  static final String ACTION_BASE = Audio365249_PlaylistManager.getActionPrefix();
  static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
  static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

  /**
   * Defines some standard Intent Extras.
   */
  private static final String EXTRA_BASE                    = "com.evretec.coughing.sounds.PlaylistManager.extra.";
  static final String EXTRA_FILENAME                        = EXTRA_BASE+"FILENAME";
  static final String EXTRA_FILES_RES_ID                    = EXTRA_BASE+"FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID                   = EXTRA_BASE+"TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID             = EXTRA_BASE+"DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID              = EXTRA_BASE+"TRACK_TYPES_RES_ID";
  static final String EXTRA_PLAYLIST_ID                     = EXTRA_BASE+"PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS               = EXTRA_BASE+"MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING            = EXTRA_BASE+"SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS                          = EXTRA_BASE+"STATUS";

  /**
   * Used to store & retrieve the current PlaylistManager status.
   */
  private static final String SHARED_PREF_NAME = "com.evretec.coughing.sounds.Audio365249.PlaylistManager";
  private static final String SHARED_PREF_STATUS = "STATUS"; // Preference name for the current status

  /**
   * A public constructor is required by the framework.
   */
  public Audio365249_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio365249_PlaylistManager");
  }


  /**
   * Builds an Intent aimed at loading the playlist described by the provided filename.
   *
   * @param filename build an Intent that will load the playlist described by this filename.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent fileRequestIntent = new Intent(ACTION_LOAD, null, context, Audio365249_PlaylistManager.class);
    fileRequestIntent.putExtra(EXTRA_FILENAME, filename);
    // A zero EXTRA_MAX_AGE_MILLISECS means force reloading, so there won't be any age limit for the loaded playlist
    fileRequestIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return fileRequestIntent;
  }


  /**
   * Delegates to PlaylistReader the task of loading a playlist from a file.
   * If a playlist has been read and its age is not greater than maxAge (if specified),
   * this method proceeds to build a new instance of Playlist based on
   * the data read by PlaylistReader.
   *
   * @param filename name of the file containing data to load into a playlist.
   * @param maxAge maximum age, in milliseconds, of the playlist (beyond which it becomes 'stale').
   *               If this value is 0 or less it means that there's no specific maximum age.
   *               In practice, a maxAge equal to 0 means force reloading (from file).
   *
   * @return a new playlist built from the data loaded from the specified file,
   * if the latter is readable and the age of the playlist is compatible
   * with 'maxAge'. Null otherwise.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    loader = new Playlist.PlaylistReader();
    Playlist p = null;
    if (loader != null)
      try {
        long t0 = System.currentTimeMillis();
        loader.read(this, filename);
        // On a cancelled or FAILED read, no status is set here, so the status stays LOADING as set
        // by the caller and null is returned.
        if (!loader.isCancelled() && Playlist.PlaylistReader.ReaderState.FAILED != loader.state) {
          // dt is how old the stored playlist is. With maxAge = 86400000 (one day) and a timestamp
          // two days back, dt = 172800000 > maxAge, so the status becomes STALE and null is
          // returned. A negative dt (timestamp ahead of the clock) is also treated as stale unless
          // maxAge <= 0.
          long dt = t0-loader.timestamp;
          if (maxAge <= 0 || (dt >= 0 && dt <= maxAge)) {
            p = new Playlist(loader, this);
            setStatus(PlaylistManagerStatus.FRESH);
            // AudioService is notified here, before the caller checks for cancellation and before
            // currentPlaylist is replaced.
            AudioService.playlistLoaded(p);
          } else
            setStatus(PlaylistManagerStatus.STALE);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }  catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    return p;
  }

  static PlaylistManagerStatus readStatus(ContextWrapper context) {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences sps = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    if (null != sps && sps.contains(SHARED_PREF_STATUS))
      status = PlaylistManagerStatus.valueOf(sps.getString(SHARED_PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Set the current playlist. After calling this static method, further retrieve of the current
   * playlist can be done through the getCurrentPlaylist() static method.
   *
   * @param currentPlaylist set this static property to the provided value.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio365249_PlaylistManager.currentPlaylist = currentPlaylist;
  }


  /**
   * Drives the common tasks needed to save a playlist from within the ACTION_SAVE actor's
   * code as well as from within the ACTION_EXPAND actor's code (should it have been
   * asked through the SAVE_AFTER_EXPANDING flag to save the playlist after expanding it).
   *
   * @param p save this playlist.
   *
   * @param filename use this filename to save the playlist to.
   */
  private void savePlaylist(Playlist p, String filename) {
    // A null playlist or a null or empty filename is reported as ERROR_SAVING, with an error
    // broadcast, rather than attempting a write.
    if (p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistManagerStatus.SAVING);
      // This replaces loader, so onDestroy and onStartCommand act on this writer from now on.
      loader = new Playlist.PlaylistReader(p);
      if (loader != null)
        try {
          loader.write(this, filename);
          setStatus(PlaylistManagerStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistManagerStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
    } else {
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  /**
   * Wraps the task of locally setting the status and saving it to local storage.
   *
   * @param status set this as the Playlist Manager's status.
   */
  private void setStatus(PlaylistManagerStatus status) {
    this.status = status;
    // Status is kept both in memory, where broadcastError reads it for EXTRA_STATUS, and in
    // SharedPreferences, where the static is*() helpers read it. So setStatus must always come
    // before the matching broadcastError.
    putStatus(SHARED_PREF_STATUS, status);
  }

  /**
   * Sends a local broadcast signaling the fact that a playlist has
   * been successfully saved into a local file.
   *
   * @param filename saved playlist's filename
   */
  private void broadcastPlaylistSaved(String filename) {
    final Intent requestIntent = new Intent();
    requestIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
    requestIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(requestIntent);
  }

  /**
   * Store a playlist manager status in a SharedPreferences XML file.
   *
   * @param name Name of the property under which the status is to be stored.
   */
  private void putStatus(String name, PlaylistManagerStatus status) {
    SharedPreferences sps = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    if (null != sps) {
      SharedPreferences.Editor spsEditor = sps.edit();
      if (spsEditor != null) {
        spsEditor.putString(name, status.name());
        // Written synchronously so the last recorded status is already stored if the process ends
        // right after this step. The is*() helpers rely on that record.
        spsEditor.commit(); //commit() is synchronous, apply() is asynchronous.
      }
    }
  }


  /**
   * Sends a local ERROR broadcast to any listener affected by a task that could not
   * be completed.
   *
   * @param filename if signaling an error related to load or save tasks, then filename
   *                 corresponds to the file involved in the task. Null otherwise.
   * @param playlistID if signaling an error related to expand tasks, then playlistID
   *                   will hold the ID of the playlist that was asked to be expanded.
   */
  private void broadcastError(String filename, String playlistID) {
    // Send a local broadcast signaling an error
    final Intent requestIntent = new Intent();
    requestIntent.setAction(BROADCAST_ERROR);
    requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
    requestIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      requestIntent.putExtra(EXTRA_FILENAME, filename); // Used for load and save errors.
    if (playlistID != null)
      requestIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID); // Used for ERROR_EXPANDING.
    broadcastManager.sendBroadcast(requestIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @return true if the last recorded status reveals that the expand phase was ongoing.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context)==PlaylistManagerStatus.EXPANDING;
  }

  /**
   * @return true if the last recorded status reveals that the load or expand phases were ongoing.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistManagerStatus status = readStatus(context);
    return status==PlaylistManagerStatus.LOADING || status==PlaylistManagerStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistManagerStatus status = readStatus(context);
    // EXPANDING also counts as saving, since an expand may end by saving
    // (EXTRA_SAVE_AFTER_EXPANDING).
    return status==PlaylistManagerStatus.SAVING || status==PlaylistManagerStatus.EXPANDING;
  }

  public static String getActionPrefix() {
    return "com.evretec.coughing.sounds.Audio365249.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled. Every broadcast in this class goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, loader holds the writer created in savePlaylist. It is left alone so a write
    // in progress is not marked CANCELLED. Only PENDING or RUNNING tasks are cancelled.
    if (status != PlaylistManagerStatus.SAVING)
      if (loader != null)
        if (loader.state == Playlist.PlaylistReader.ReaderState.PENDING ||
            loader.state == Playlist.PlaylistReader.ReaderState.RUNNING)
          loader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
    if (expander != null)
      if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
          expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
        expander.cancel();
    super.onDestroy();
  }

  /**
   * Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents.
   *
   * @param intent the following intent extras properties might be used by this method:
   *               EXTRA_FILENAME                    used in ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE actions
   *                                                 (file to load from, or to save to).
   *               EXTRA_MAX_AGE_MILLISECS           used only in ACTION_LOAD action.
   *               EXTRA_FILES_RES_ID                used only in ACTION_EXPAND action.
   *               EXTRA_TITLES_RES_ID               used only in ACTION_EXPAND action.
   *               EXTRA_DESCRIPTIONS_RES_ID         used only in ACTION_EXPAND action.
   *               EXTRA_TRACK_TYPES_RES_ID          used only in ACTION_EXPAND action.
   *               EXTRA_SAVE_AFTER_EXPANDING        used only in ACTION_EXPAND action.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist p;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a playlist older than one day (24 * 60 * 60 * 1000 ms) is treated as
        // stale. 0 or less means no age limit.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default: 1 day
        if (filename != null && !"".equals(filename)) {
          p = loadPlaylist(filename, maxAge);
          // The cancelled flag is never reset on this instance, so once a cancel arrives, every
          // later load handled by the same instance reports CANCELLED_LOADING.
          if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (p != null){
            // Send a local broadcast signaling the loaded playlist
            final Intent requestIntent = new Intent();
            requestIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a successful load. A failed, stale or cancelled
            // load keeps the previous playlist.
            currentPlaylist = p;
            requestIntent.putExtra(EXTRA_FILENAME, filename);
            requestIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(requestIntent);
          } else {
            // Send a local broadcast signaling that no playlist was loaded
            final Intent requestIntent = new Intent();
            requestIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the reader failed or was cancelled.
            requestIntent.putExtra(EXTRA_STATUS, status.name());
            requestIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(requestIntent);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);
        p = currentPlaylist;
        if (p != null) {
          String playlistID = p.id;
          // All four resource ids must be given. The default 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A missing filename (null) still passes this test, so saving can be requested and then
          // fails in savePlaylist with ERROR_SAVING. Only an empty filename turns saving off.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Resources res = null;
          // A cancel that came first skips the expansion. It is reported below.
          if (!cancelled) {
            if (p != null && (res = getResources()) != null) {
              expander = new Playlist.PlaylistExpander(p.id, p.name);
              if (expander != null) {
                String[] items = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(trackTypesResId);
                // These fields are copied from the current playlist so that the built playlist
                // keeps them.
                expander.metadata = p.metadata;
                expander.properties = p.properties;
                expander.settings = p.settings;
                expander.extras = p.extras;
                p = expander.expand(items, titles, descriptions, types).build();
              } else
                p = null;
            } else
              p = null;
          }
          // The cancelled flag and the expander's own cancel state are checked after expand()
          // returns, so a cancel before or during the expansion is reported once.
          if (cancelled || (expander!=null && expander.isCancelled())) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else {
            if (p != null) {
              setStatus(PlaylistManagerStatus.EXPANDED);
              // AudioService, the broadcast and currentPlaylist all get the expanded playlist.
              AudioService.playlistExpanded(p);
              // Send a local broadcast signaling the expanded playlist
              final Intent requestIntent = new Intent();
              requestIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = p;
              requestIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(requestIntent);
              if (saveAfterExpanding)
                savePlaylist(p, filename);
            } else {
              setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistManagerStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current. If none has been loaded, this ends in ERROR_SAVING.
        p = currentPlaylist;
        savePlaylist(p, filename);
      } else if (ACTION_CANCEL.equals(action)) {}
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // ACTION_CANCEL is handled here, on the main thread, because onHandleIntent runs queued
    // intents one at a time on a worker thread and would only see the cancel after the running
    // task finished. Setting the flags here lets an ongoing load or expand notice it. The intent
    // is still passed on to super, so it is queued and later ignored by the empty ACTION_CANCEL
    // branch.
    if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader!=null)
        loader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
      if (expander!=null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
