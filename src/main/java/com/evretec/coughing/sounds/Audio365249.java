package com.evretec.coughing.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons, and as the item-click and context-menu
 * listener of the PlaylistAdapter, which refreshPlaylistView creates by passing this activity
 * three times.
 */
public class Audio365249 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //////////////// class-level fields ////////////////

    private static boolean DEBUG = true;
    /**
     * Static, so a single lookup object serves every instance of this screen; isParentReachable
     * checks it against the key "material".
     */
    private static ParentLookup parentLookup = new ParentLookup();

    // request codes for the sound-setting permission requests
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These request codes serve two purposes: they are sent to ActivityCompat.requestPermissions
     * and come back in onRequestPermissionsResult, and they select the sound type in
     * setSoundWithPermission. Any code outside 1 to 3 goes to the base class there, so new codes
     * must not collide with codes the base class handles.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    //////////////// instance fields ////////////////

    int activityIndex = -1;
    /**
     * Holds the sound action that is waiting for a permission grant, or -1 when none is waiting.
     * It is always set and cleared together with pendingItemIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for the waiting sound action, or -1. onActivityResult acts only when both
     * pending values are not -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences each time onStart runs, so this initial value only
     * applies before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // -------------------- Toasts ------------------------

    private Toast toast = null;

    // -------------------- Service variables ------------------------

    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. Together with
     * bindingInProgress, it stops onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStop unbinds when
     * either flag is set, so a bind that has not connected yet is still released.
     */
    private boolean bindingInProgress = false;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra. It is used once, either
     * in onServiceConnected or in refreshPlaylistView, whichever has both a playlist and a service
     * first, and is then reset to -1.
     */
    private int autoPlayTrack = -1; // Auto-play the specified track index
    /**
     * Set only between onRetainCustomNonConfigurationInstance and the next onPause. The framework
     * calls the retain hook after onStop and before onDestroy during a configuration change, so
     * onDestroy sees true and keeps playback running.
     */
    private boolean retainingInstance;

    /**
     * Non-null only while the cache service is connected; onStop clears it. While it is null, the
     * context-menu actions fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private AudioCache cacheSession;
    /**
     * Set to true right after bindService in onStart, before the connection arrives, so onStop
     * knows there is a binding to release.
     */
    private boolean cacheBound;
    /**
     * At most one sync task exists at a time: startCacheSync cancels the previous one, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask syncTask;
    /**
     * The three receiver fields are non-null only while registered with localBroadcastManager,
     * from onStart to onStop. The null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The four allow flags control which entries onCreateContextMenu adds, and are checked again
     * in onContextItemSelected before each action runs.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Requests that the first track play once a playlist and a service are both present. onCreate
     * resets it to false, and each auto-play path clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when a saved playlist
     * exists and is carried through instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh animation was asked for before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Null whenever the menu has no refresh item. startRefreshAnimation and stopRefreshAnimation
     * rely on this to know whether an action view can be expanded.
     */
    private MenuItem refreshMenuItem;

    // -------------------- Audio Service connection ------------------------

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Three cases follow. If the service has no tracks, it takes this screen's playlist. If
        // its playlist is compatible, this screen adopts the service's instance so the current
        // track and playback state carry over. Otherwise neither side changes. Auto-play runs only
        // when this screen already has a playlist; when the playlist is still loading,
        // refreshPlaylistView handles auto-play later.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder, and the service instance is read from its serviceRef.
            // A cleared reference gives null here, which the check below tolerates.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // playbackMode 1 is written every time this screen hands a playlist to the
                    // service or acts on it.
                    audioService.playbackMode = 1;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isCompatibleWith(servicePlaylist)) {
                    // The service's instance replaces the local one, so both sides share one
                    // object from here on and the adapter must be pointed at it as well.
                    playlist = servicePlaylist;
                    audioService.playbackMode = 1;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The explicit track takes priority over autoPlayFirst, and both requests are
                // cleared, so only one track ever starts.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Moves the cache service onto the shared map file "audio_cache.dat", merges this screen's own
     * cache file into it, and then starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // switch the service to the shared cache file, saving the one that was open
            if (audioCacheService.cacheMap != null) {
                // Nothing needs switching when the shared file is already selected.
                if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                    // A null or empty current name means the loaded map belongs to no file, so the
                    // shared file is selected directly, with true as the second argument.
                    if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                        audioCacheService.selectCacheMap("audio_cache.dat", true);
                    } else {
                        // A map that belongs to another file is stored under its own name and
                        // saved before the switch, so its entries are kept.
                        AudioCacheService.putCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                        audioCacheService.saveCache(audioCacheService.currentFilename);
                        audioCacheService.selectCacheMap("audio_cache.dat", false);
                    }
                }
            } else {
                // No map is loaded yet, so the shared file is selected without saving anything
                // first.
                audioCacheService.selectCacheMap("audio_cache.dat", false);
            }

            // merge this activity's own cache file into the shared one
            if (!AudioCacheService.wasNotFound(audioCacheService, "Audio365249_cache.dat")
                    && !"Audio365249_cache.dat".equals(audioCacheService.currentFilename)) {
                // When the per-screen file "Audio365249_cache.dat" is known to the service and is
                // not the file in use, AudioCacheLoader merges it into the current map and deletes
                // it. The loader runs as its own service, so this callback does not wait for it.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.coughing.sounds.extra.FILENAME", "Audio365249_cache.dat");
                intent.putExtra("com.evretec.coughing.sounds.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The sync needs audioCacheService, so this is the earliest point at which it can do
            // useful work. refreshPlaylistView starts it again whenever a new playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound is cleared here too, so onStop will not unbind a connection that has
            // already dropped.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * starts the cache sync, cancelling the one before so that onStop finds the only task.
     */
    private void startCacheSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The task reads all of its inputs through this reference, so it must be assigned before
        // execute.
        syncTask.activity = this;
        syncTask.execute();
    }

    // -------------------- Playlist-related ------------------------

    protected RecyclerView recyclerView;
    /**
     * Null until it is built from resources in onCreate or delivered by PlaylistManagerReceiver.
     * The same instance may also be held by the audio service after setPlaylist or after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    // -------------------- Status UI ------------------------

    private String statusText;
    /**
     * Keeps the last swatch color from onToolbarSwatchReady; a -1 swatch leaves it unchanged.
     */
    private int toolbarColor;

    // -------------------- StyledSeekBar and related fields ------------------------

    private boolean timeVisible = false;
    /**
     * Cleared in onStop. Each user of this field checks it for null before use.
     */
    private SeekBar seekBar;
    /**
     * Created with the activity on its thread, so runnables posted from background task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily by setCurrentTimeText. The blink runnable checks it for null because it may
     * run before any time has been shown.
     */
    private TextView currentTimeView;
    /**
     * Cached lookup for the status line. playTrack and onStop clear it so the next setStatusText
     * looks up the view again.
     */
    private TextView trackTitleView;
    /**
     * each run flips timeVisible. The first run hides the time, so it blinks on a two-tick cycle.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // The toggle happens only when the view exists, so timeVisible does not flip while
            // there is nothing to show.
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    // updates the seek bar and time text every second while playing
    private Runnable positionUpdater = new Runnable() {
        // The runnable reschedules itself only while isPlaying() is true, so the one-second
        // polling stops on its own when playback ends and must be posted again to resume.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows "0:00"
                    // instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio365249.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. The framework
     * keeps the created dialog for each id, so per-show work belongs in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAIT_TRACK_INFO_DIALOG = 3;

    /**
     * The item whose info is being fetched. Clearing it to null marks the fetch as finished or
     * abandoned, and it is saved as a parcelable so a pending fetch survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The trackInfo text fields are filled by showTrackInfo, read by onPrepareDialog, and saved
     * and restored under matching keys in onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null when no fetch is running. Cancelled by the wait dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl to decide whether a live item needs a new remote lookup. It is volatile
     * because it is read across threads.
     */
    volatile String lastUrl;
    /**
     * True while the info dialog is meant to be visible; its OK button and cancel listener set it
     * back to false. onCreate also uses it to decide whether the saved playlist may age.
     */
    boolean showingTrackInfo;
    private int cachedFlags = 0xdfffffff;
    private int cachedFlagsPrev = 0xdfffffff;
    /**
     * -1 until onCreate reads the display rotation. onPause compares the current rotation with it.
     */
    private int rotationAtStart = -1;

    /**
     * True when a saved playlist exists. It drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
     * views inside the dialog.
     */
    private View trackInfoView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio365249_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same resource array that onCreate scans to find activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio365249.parentLookup.check(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkColor) {
        // -1 means no swatch color, so the previous color is kept.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base class's onCreate runs first, so the layout is in place before the lookups
        // below.
        super.onCreate(savedInstanceState);
        // All three receivers are registered through this instance in onStart, so broadcasts
        // arrive only from inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365249_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change,
        // which happens often through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // find our parent class by scanning its list for a class name matching this one
        if (activityIndex == -1) {
            // not found yet; scan
            activityIndex = -1;
            // Each entry is a class name relative to the package. For example, the entry
            // "Audio365249" becomes "com.evretec.coughing.sounds.Audio365249", which matches
            // getClass().getName(). When nothing matches, activityIndex stays -1.
            String[] classNames = this.getResources().
                    getStringArray(R.array.activity_000_classes);
            String checkName = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            int length = classNames.length;
            int index = 0;
            while (index < length) {

                // check this class by appending it to our package name prefix
                String className = packagePrefix + classNames[index];
                if (checkName.equals(className)) {

                    // they match; register the activity and exit the loop
                    activityIndex = index;
                    break;
                }

                // increment the test index
                index++;
            }
        }
        // handle 'saved instance'
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; a missing key gives
            // false, null or the stated default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastUrl");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Writes the restored text back into the status view, because the view is
                // recreated empty.
                setStatusText(statusText);
            }
            // Restored here so onCreateOptionsMenu can restart the refresh animation that was
            // running before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The default of -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every create; only an explicit track index from the intent triggers
        // auto-play.
        autoPlayFirst = false;

        // load the saved playlist if there is one, otherwise build it from the resource arrays
        boolean loading = Audio365249_PlaylistManager.isLoading(this);
        // When the manager is already loading, for example after recreation, no new request is
        // made; the result arrives later through PlaylistManagerReceiver.
        if (!loading) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info fetch or dialog is active, a max age of 0 is sent instead of
                // one day. One day is 1000 × 60 × 60 × 24 = 86,400,000 ms.
                boolean keepSaved = (showingTrackInfo || trackInfoItem != null);
                long expirationAge = 1000L * 60L * 60L * 24L; // number of ms in a day
                loadPlaylist(keepSaved ? 0 : expirationAge);
            }
            else {
                // The expander builds the playlist directly from four parallel resource arrays
                // (files, titles, descriptions and types), so this path needs no manager round
                // trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio365249/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                Resources resources = this.getResources();
                expander.setTracks(
                        resources.getStringArray(R.array.Audio365249_track_files),
                        resources.getStringArray(R.array.Audio365249_track_titles),
                        resources.getStringArray(R.array.Audio365249_track_descriptions),
                        resources.getStringArray(R.array.Audio365249_track_types));
                expander.triggerType = Playlist.TriggerType.MANUAL;
                // The new playlist takes its play order and repeat mode from the current settings,
                // so a rebuilt list keeps the user's choices.
                expander.playOrder = this.currentPlayOrder();
                expander.repeatMode = this.currentRepeatMode();
                expander.ownerName = this.getClass().getName();
                playlist = expander.build();
                // Creates the adapter on the first call and also runs the cache sync and auto-play
                // checks.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start these flags come from disk. After recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                // wasn't in active state
                needRefreshAction = playlistExpandable = Playlist.hasSaved(this);
            }
            boolean expanding = Audio365249_PlaylistManager.isExpanding(this);
            if (expanding) {
                // The menu may not exist yet, so startRefreshAnimation may only set
                // progressWhenReady for onCreateOptionsMenu to act on later.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, this.findViewById(R.id.contentAdLayout));

        // remember the rotation so a configuration change can be told apart from leaving
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // onPause stops playback only when the rotation still equals this value; after a
            // change of rotation, playback continues.
            rotationAtStart = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Below API level 23 (M) this method always returns true. From M on, the answer comes from
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        boolean haveWrite = true;
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            haveWrite = Settings.System.canWrite(this);
        }
        return haveWrite;
    }

    /**
     * Stores the action before the dialog opens, because the user's answer comes back
     * asynchronously. Yes opens the system write-settings screen with request code 50 and
     * onActivityResult takes over from there; no, any other button, or cancelling clears the
     * pending action.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {

        // establish the operation to be performed after permission has been granted
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // ask user to approve permission
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI takes the system screen straight to this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.evretec.coughing.sounds"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio365249.this.pendingRequestCode = -1;
                                Audio365249.this.pendingItemIndex = -1;
                                break;

                            default:
                                Audio365249.this.pendingRequestCode = -1;
                                Audio365249.this.pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio365249.this.pendingRequestCode = -1;
                        Audio365249.this.pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used in requestWriteSettings. The result code is ignored, and the
        // permission is checked again directly, because that check decides whether to continue.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    // Continues with the storage permission step. setSoundWithPermission stores
                    // the same code and index again, so the chain can pause once more for a second
                    // permission.
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when there is no TelephonyManager. Only a phone type of PHONE_TYPE_NONE gives
     * false, and that hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasPhoneService() {
        boolean flag = true;
        final TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateContextMenu uses the track index as the item id and the action as the group id,
        // so this method gets both from the selected item.
        final int index = item.getItemId();
        // An id of -1 carries no track index, so the base class handles it.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (this.allowRingtone) {
                        // Each set-sound case runs in two steps: the system write-settings
                        // permission first (through requestWriteSettings and onActivityResult),
                        // then storage permission inside setSoundWithPermission. Both steps carry
                        // the same request code and index.
                        if (canWriteSettings()) {
                            this.setSoundWithPermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (this.allowNotificationSound) {
                        if (canWriteSettings()) {
                            this.setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (this.allowAlarmSound) {
                        if (canWriteSettings()) {
                            this.setSoundWithPermission(REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;

                case 4:
                    // Share link
                    if (this.allowShare) {
                        // The message stays null when there is no playlist or no item, so only the
                        // error toast appears and no share intent is sent.
                        String message = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.itemAt(index);
                            if (audioItem != null) {
                                message = this.describeItem(audioItem);
                                // what if there's nothing?
                                if (message.length() == 0) {
                                    // Falls back to the screen's title from ActivityTitles, looked
                                    // up by the activityIndex found in onCreate.
                                    message = this.getString(R.string.listening_to, ActivityTitles.titleAt(this, activityIndex));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (message != null) {
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Play queued chapter
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.itemAt(index);
                        // Only downloadable items that are not live streams can be fetched for
                        // queued playback.
                        if (audioItem == null || !audioItem.isDownloadable() || audioItem.streamInfo.isLive()) {
                            break;
                        }
                        // Each PendingIntent gets a fresh request code, so a later one for another
                        // track does not replace this one (Android matches PendingIntents by
                        // request code as well as by intent).
                        final int requestCode = RequestCodes.nextCode();
                        String title = audioItem.title;
                        // This play intent is not sent now. It is wrapped in a PendingIntent that
                        // the cache service fires once the download finishes.
                        Intent intent = new Intent("com.evretec.coughing.sounds.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.evretec.coughing.sounds.extra.TRACK_INDEX", index);
                        intent.putExtra("com.evretec.coughing.sounds.extra.PLAYER_TYPE", 1);
                        if (this.playlist != null) {
                            intent.putExtra("com.evretec.coughing.sounds.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        String managerPrefix = Audio365249_PlaylistManager.getActionPrefix();
                        // Passes the manager's action prefix and, below, a load intent, so the
                        // service can reload this playlist from "Audio365249_playlist.json" if it
                        // no longer holds it when the download ends.
                        intent.putExtra("com.evretec.coughing.sounds.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.evretec.coughing.sounds.extra.TITLE", title);
                        }
                        // lets the service reload the playlist if it isn't loaded
                        Intent loadIntent = Audio365249_PlaylistManager.createLoadIntent(this, "Audio365249_playlist.json");
                        int playlistRequestCode = RequestCodes.nextCode();
                        // A separate request code keeps the load PendingIntent distinct from the
                        // play PendingIntent created next, since both target a service.
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, playlistRequestCode, loadIntent, 0);
                        intent.putExtra("com.evretec.coughing.sounds.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound service is called directly. Otherwise a DOWNLOAD intent
                            // carrying the same uri and auto-play PendingIntent starts the cache
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.coughing.sounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evretec.coughing.sounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.coughing.sounds.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12:
                    // Queue up chapter for stream/download
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.itemAt(index);
                        // Uses the same filter as the queued-play case, but with auto-play off, so
                        // the file is only downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithDefaults(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evretec.coughing.sounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evretec.coughing.sounds.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel queued chapter request
                    if (this.playlist != null && this.audioCacheService != null) {
                        // Cancelling needs the bound service's cacheMap to read the item's state,
                        // so nothing happens while the service is unbound.
                        final AudioItem audioItem = this.playlist.itemAt(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.State state = this.audioCacheService.cacheMap.getState(uri);
                                // Only queued or active downloads can be cancelled. The cancel
                                // intent carries the uri, a timestamp and the cache filename that
                                // the downloader should update.
                                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.evretec.coughing.sounds.FileDownloader.action.CANCEL", null, this.audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.evretec.coughing.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.evretec.coughing.sounds.extra.AUDIO_CACHE_FILENAME", this.audioCacheService.currentFilename);
                                    this.audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track.
                case 15:
                case 14:
                    // Play chapter
                    this.playTrack(index);
                    break;

                case 16:
                    // Pause current chapter
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isCompatibleWith(this.audioService.getPlaylist()) &&
                            this.playlist.canActOn(index)) {
                        // Pause and stop act only when the service holds a playlist compatible
                        // with this one and canActOn accepts the index, so another screen's
                        // playback is left alone.
                        this.audioService.playbackMode = 1;
                        this.audioService.setAutoStart(false);
                        final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case 17:
                    // Stop current chapter
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isCompatibleWith(this.audioService.getPlaylist()) &&
                            this.playlist.canActOn(index)) {
                        this.audioService.playbackMode = 1;
                        this.audioService.setAutoStart(false);
                        final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case 18:
                    // Clear cached chapter files
                    if (this.audioService != null && this.playlist != null) {
                        // When the service is playing this list, playback is cleared before the
                        // item's size is set to 0. Otherwise only the size is reset, and that
                        // needs the cache service.
                        boolean removed = false;
                        if (this.playlist.isCompatibleWith(this.audioService.getPlaylist()) &&
                                this.playlist.canActOn(index)) {
                            this.audioService.playbackMode = 1;
                            this.audioService.setAutoStart(false);
                            this.audioService.clearPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUrl(index), 0);
                            }
                            removed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUrl(index), 0);
                            removed = true;
                        }
                        // The list is redrawn only when something changed, so cache indicators
                        // stay in step.
                        if (removed) {
                            final RecyclerView.Adapter baseAdapter = this.recyclerView.getAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete cached chapter
                    if (this.playlist != null) {
                        // Deleting works with or without the bound cache service; without it, a
                        // DELETE intent goes to AudioCacheService.
                        final AudioItem audioItem = this.playlist.itemAt(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evretec.coughing.sounds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.coughing.sounds.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case 6:
                    // Get chapter information
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.itemAt(index);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the wait dialog reads trackInfoItem to choose and start the fetch
                            // task.
                            this.trackInfoItem = audioItem;
                            this.showDialog(WAIT_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; every case above returns true, even
                    // when its guards skipped the action.
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        // for groups that have to return here
        return true;
    }

    // -------------------- user interaction ------------------------

    @Override
    public void onClick(final View view) {
        // Play hands the service this playlist and starts at the playlist's current index, or 0
        // without a playlist. Prev and next drive the service only when it is playing this list;
        // otherwise they move the local cursor and redraw.
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playbackMode = 1;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    final int index = (this.playlist != null) ? this.playlist.currentIndex() : 0;
                    intent.putExtra("com.evretec.coughing.sounds.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evretec.coughing.sounds.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is not playing this list, only the playlist's current index
                // changes, so the next play starts from the new position.
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceType.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                String text = null;
                Playlist.PlayOrder newOrder;
                if (currentPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    newOrder = Playlist.PlayOrder.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newOrder = Playlist.PlayOrder.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. setRepeatMode saves each step
                // and shows its toast.
                Playlist.RepeatMode newMode = null;
                String text = null;

                // cycle through the repeat modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, text);
                        break;

                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, text);
                        break;

                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, text);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private Playlist.PlayOrder currentPlayOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.playOrderOverride;
            } else if (this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Reads REPEAT_MODE from the SHARED_PREFS_ID file, defaulting to the name "OFF". Enum valueOf
     * throws IllegalArgumentException for a stored string that is not a constant name. With a
     * preferences object present, the result is never null.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.
                    valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // get the repeat mode from the preferences; if none, use the playlist's default
        Playlist.RepeatMode repeatMode = this.savedRepeatMode();
        // The playlist and service fallbacks run only when savedRepeatMode returns null, so the
        // saved preference normally decides the mode.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatModeOverride;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service, the local playlist and the preference, in that order, so it
     * holds whether or not a service is bound. A null or empty message skips the toast, which is
     * how menu selections apply the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // notify service
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        // also set explicitly in case there is no service
        if (this.playlist != null) {
            this.playlist.repeatModeOverride = newMode;
        }

        // update the saved preference
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                // commit writes synchronously, so the next currentRepeatMode call, for example
                // from onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        // show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            // A single Toast is reused, so fast repeated taps replace its text rather than
            // queueing several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    // -------------------- handled broadcasts ------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.coughing.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evretec.coughing.sounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * This named preferences file holds the repeat mode. The list scroll position goes to the
     * separate activity-private file from getPreferences.
     */
    private static final String SHARED_PREFS_ID = "com.evretec.coughing.sounds.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Handles broadcasts from the audio service. All of them are ignored unless the service holds
     * a playlist compatible with this screen's, so playback started elsewhere does not move this
     * seek bar or status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            // Audio Service state changed; refresh the list to reflect it
            if ("com.evretec.coughing.sounds.broadcast.STATE_CHANGED".equals(action)) {
                // update the adapter from the service state
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.coughing.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast extra, defaulting to 0, and sets both
                    // the seek bar and the time text.
                    int seekPosition = intent.getIntExtra("com.evretec.coughing.sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evretec.coughing.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.evretec.coughing.sounds.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evretec.coughing.sounds.broadcast.ERROR".equals(action)) {
                // A null message leaves the status line unchanged.
                String text = intent.getStringExtra("com.evretec.coughing.sounds.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }

    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the delivered playlist
     * (LOADED also saves it again), NOT_LOADED falls back to expanding from resources, and
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // determine whether the service has no playlist or a compatible one
                boolean samePlaylist = false;
                if (audioService != null) {
                    // Compares against the old playlist before it is replaced; true also when the
                    // service holds no playlist. samePlaylist can only be true while audioService
                    // is non-null, which the setPlaylist call below depends on.
                    samePlaylist = (audioService.getPlaylist() == null) || audioService.getPlaylist().isCompatibleWith(Audio365249.this.playlist);
                }

                // preserve the existing repeat and play order modes and overrides, if any
                Playlist.RepeatMode repeatModeOverride = currentRepeatMode();
                // Both modes are read before the field is replaced, so the new playlist inherits
                // the settings in force now.
                Playlist.PlayOrder playOrderOverride = currentPlayOrder();

                // retrieve the playlist and set the modes and overrides if we got a playlist
                Playlist playlist = Audio365249_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist, view and service
                // untouched.
                if (playlist != null) {
                    Audio365249.this.playlist = playlist;
                    Audio365249.this.playlist.repeatModeOverride = repeatModeOverride;
                    Audio365249.this.playlist.playOrderOverride = playOrderOverride;

                    // hand the playlist to the service, keeping its current track
                    Audio365249.this.syncServicePlaylist(Audio365249.this.playlist);

                    // now that we have a playlist, we can update the view
                    refreshPlaylistView();

                    // since it's been updated and reloaded, immediately re-save the updated playlist
                    savePlaylist();

                    // set the new playlist and readiness state
                    if (samePlaylist) {
                        // After syncServicePlaylist has given the new list to the service, it is
                        // set again here whenever the two were compatible before the change.
                        Audio365249.this.audioService.setPlaylist(Audio365249.this.playlist);
                        Audio365249.this.audioService.playbackMode = 1;
                    }
                }
            }
            else if ("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist exists, so it is rebuilt from the resource arrays
                // through the manager.
                Audio365249.this.expandPlaylist();
            }
            else if ("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // determine whether the service has no playlist or a compatible one
                boolean samePlaylist = false;
                if (audioService != null) {
                    // Same check as in the LOADED branch, against the playlist in place before
                    // this broadcast.
                    samePlaylist = (audioService.getPlaylist() == null) || audioService.getPlaylist().isCompatibleWith(Audio365249.this.playlist);
                }

                // preserve the existing repeat and play order modes and overrides, if any
                Playlist.RepeatMode repeatModeOverride = currentRepeatMode();
                Playlist.PlayOrder playOrderOverride = currentPlayOrder();

                // retrieve the playlist and set the modes and overrides if we got a playlist
                Playlist playlist = Audio365249_PlaylistManager.getCurrentPlaylist();
                // This branch does not call savePlaylist, because expandPlaylist asks the manager
                // to save after expanding.
                if (playlist != null) {
                    Audio365249.this.playlist = playlist;
                    Audio365249.this.playlist.repeatModeOverride = repeatModeOverride;
                    Audio365249.this.playlist.playOrderOverride = playOrderOverride;

                    // hand the playlist to the service, keeping its current track
                    Audio365249.this.syncServicePlaylist(Audio365249.this.playlist);

                    // since we might actually have a playlist this time, update our visual state
                    Audio365249.this.refreshPlaylistView();

                    // set the new playlist and readiness state
                    if (samePlaylist) {
                        Audio365249.this.audioService.setPlaylist(Audio365249.this.playlist);
                        Audio365249.this.audioService.playbackMode = 1;
                    }
                }

                // stop updating our visual state
                Audio365249.this.stopRefreshAnimation();
            }
            else if ("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra holds an enum name. valueOf throws IllegalArgumentException for
                // any other string; a missing extra is skipped by the null check.
                final String state = intent.getStringExtra("com.evretec.coughing.sounds.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(state);
                    // Only ERROR_EXPANDING has a visible effect, stopping the refresh animation
                    // that expandPlaylist started.
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio365249.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. The callers
     * have already stored newPlaylist in this.playlist, so the equality check compares the
     * service's list with the new one. If they differ but are compatible, the index is found in
     * three tries: the service's own index when it still points at the service's current item,
     * then an equals search in the new list, then a case-insensitive uri search. Example: the
     * service is on an item with uri "a.mp3" and the new list holds "A.MP3" at position 5, so
     * index becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isCompatibleWith(newPlaylist)) {
                        // An incompatible list is never handed over, so the service keeps playing
                        // whatever it holds.
                        return;
                    }

                    // find the service's current track in the new playlist
                    int index = servicePlaylist.currentIndex();
                    // The service's index is kept only when it is valid and still names the
                    // service's current item; otherwise the new list is searched and index
                    // restarts at -1.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a playlist, equal or not, so
                // the list shows the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached also when the service held no playlist, so the first list always goes to the
            // service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playbackMode = 1;
        }
    }

    /**
     * Builds a playlist shell with id, trigger, order, repeat mode and owner but no tracks, and
     * parks it with the manager. The manager then fills it from the resource arrays named by id in
     * the intent and saves it to "Audio365249_playlist.json". The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.evretec.coughing.sounds.Audio365249.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio365249_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio365249/playlist_0";
        expander.triggerType = Playlist.TriggerType.MANUAL;
        expander.playOrder = currentPlayOrder();
        expander.repeatMode = currentRepeatMode();
        expander.ownerName = this.getClass().getName();
        Playlist playlist = expander.build();

        // Stored before startService, so the manager has the shell to expand when it handles the
        // intent.
        Audio365249_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365249_track_files);
        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365249_track_titles);
        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365249_track_descriptions);
        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365249_track_types);
        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.FILENAME", "Audio365249_playlist.json");
        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the max age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationAge) {
        Intent intent = new Intent(
                "com.evretec.coughing.sounds.Audio365249.PlaylistManager.action.LOAD",
                null,
                this,
                Audio365249_PlaylistManager.class);
        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.FILENAME", "Audio365249_playlist.json");
        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAge);
        this.startService(intent);
    }

    /**
     * The manager saves its current playlist, so this screen's list must be set there before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evretec.coughing.sounds.Audio365249.PlaylistManager.action.SAVE",
                null,
                this,
                Audio365249_PlaylistManager.class);
        intent.putExtra("com.evretec.coughing.sounds.PlaylistManager.extra.FILENAME", "Audio365249_playlist.json");
        Audio365249_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * With a menu item present, its action view is expanded now. Otherwise progressWhenReady is
     * set, and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean gotActionItem = false;
        if (this.refreshMenuItem != null) {
            gotActionItem = true;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = !gotActionItem;
    }

    /**
     * Clears progressWhenReady, so a menu created later does not restart an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The adapter is created only on the first call; later calls give the existing adapter the new
     * playlist. Auto-play starts only when the service is stopped, or paused on a different
     * playlist. For example, a service paused on this same list is not restarted, yet the request
     * is still cleared.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // restore the scroll position of the list
        restoreScrollPosition();

        // bring the cache states in line with the playlist that has just arrived, once the cache
        // service has connected (onServiceConnected starts the sync otherwise)
        if (audioCacheService != null) {
            // Without a cache service there is nothing to sync yet; onServiceConnected starts the
            // sync when the service connects.
            startCacheSync();
        }

        // auto-play the requested track if the service is idle or paused on another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isCompatibleWith(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up even when playback was not started, so a later refresh
                // never starts it.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isCompatibleWith(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private void restoreScrollPosition() {
        // set the saved position in the list, or scroll to beginning
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Index 0, the top, is used when nothing has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Uses the first completely visible row. NO_POSITION, returned for example for an
            // empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // save the current position in the list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist compatible with this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isCompatibleWith(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Needs the bound cache service to turn the name into a path, so it returns false while that
     * service is disconnected, as well as for a null or empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onItemClick(final int index) {
        // Negative positions are ignored.
        if (index >= 0) {

            // "Play"
            this.playTrack(index);
        }
    }

    private void playTrack(final int index) {
        if (this.playlist != null) {
            // The cursor moves before the adapter lookup, so the service receives a playlist
            // already pointing at the requested track.
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays when the adapter has no item at
            // that index or when the service is not connected.
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playbackMode = 1;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evretec.coughing.sounds.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes setStatusText look the status view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                // Binding with the play intent uses BIND_AUTO_CREATE; onStop releases it, since
                // bindingInProgress is set.
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, int position) {
        if (this.playlist != null) {
            // Invalid positions get no menu at all. A valid position with a null item still gets
            // the default header and the entries.
            if (this.playlist.isValidIndex(position)) {
                AudioItem audioItem = this.playlist.itemAt(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // groupId selects the action, itemId is the track index
                if (this.allowRingtone && this.hasPhoneService()) {
                    // The track index goes into the item id, and the group id selects the action
                    // in onContextItemSelected. The ringtone entry also needs a phone service.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.allowNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.allowAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.allowShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE if needed, explaining why first when the system says a
     * rationale should be shown. Either way the request code is the sound's code, so
     * onRequestPermissionsResult finishes the action. With the permission already held, the sound
     * is set immediately and the pending action cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // save the request code and item index so we can pick up again after getting permission,
        // if we don't already have it, in onRequestPermissionsResult()
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // From here on, only the storage permission is checked; the write-settings permission was
        // checked before this method was called.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // we don't have permission to write to the external store, so check if we should show
            // a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // callback to handle the user's choice to request the permission or not
                DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes sends the request using the stored pending code; no, any other
                        // button, or cancel drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission for WRITE_EXTERNAL_STORAGE
                                ActivityCompat.requestPermissions(Audio365249.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio365249.this.pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio365249.this.pendingRequestCode = -1;
                                Audio365249.this.pendingItemIndex = -1;
                                break;

                            default:
                                Audio365249.this.pendingRequestCode = -1;
                                Audio365249.this.pendingItemIndex = -1;
                                break;
                        }
                    }

                };

                // on cancel, clears the pending activity and index
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio365249.this.pendingRequestCode = -1;
                        Audio365249.this.pendingItemIndex = -1;
                    }
                };

                // explain why the permission is needed before asking for it
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request), rationaleListener, cancelListener);
            }
            else {
                // request permission for WRITE_EXTERNAL_STORAGE
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {

            // we have permission to write to the external store; do it
            switch (requestCode) {
                // Each request code maps to one RingtoneManager type; unknown codes do nothing but
                // still clear the pending action.
                case REQUEST_RINGTONE:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // reset pending operation and index on completion
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Checks in order: mounted external storage, a valid item, not a live stream, and a phone
     * service for ringtones. Only then does SetRingtoneService receive the item, the playlist
     * folder and the type. Each failed check shows a toast naming the sound type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        // if no external storage, we can't set the sound; notify the user
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // check if the pending item has been selected
        if (this.playlist != null) {
            // An invalid index gives null here instead of reaching itemAt.
            AudioItem audioItem = this.playlist.isValidIndex(itemIndex) ? this.playlist.itemAt(itemIndex) : null;
            if (audioItem != null) {

                // can't use live streams
                if (audioItem.streamInfo.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds can be set on any device; a ringtone also needs a
                // phone service.
                if (this.hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {

                    // create a service to set the sound, passing it the file info
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the playlist folder too, so it can find asset files stored
                    // under a folder.
                    intent.putExtra("com.evretec.coughing.sounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evretec.coughing.sounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evretec.coughing.sounds.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than RINGTONE, NOTIFICATION
     * or ALARM throws IllegalArgumentException; setAsSound only passes those three.
     */
    private String soundTypeName(int soundType) {
        final int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(resourceId);
    }

    /**
     * Returns true only for MEDIA_MOUNTED; read-only storage counts as not mounted, because a file
     * has to be written.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener runs when the dialog is dismissed without a button.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops only if the display rotation matches the one recorded in onCreate. A
        // pause after the rotation changed lets the sound keep playing.
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (this.rotationAtStart == rotation) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
        }
        // Saving here lets restoreScrollPosition return to the same row after the screen is
        // recreated or resumed.
        saveScrollPosition();
        // Cleared on every pause, so only a retain call made after this pause protects playback in
        // onDestroy.
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. The base implementation's return value is passed through.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs when the user leaves on purpose, for example with the home button, and stops playback
     * unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null) {
            if (!this.retainingInstance) {
                if (this.audioService.isPlaying()) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The same stop rule as onUserLeaveHint. The service reference is then dropped and any
        // info fetch cancelled, so no callback writes to this destroyed screen.
        if (this.audioService != null) {
            if (!this.retainingInstance) {
                if (this.audioService.isPlaying()) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Each key here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastUrl", this.lastUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is recorded only while it is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // onStart binds both services and registers three local receivers; onStop releases each of
        // them, in the same groups.
        super.onStart();

        // read the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // set up the media player service
        if (!serviceBound && !bindingInProgress) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            bindingInProgress = true;
            // The START action binds the soundboard service; onServiceConnected then receives it
            // through the same ServiceBinder path as the audio service.
            Intent intent = new Intent(
                    "com.evretec.coughing.sounds.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra("com.evretec.coughing.sounds.extra.PLAYER_TYPE", 1);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // This binding delivers cacheServiceConnection.onServiceConnected, which selects the
            // shared cache file and starts the first sync.
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
            // bound from here on, so onStop releases the binding even before it connects
            cacheBound = true;
        }

        // register receiver for the audio service broadcasts
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.coughing.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.coughing.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.coughing.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.coughing.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.coughing.sounds.broadcast.ERROR");
            // The filters add CATEGORY_DEFAULT, so only broadcasts carrying this category or none
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // register receiver for the ringtone service broadcasts
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.coughing.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.coughing.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // register receiver for the playlist manager broadcasts
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.coughing.sounds.Audio365249.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only playlists that came from a saved file, and skips the request when the manager
        // is already saving.
        if (playlistExpandable) {
            if (!Audio365249_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel sync task
        if (syncTask != null) {
            // Cancelling stops the loop between items, and the task's onPostExecute no longer
            // redraws the list.
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbind from media player service
        if (this.serviceBound || this.bindingInProgress) {
            // a bind that has not connected yet is released too, and onStart binds again.
            this.unbindService(this.serviceConnection);
            // Both flags are reset, so the next onStart binds again.
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            // Dropping the reference makes context-menu actions fall back to intents until the
            // cache service connects again.
            this.audioCacheService = null;
        }

        // unregister broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped because the layout may be rebuilt before the next start; the
        // lookups run again lazily.
        this.trackTitleView = null;
        this.seekBar = null;

        // Ends any refresh animation; onCreate restarts it if the manager is still expanding.
        stopRefreshAnimation();
    }

    /**
     * Creates each dialog once per id; the framework reuses it, and onPrepareDialog fills it for
     * every show. The wait dialog's cancel listener cancels the fetch and removes the dialog, so
     * the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case WAIT_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; otherwise cancelling just closes the
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(WAIT_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG:
                // Inflate the layout for the dialog
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Pass the layout to the builder
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear the flag, so onSaveInstanceState stops
                                // recording the scroll offset and onCreate no longer treats info
                                // as showing.
                                Audio365249.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio365249.this.showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            default:

                // use base class for other dialogs
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Starts the fetch for the wait dialog and fills in the info dialog. Every fetch path finishes
     * in showTrackInfo, which removes the wait dialog and shows the result.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case WAIT_TRACK_INFO_DIALOG:
                if (this.trackInfoItem != null) {

                    // A live stream is looked up remotely only when its uri differs from lastUrl;
                    // otherwise the dialog shows the title with no extra info.
                    if (this.trackInfoItem.streamInfo.isLive()) {
                        if (this.isNewUrl(this.trackInfoItem.uri)) {
                            final AudioItem audioItem = this.trackInfoItem;
                            // Both completion callbacks end in showTrackInfo; a failed lookup uses
                            // ShoutcastInfo.empty(), so the dialog still opens.
                            final RemoteTaskListener listener = new RemoteTaskListener() {
                                @Override
                                public void onComplete(final ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onComplete(int result) {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            };
                            this.trackInfoTask = new RemoteInfoTask(listener);
                            this.trackInfoTask.execute(new String[]{this.trackInfoItem.uri});
                        }
                        else {
                            this.showTrackInfo(this.trackInfoItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        final AudioItem audioItem = this.trackInfoItem;
                        final RemoteTaskListener listener = new RemoteTaskListener() {
                            @Override
                            public void onComplete(final ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onComplete(int result) {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };

                        // asset items are read through a file descriptor, others by their location
                        if (this.trackInfoItem.isAsset()) {
                            this.trackInfoTask = new AssetInfoTask(listener);
                            try {
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder "sounds" and uri "cough1.mp3" open
                                // "sounds/cough1.mp3".
                                String folderName = this.trackInfoItem.uri;
                                String overrideFolder = this.playlist.folder;
                                if (overrideFolder != null && !"".equals(overrideFolder)) {
                                    folderName = overrideFolder + "/" + folderName;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(folderName);
                                this.trackInfoTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still shows the info dialog, with
                                // no extra info. The call is posted, so it runs after this prepare
                                // call returns.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    final AudioItem finalAudioItem = audioItem;
                                    this.handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Audio365249.this.showTrackInfo(finalAudioItem, ShoutcastInfo.empty());
                                                }
                                            });
                                }
                            }
                        }
                        else {
                            // Items that are not assets are read from their uri.
                            this.trackInfoTask = new FileInfoTask(listener);
                            this.trackInfoTask.execute(new String[]{this.trackInfoItem.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, the wait dialog is removed through a posted runnable,
                    // after this prepare call has returned.
                    if (this.handler != null) {
                        this.handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(WAIT_TRACK_INFO_DIALOG);
                                    }
                                });
                    }
                }
                break;

            case TRACK_INFO_DIALOG:
                // Each of the five sections below shows its heading, line and text only when the
                // text is non-empty, and sets all three to GONE otherwise. The title falls back to
                // the track_has_no_title string.
                if (this.showingTrackInfo && this.trackInfoView != null) {

                    // title
                    TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    // artist
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after
                            // layout, since a scroll set before the text is measured has no
                            // effect.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio365249.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Shown as an always-visible action with its icon when enabled; otherwise the share item
        // is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured only when the refresh action is wanted, and a start that was
        // deferred earlier is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cases that leave handled false, including the two shuffle items and a repeat choice made
     * with no playlist, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String toastMessage = null;
        switch (item.getItemId()) {

            case R.id.refresh:
                // Re-expand Playlist from remote file
                saveScrollPosition();
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can return to it.
                this.expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat choices apply only with a playlist present, and they save and apply the
            // mode without a toast.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.share:
                // construct the message
                String shareMessage = "";
                // The service's current track is preferred: the share text is the "listening to"
                // line plus the uri for remote items. For example, a remote current item with
                // title "Cough 1" gives the formatted title, a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackDescription = audioService.getCurrentTitle();
                    // prepend description
                    if (trackDescription != null && trackDescription.length() > 0) {
                        String noTrackMessage = this.getString(R.string.no_track);
                        // The no_track placeholder is not shared as a title; if it is the current
                        // title, only the uri part can follow.
                        if (!trackDescription.equals(noTrackMessage)) {
                            shareMessage = this.getString(R.string.listening_to, trackDescription);
                        }
                    }
                    // append trackURL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    // Without a service track, the playlist's current item is described by
                    // describeItem instead.
                    AudioItem audioItem = this.playlist.currentItem();
                    shareMessage = this.describeItem(audioItem);
                }
                // what if there's nothing?
                if (shareMessage.length() == 0) {
                    // The same title fallback as the context-menu share.
                    shareMessage = this.getString(R.string.listening_to, ActivityTitles.titleAt(this, activityIndex));
                }

                // send the message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;

            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the repeat submenu entry that matches the current mode, defaulting to off; the
        // base class finishes preparing the menu.
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = this.currentRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        break;
                }
                MenuItem item = submenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, and adds a space and
     * the uri for remote items. For example, title "Cough", artist "Band", album "Live", no year
     * gives "Cough (Band, Live)". Without a title the uri is used alone. The result always goes
     * through the listening_to format, even when empty.
     */
    private String describeItem(final AudioItem audioItem) {
        String itemDescription = "";
        if (audioItem != null) {
            String description = audioItem.title;
            if (description != null && description.length() > 0) {

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (audioItem.artist != null && audioItem.artist.length() > 0) {
                    hasArtist = true;
                }
                if (audioItem.album != null && audioItem.album.length() > 0) {
                    hasAlbum = true;
                }
                if (audioItem.year != null && audioItem.year.length() > 0) {
                    hasYear = true;
                }
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and commas go only between the parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += audioItem.artist;
                        if (hasAlbum) {
                            description += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            description += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        description += audioItem.album;
                        if (hasYear) {
                            description += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        description += audioItem.year;
                    }
                    description += ")";
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += ' ';
                    }
                    description += audioItem.uri;
                }
                itemDescription = description;
            } else {
                final String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    itemDescription = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, itemDescription);
    }

    /**
     * Can be called from a task callback off the UI thread, so the task and item are cleared at
     * once and all view and dialog work is posted to the handler. Artist, album and year are reset
     * to empty, so their sections stay hidden in the dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(WAIT_TRACK_INFO_DIALOG);

                            String shoutcastText;
                            // ShoutcastInfo.empty() is compared by reference, so the stream lines
                            // appear only for an info object returned by a real lookup.
                            if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                // initialize the track info fields
                                String newline = System.getProperty("line.separator");
                                // A non-empty server name is appended to the title after two line
                                // separators.
                                Audio365249.this.trackInfoTitle = (shoutcastInfo.getServerName().length() > 0) ?
                                        (audioItem.title + newline + newline + shoutcastInfo.getServerName()) : audioItem.title;
                                // Builds five lines: status, current and unique listeners, peak,
                                // maximum, and bitrate.
                                StringBuilder builder = new StringBuilder();

                                // "Status: Online"
                                builder.append(Audio365249.this.getString(
                                        shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                                builder.append(newline);
                                // "Current Listeners: 35 (250)"
                                builder.append(Audio365249.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                                builder.append(newline);
                                // "Peak Listeners: 41"
                                builder.append(Audio365249.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                                builder.append(newline);
                                // "Maximum Listeners: 5000"
                                builder.append(Audio365249.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                                builder.append(newline);
                                // "Bitrate: 128"
                                builder.append(Audio365249.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                                shoutcastText = builder.toString();
                            }
                            else {
                                Audio365249.this.trackInfoTitle = audioItem.title;
                                shoutcastText = "";
                            }
                            Audio365249.this.trackInfoShoutcast = shoutcastText;
                            Audio365249.this.trackInfoArtist = "";
                            Audio365249.this.trackInfoAlbum = "";
                            Audio365249.this.trackInfoYear = "";
                            Audio365249.this.trackInfoDescription = audioItem.description;
                            Audio365249.this.trackInfoScrollY = 0;
                            // Set before showDialog, because onPrepareDialog fills the info views
                            // only while showingTrackInfo is true.
                            Audio365249.this.showingTrackInfo = true;

                            // show the track info dialog
                            Audio365249.this.showDialog(TRACK_INFO_DIALOG);

                            // show the item's location in the status line
                            setStatusText(audioItem.uri);
                        }
                    }
            );
        }
    }

    /**
     * Returns false for a null url, so such an item never starts a remote lookup.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The pending item index is used only when the first result is a grant. The pending action is
     * cleared after every result, granted or denied, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the pending operation
        this.pendingRequestCode = -1;
        // Cleared here as well, because the rationale dialog path leaves the values set until the
        // system answers.
        this.pendingItemIndex = -1;
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, even when no status view exists yet.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(this.statusText);
        }
    }

    /**
     * The time view is looked up on first use and cached; with no such view in the layout, the
     * text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists from a saved file are reconsidered. The manager's last status decides the
        // step: after EXPANDED the list is expanded again, and after SAVED the file is reloaded
        // with a one-day (86,400,000 ms) max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio365249_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's fields from
         * the worker thread through this reference.
         */
        Audio365249 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns false at once when there is no playlist or the cache service is not
            // connected.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Read-only storage is enough here because this task only checks whether files
                // exist.
                String storageState = Environment.getExternalStorageState();
                // Read-only storage is enough here because this task only checks whether files
                // exist.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads are restarted only while the network is connected.
                boolean connected = NetworkStatus.isConnected();
                if (activity.audioService != null) {
                    // With a service present, per-item states are also brought in line with the
                    // player; without one, only the file checks in the other branch run.
                    boolean playingThis = activity.playlist.isCompatibleWith(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another list, the current item is compared
                        // against AudioItem.empty(), so no item of this list is treated as
                        // current.
                        currentItem = AudioItem.empty();
                    }
                    // Each pass checks isCancelled, so cancelling from onStop or startCacheSync
                    // ends the loop between items.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.itemAt(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                // Both uris are normalized and compared case-insensitively, so
                                // small differences in spelling still match the playing item.
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item whose file is gone, or whose storage cannot be
                                // read, is unpinned.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cacheFileExists(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReadable && activity.cacheFileExists(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // A queued download restarts only for downloadable, non-live
                                // items. This does not set changed, since the cache service's own
                                // state tracks the download.
                                if (connected && state == CacheItem.State.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                        activity.audioCacheService.downloadWithDefaults(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING state left on an item that is no
                                    // longer current is reset to STOPPED, so only one row shows as
                                    // active.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThis && isCurrent) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped player leaves the current item's state as it
                                        // is.
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; items that are already
                    // consistent are skipped, so changed is set only when an update happened.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.itemAt(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.cacheFileExists(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cacheFileExists(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // item.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
