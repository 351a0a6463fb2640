package com.mivorio.dev492494.app702616;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from; the names are the track types of the resource arrays. */
    public enum Source {
        /**
         * Written by name() into parcels, so renaming a constant breaks reading parcels written
         * earlier.
         */
        asset,
        url,
        stream;

        public boolean isLive() {
            return this == stream;
        }
    }

    /**
     * One shared instance. Its fields are public, so changing them changes it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(Source.asset, "", "", "");

    public final Source source;
    public final String url;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    public AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.asset;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return source == Source.url;
    }

    /** A live stream is known by its address, so the address is shown with its title. */
    public boolean showsUrl() {
        return source.isLive();
    }

    public boolean isSameTrack(AudioItem other) {
        // Title and other tags are ignored: two items are the same track when source and URL
        // match.
        return other != null && source == other.source && url.equals(other.url);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // False when either item is null, including when both are.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads follow the order
            // writeToParcel wrote them in.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
