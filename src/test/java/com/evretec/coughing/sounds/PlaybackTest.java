/*
 * drives the Audio365249 screen and the playback services through taps on list rows, button clicks
 * and menu choices. It checks player state, row highlighting, toasts, saved preferences, the
 * status line and shared intents. Each helper acts and then calls host.settle() so queued service
 * work finishes before the assertions. Unless a test saves its own playlist first, the screen
 * shows three sounds: Dry Cough, Double Cough and Chesty Cough, in rows 0 to 2.
 */
package com.evretec.coughing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final AppHost host = new AppHost();
    private final SoundboardService player = host.service(SoundboardService.class);
    /**
     * kept so tests can drive the screen's lifecycle: pause, resume, stop, destroy and
     * configuration changes.
     */
    private ActivityController<Audio365249> controller;

    private Audio365249 start(Intent intent) {
        controller = host.launch(Audio365249.class, intent);
        return controller.get();
    }

    private Audio365249 start() {
        return start(new Intent());
    }

    private static RecyclerView list(Audio365249 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void tap(Audio365249 screen, int row) {
        // getChildAt counts only the laid-out rows, so the row index refers to the visible rows.
        list(screen).getChildAt(row).performClick();
        host.settle();
    }

    private void click(Audio365249 screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void select(Audio365249 screen, int group, int index) {
        // the item id carries the row index and the group id picks the context action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /**
     * lets the sound that plays run to its end.
     */
    private void playToTheEnd() {
        // idling the main looper for 400 ms of fake time runs the callbacks posted in that span,
        // then settle lets the services react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        host.settle();
    }

    @Test
    public void aTapPlaysThatSoundAndTheListShowsIt() {
        // recorded before launch so no state change is missed; the last one recorded must be
        // PLAYING.
        List<Intent> states = host.record("com.evretec.coughing.sounds.broadcast.STATE_CHANGED");
        Audio365249 screen = start();
        tap(screen, 1);
        assertTrue(player.isPlaying());
        assertEquals("Double Cough", player.getCurrentItem().title);
        assertEquals("PLAYING", states.get(states.size() - 1).getStringExtra("com.evretec.coughing.sounds.extra.STATE"));
        // gives the screen 50 ms of looper time to apply the highlight before the rows are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(list(screen).getChildAt(1).isActivated());
        assertFalse(list(screen).getChildAt(0).isActivated());

        tap(screen, 2);
        assertEquals("Chesty Cough", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void transportButtonsActOnThePlayer() {
        Audio365249 screen = start();
        tap(screen, 0);
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        // pausing and resuming keep the player on index 0.
        assertEquals(0, player.getPlaylist().currentIndex());
        click(screen, R.id.next);
        assertEquals("Double Cough", player.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Dry Cough", player.getCurrentItem().title);
        click(screen, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void prevAndNextMoveOnlyTheListWhenThePlayerHoldsAnotherPlaylist() {
        Audio365249 screen = start();
        // a one-item playlist with its own id stands apart from the screen's list.
        Playlist other = Playlists.of(new String[]{"dry_cough.wav"}, new String[]{"Other"});
        other.id = "other";
        player.setPlaylist(other);
        // the player keeps the other playlist and has no current item, while the screen's
        // highlight moves to row 1.
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertSame(other, player.getPlaylist());
        assertNull(player.getCurrentItem());
        assertTrue(list(screen).getChildAt(1).isActivated());
    }

    @Test
    public void prevAndNextWithoutAPlaylistSayThereIsNone() throws Exception {
        new Playlist.PlaylistReader(Playlists.sounds(host.app)).write(host.app, Playlist.SAVED_FILENAME);
        // built without host.launch and clicked without settling; the toast must say there is no
        // playlist.
        Audio365249 screen = Robolectric.buildActivity(Audio365249.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRepeatButtonCyclesAndTheModeIsKept() {
        Audio365249 screen = start();
        String[] toasts = {screen.getString(R.string.repeating_current_song),
                screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // starting from OFF, each click steps to ONE_TRACK, ALL_TRACKS and then OFF again,
        // toasting each step and saving the mode's name under REPEAT_MODE.
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), screen.getSharedPreferences("com.evretec.coughing.sounds.SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void theRepeatSubmenuSetsTheModeAndShowsItChecked() {
        Audio365249 screen = start();
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            assertEquals(modes[i], player.getRepeatMode());
            // the options menu is rebuilt and prepared each time so its checked item reflects the
            // player's current mode.
            Menu menu = AppHost.optionsMenu(screen);
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(items[i]).isChecked());
        }
    }

    @Test
    public void whenASoundEndsThePlayerFollowsTheRepeatMode() {
        Audio365249 screen = start();
        // with repeat all, the end of the last row wraps back to Dry Cough.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tap(screen, 2);
        playToTheEnd();
        assertEquals("Dry Cough", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        // one-track mode replays the same sound, and with repeat off the player stops at the end.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        playToTheEnd();
        assertEquals("Dry Cough", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        playToTheEnd();
        assertTrue(player.isStopped());
    }

    @Test
    public void theOptionsStopAndTheContextMenuGroupsDrivePlayback() {
        Audio365249 screen = start();
        // group 14 plays a row, and the options Stop stops it.
        select(screen, 14, 1);
        assertEquals("Double Cough", player.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());

        // group 15 on row 2 makes it current. Pausing another row (group 16, row 0) leaves it
        // playing, pausing row 2 pauses it, group 17 stops it, and group 18 clears the current
        // item.
        select(screen, 15, 2);
        select(screen, 16, 0);
        assertTrue("pause acts only on the current sound", player.isPlaying());
        select(screen, 16, 2);
        assertTrue(player.isPaused());
        select(screen, 17, 2);
        assertTrue(player.isStopped());
        select(screen, 18, 2);
        assertNull(player.getCurrentItem());
    }

    @Test
    public void leavingTheScreenStopsTheSound() {
        Audio365249 screen = start();
        tap(screen, 0);
        // pausing, a user leave hint, and a full pause-stop-destroy each stop the sound; resume
        // comes before the next tap.
        controller.pause();
        host.settle();
        assertTrue(player.isStopped());

        controller.resume();
        tap(screen, 0);
        screen.onUserLeaveHint();
        host.settle();
        assertTrue(player.isStopped());

        tap(screen, 0);
        controller.pause().stop().destroy();
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void aRotationDoesNotStopTheSound() {
        Audio365249 screen = start();
        tap(screen, 0);
        // the rotation and the configuration change together must leave the sound playing.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        host.settle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void theScreenAdoptsACompatiblePlaylistAndAutoPlaysTheAskedTrack() {
        // a playlist built from the same sound files is accepted as is, and the screen shows its
        // titles instead of its own.
        Playlist playing = Playlists.of(new String[]{"dry_cough.wav", "chesty_cough.wav"}, new String[]{"One", "Two"});
        player.setPlaylist(playing);
        Audio365249 screen = start();
        assertSame(playing, player.getPlaylist());
        assertEquals("Two", ((TextView) list(screen).getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        player.setPlaylist(null);
        // with no playlist in the player, the AutoPlayTrack extra makes the screen load its three
        // sounds and play row 2.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(3, player.getPlaylist().size());
        assertEquals("Chesty Cough", player.getCurrentItem().title);
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() throws Exception {
        new Playlist.PlaylistReader(Playlists.sounds(host.app)).write(host.app, Playlist.SAVED_FILENAME);
        // a PLAY intent for track 1 of a playlist the service lacks carries a PendingIntent that
        // loads the saved playlist, which must happen before playback starts.
        Intent play = new Intent("com.evretec.coughing.sounds.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.evretec.coughing.sounds.extra.TRACK_INDEX", 1);
        play.putExtra("com.evretec.coughing.sounds.extra.PLAYLIST_ID", Playlists.ID);
        play.putExtra("com.evretec.coughing.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio365249_PlaylistManager.createLoadIntent(host.app, Playlist.SAVED_FILENAME), 0));
        host.app.startService(play);
        host.settle();
        AudioService audio = host.service(AudioService.class);
        assertEquals("Double Cough", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());

        Playlist expanded = Playlists.sounds(host.app);
        // an expanded copy replaces the loaded playlist and takes over the current index, 1.
        AudioService.playlistExpanded(expanded);
        host.settle();
        assertSame(expanded, audio.getPlaylist());
        assertEquals(1, expanded.currentIndex());
    }

    @Test
    public void aSoundThatCantBeOpenedIsReportedInTheStatusLine() throws Exception {
        // a playlist whose only file does not exist; the tap must leave the player stopped with
        // the error and title in the status line.
        new Playlist.PlaylistReader(Playlists.of(new String[]{"missing.wav"}, new String[]{"Missing"}))
                .write(host.app, Playlist.SAVED_FILENAME);
        Audio365249 screen = start();
        tap(screen, 0);
        assertTrue(player.isStopped());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Missing"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheCurrentItemOrTheTitle() throws Exception {
        Audio365249 screen = start();
        // with nothing current, the share uses the app's title; after next it uses the current
        // item; after a tap it uses the playing sound.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Coughing Sounds"), sharedText(screen));

        click(screen, R.id.next);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Dry Cough"), sharedText(screen));

        tap(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Double Cough"), sharedText(screen));

        // allowShare is private and is set by reflection so that the context share, group 4 on row
        // 2, shares that row's title.
        java.lang.reflect.Field allowShare = Audio365249.class.getDeclaredField("allowShare");
        allowShare.setAccessible(true);
        allowShare.set(screen, true);
        select(screen, 4, 2);
        assertEquals(screen.getString(R.string.listening_to, "Chesty Cough"), sharedText(screen));
    }

    private static String sharedText(Audio365249 screen) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the latest
        // share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
