/*
 * Plays a playlist's tracks one MediaPlayer at a time, driven by PLAY, PAUSE, STOP, REWIND and
 * SKIP start intents and by binding. Every state change is stored in the field and in the playlist
 * and sent as a local broadcast, with further broadcasts for track changes, pauses and errors. A
 * static list of live services lets playlistLoaded and playlistExpanded reach running players on
 * the main thread. A PLAY for a playlist the service does not yet hold records it as pending and
 * fires the load intent, and playlistLoaded later plays the waiting track.
 */
package com.evretec.coughing.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist with Android's MediaPlayer and reports its state through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { STOPPED, PREPARING, PLAYING, PAUSED }

    private static final String ACTION_BASE = "com.evretec.coughing.sounds.audio.action.";
    private static final String BROADCAST_BASE = "com.evretec.coughing.sounds.broadcast.";
    private static final String EXTRA_BASE = "com.evretec.coughing.sounds.extra.";

    /**
     * the running players, touched only on the main thread.
     */
    private static final List<AudioService> services = new ArrayList<>();

    public int playbackMode;
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.STOPPED;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * a playlist that a PLAY request waits for, and the track to play once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * hands a loaded playlist to each player that waits for it, and plays the requested track.
     */
    public static void playlistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Works on a copy of the list, and a playlist whose id is null matches no player.
                // Clearing the pending id first means a second load of the same playlist does not
                // restart it.
                for (AudioService service : new ArrayList<>(services)) {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            }
        });
    }

    /**
     * an expanded playlist replaces a compatible one that a player holds, at the same track.
     */
    public static void playlistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : services) {
                    if (service.playlist != null && service.playlist.isCompatibleWith(playlist)) {
                        // Carries over the current index so the swap does not move the player to
                        // another track; the playing MediaPlayer is left as it is.
                        playlist.setCurrentIndex(service.playlist.currentIndex());
                        service.setPlaylist(playlist);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and removed in onDestroy, both on the main thread, so the static helpers
        // see only live services.
        services.add(this);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // This is -1 when the extra is absent: play then starts the first track, while a
            // paused player resumes its current one.
            int index = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // ask for the playlist; playlistLoaded plays the track once it is here
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (isPaused() && playlist != null && (index < 0 || index == playlist.currentIndex())) {
                mediaPlayer.start();
                setState(PlaybackState.PLAYING);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pausing is done only from PLAYING, so a pause while preparing or stopped is ignored.
            if (state == PlaybackState.PLAYING) {
                mediaPlayer.pause();
                setState(PlaybackState.PAUSED);
                broadcast(new Intent(BROADCAST_BASE + "POSITION_CHANGED")
                        .putExtra(EXTRA_BASE + "SEEK_POSITION", getPosition()));
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getRewindAction().equals(action)) {
            // Playlist decides how previous and advance move the index; play then rebuilds the
            // player for that index.
            playlist.previous();
            play(playlist.currentIndex());
        } else if (playlist != null && getSkipAction().equals(action)) {
            playlist.advance(Playlist.AdvanceType.MANUAL);
            play(playlist.currentIndex());
        }
        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * plays the track at the index, or the first one when the index is not in the playlist.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // With five tracks, index 2 plays track 2, while -1 or 7 falls back to track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        currentItem = playlist.currentItem();
        // The old player is released before a new one is made, so each service has at most one
        // MediaPlayer.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String name = currentItem.uri;
                // Assets can sit in the playlist's folder: uri "a.mp3" in folder "x" opens
                // "x/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    name = playlist.folder + "/" + name;
                }
                AssetFileDescriptor afd = getAssets().openFd(name);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            broadcast(new Intent(BROADCAST_BASE + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED"));
            // PREPARING is announced before prepareAsync; onPrepared then moves to PLAYING, and
            // onError moves to STOPPED.
            setState(PlaybackState.PREPARING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
        }
    }

    private void failed() {
        releasePlayer();
        setState(PlaybackState.STOPPED);
        broadcast(new Intent(BROADCAST_BASE + "ERROR")
                .putExtra(EXTRA_BASE + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, getCurrentTitle())));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.STOPPED);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is kept in the playlist too, so holders of the playlist can see it without
            // asking the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_BASE + "STATE_CHANGED")
                .putExtra(EXTRA_BASE + "STATE", newState.name())
                .putExtra(EXTRA_BASE + "PLAYER_TYPE", 1));
    }

    private void broadcast(Intent intent) {
        // Receivers must list the default category in their filters for these broadcasts to reach
        // them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.PLAYING);
    }

    /**
     * one track plays again; all tracks go on to the next, from the last back to the first; off
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        switch (getRepeatMode()) {
            case ONE_TRACK:
                // ONE_TRACK builds a new player for the same index. Under ALL_TRACKS with five
                // tracks, finishing track 4 plays (4 + 1) % 5 = 0.
                play(playlist.currentIndex());
                break;
            case ALL_TRACKS:
                play((playlist.currentIndex() + 1) % playlist.size());
                break;
            default:
                stop();
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * a playlist that carries a repeat mode hands it to the player.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A null override keeps the player's current repeat mode.
        if (playlist != null && playlist.repeatModeOverride != null) {
            repeatMode = playlist.repeatModeOverride;
        }
    }

    /**
     * the position in milliseconds, or -1 when nothing is playing or paused.
     */
    public int getPosition() {
        // During PREPARING or STOPPED this is -1 even when a player exists.
        return mediaPlayer != null && (isPaused() || state == PlaybackState.PLAYING)
                ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * true while a track plays or is about to.
     */
    public boolean isPlaying() {
        return state == PlaybackState.PLAYING || state == PlaybackState.PREPARING;
    }

    public boolean isPaused() {
        return state == PlaybackState.PAUSED;
    }

    public boolean isStopped() {
        return state == PlaybackState.STOPPED;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.PlayOrder getPlayOrder() {
        // Always sequential; there is no shuffle here.
        return Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * stops playback and forgets the current track.
     */
    public void clearPlayback() {
        stop();
        // After this, hasTrack is false and getCurrentTitle gives the no-track string.
        currentItem = null;
    }

    /**
     * These are the action strings onStartCommand compares against, and callers build their start
     * intents from them.
     */
    public String getPlayAction() {
        return ACTION_BASE + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_BASE + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_BASE + "STOP";
    }

    public String getRewindAction() {
        return ACTION_BASE + "REWIND";
    }

    public String getSkipAction() {
        return ACTION_BASE + "SKIP";
    }
}
