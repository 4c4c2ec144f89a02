/*
 * Describes one track and classifies its uri as remote, asset or local file, which decides how the
 * player opens it and whether it may be cached. Two items are equal when uri and title match.
 * Items travel between components as a Parcelable; the stream info is not sent but is rebuilt from
 * the type on arrival.
 */
package com.evretec.coughing.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an http(s) address, a file path, or otherwise the name of
 * one of the app's assets.
 */
public class AudioItem implements Parcelable {

    /**
     * the track type that marks a live stream.
     */
    static final String TYPE_LIVE = "live";

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String type;
    public String artist;
    public String album;
    public String year;
    public StreamInfo streamInfo;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        // Fixed at construction, so setting type later does not change whether the stream counts
        // as live.
        this.streamInfo = new StreamInfo(TYPE_LIVE.equals(type));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && !isRemote() && !uri.startsWith("/") && !uri.startsWith("file:");
    }

    /**
     * only remote tracks can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * trims the uri and drops a "file://" prefix, so the same file compares equal however it is
     * written.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        return normalized.startsWith("file://") ? normalized.substring("file://".length()) : normalized;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return equal(uri, other.uri) && equal(title, other.title);
    }

    @Override
    public int hashCode() {
        // Uses only the uri, which stays consistent with equals because equal items share a uri.
        // Items with the same uri but different titles are unequal yet hash alike.
        return uri == null ? 0 : uri.hashCode();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * what is known of the stream behind the track.
     */
    public static class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take uri, title,
            // description and type in the order writeToParcel wrote them. The write order and the
            // read order must stay matched.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
