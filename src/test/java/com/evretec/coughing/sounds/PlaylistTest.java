/*
 * Tests Playlist's cursor, index checks, id compatibility and the parcelling of a single
 * AudioItem, using a three-track playlist built by Playlists.of. The cursor starts before the
 * first item. Moves past either end, and index settings out of range, leave it where it was.
 */
package com.evretec.coughing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * A fresh instance is created for each test, so cursor moves in one test don't reach another.
     */
    private final Playlist playlist = Playlists.of(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"});

    @Test
    public void theCursorMovesWithinTheList() {
        // Starts at -1 with no current item. A MANUAL advance moves to 0, and previous() at 0
        // stays at 0.
        assertEquals(-1, playlist.currentIndex());
        assertNull(playlist.currentItem());
        playlist.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.currentIndex());
        playlist.previous();
        assertEquals(0, playlist.currentIndex());
        playlist.setCurrentIndex(2);
        // Advancing from the last index, 2, stays at 2. Both out-of-range settings are ignored, so
        // the current item is still "C".
        playlist.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(2, playlist.currentIndex());
        playlist.setCurrentIndex(3);
        playlist.setCurrentIndex(-1);
        assertEquals("C", playlist.currentItem().title);
        playlist.previous();
        assertEquals("B", playlist.currentItem().title);
    }

    @Test
    public void onlyIndexesInTheListAreValidAndOnlyTheCurrentOneIsActedOn() {
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(3));
        // Indexes out of range give null items and urls rather than throwing.
        assertNull(playlist.itemAt(3));
        assertNull(playlist.getItemUrl(-1));
        assertEquals("b.wav", playlist.getItemUrl(1));
        playlist.setCurrentIndex(1);
        // canActOn is true only for the current index.
        assertTrue(playlist.canActOn(1));
        assertFalse(playlist.canActOn(0));
    }

    @Test
    public void playlistsWithTheSameIdAreCompatible() {
        Playlist other = Playlists.of(new String[]{"x.wav"}, new String[]{"X"});
        // Compatibility compares ids only. Both playlists come from Playlists.of and share its id,
        // even though their tracks differ.
        assertTrue(playlist.isCompatibleWith(other));
        other.id = "another";
        assertFalse(playlist.isCompatibleWith(other));
        assertFalse(playlist.isCompatibleWith(null));
        other.id = null;
        // A null id is never compatible, not even with the same playlist.
        assertFalse(other.isCompatibleWith(other));
    }

    @Test
    public void anAudioItemSurvivesParcelling() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.ogg", "A", "about A", AudioItem.TYPE_LIVE);
        item.artist = "artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position is rewound to 0 so that CREATOR reads from the start of what was just
        // written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertEquals("about A", copy.description);
        assertEquals("artist", copy.artist);
        assertTrue(copy.streamInfo.isLive());
        // The http uri makes the copy remote, and the live type must survive as live stream info.
        assertTrue(copy.isRemote());
    }
}
