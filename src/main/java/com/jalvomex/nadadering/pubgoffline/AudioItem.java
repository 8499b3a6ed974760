package com.jalvomex.nadadering.pubgoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset name relative to the playlist's folder, or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as the track-types array names it ("file", "live", "playlist"). */
    public enum TrackType {
        FILE("file"),
        LIVE_STREAM("live"),
        PLAYLIST("playlist");

        public final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type a track-types entry names; an unknown or empty entry is a file. */
        public static TrackType fromKey(String key) {
            for (TrackType type : values()) {
                if (type.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item" that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains("://");
    }

    /** A remote file, which the audio cache can download. */
    public boolean isCacheable() {
        return hasShareableUri();
    }

    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: same uri and title; never true for the empty item. */
    public boolean isSameAs(AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        return same(uri, other.uri) && same(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
