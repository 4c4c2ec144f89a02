/*
 * Builds playlists for the tests through Playlist.PlaylistExpander, under the single id the screen
 * uses, so managers and players treat them as compatible.
 */
package com.evretec.coughing.sounds;

import android.content.Context;
import android.content.res.Resources;

/**
 * Playlists for the tests, built as the screen builds its own.
 */
final class Playlists {

    static final String ID = "Audio365249/playlist_0";

    private Playlists() {
    }

    /**
     * the screen's playlist of the sounds in the track arrays.
     */
    static Playlist sounds(Context context) {
        Resources res = context.getResources();
        // The titles of the track arrays double as descriptions, because of uses them for both.
        return of(res.getStringArray(R.array.Audio365249_track_files), res.getStringArray(R.array.Audio365249_track_titles));
    }

    /**
     * a playlist with the screen's id of these tracks, typed by their uri.
     */
    static Playlist of(String[] uris, String[] titles) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "test");
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            // A "live:" prefix marks a track as a live stream and is then stripped. The uris array
            // is rewritten in place, so the caller's array loses the prefix.
            types[i] = uris[i].startsWith("live:") ? AudioItem.TYPE_LIVE : "sound";
            uris[i] = uris[i].replaceFirst("^live:", "");
        }
        expander.setTracks(uris, titles, titles, types);
        return expander.build();
    }
}
