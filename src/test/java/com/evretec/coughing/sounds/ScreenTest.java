/*
 * Checks what the screen shows on a first start with no saved playlist, using the launch helper to
 * create it. That includes its title, one row per array title in order, each row's context menu,
 * the toast for going to a current track when none is playing, and the refresh menu item. The
 * refresh item appears only when a saved playlist existed when the screen started.
 */
package com.evretec.coughing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final AppHost host = new AppHost();

    private Audio365249 start() {
        return host.launch(Audio365249.class, new Intent()).get();
    }

    private static String rowText(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void firstStartListsTheSoundsOfTheArraysInOrder() {
        Audio365249 screen = start();
        assertEquals(screen.getString(R.string.Audio365249_activity_title), screen.getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio365249_track_titles);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Every array track must be a laid-out child, so the child count equals the number of
        // titles.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowText(list, i));
        }
    }

    @Test
    public void longPressOpensTheRowsContextMenu() {
        Audio365249 screen = start();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Row 2's menu has the track title as its header. It holds three entries whose item id is
        // the row index and whose groups are 1 to 3.
        list.getChildAt(2).createContextMenu(menu);
        assertEquals("Chesty Cough", menu.getHeaderTitle().toString());
        assertEquals(3, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(2, menu.getItem(i).getItemId());
            assertEquals(i + 1, menu.getItem(i).getGroupId());
        }
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        Audio365249 screen = start();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // On a fresh start nothing has played, so the no-current-track toast is shown.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshItemOnlyWhenASavedPlaylistExistedAtStart() throws Exception {
        assertNull(AppHost.optionsMenu(start()).findItem(R.id.refresh));

        // Writing a saved playlist before the second start is what makes the refresh item appear.
        new Playlist.PlaylistReader(Playlists.sounds(host.app)).write(host.app, Playlist.SAVED_FILENAME);
        assertNotNull(AppHost.optionsMenu(start()).findItem(R.id.refresh));
    }
}
