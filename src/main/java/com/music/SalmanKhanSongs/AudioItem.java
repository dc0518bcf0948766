/*
 * Describes one playlist track and carries it between components as a Parcelable. The enum tells
 * an asset, a file and a live stream apart. Equality is by uri alone, which the player uses to
 * decide whether a tapped track is the one already loaded.
 */
package com.music.SalmanKhanSongs;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a downloadable http(s) file or a live stream. */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Trimmed and case-insensitive: " Stream " gives STREAM. Null or any unrecognised text
         * gives FILE.
         */
        static TrackType parse(String type) {
            String t = type == null ? "" : type.trim();
            if (t.equalsIgnoreCase("asset")) {
                return ASSET;
            }
            if (t.equalsIgnoreCase("stream")) {
                return STREAM;
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = type;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels as its enum name and is restored with valueOf.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        // With a null uri, this item never matches any track.
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // Two items with null uris do not match.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        // True for any non-asset http(s) uri, streams included; AudioService separately excludes
        // live streams from cached playback.
        return !isAsset() && hasUrl();
    }

    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
