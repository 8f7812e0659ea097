/*
 * Holds one track's text fields, its uri and its Type, and carries them between components through
 * a Parcel. writeToParcel and the Parcel constructor handle the seven strings in one fixed order.
 * Whether two items are the same track is decided by isSameAs and areSame on type, uri and title
 * only. So two instances built apart, for example from a playlist read twice, count as one track.
 */
package com.PriraRex.MRSong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The screens put it in intents and bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track's uri points at. The names are the strings of the screens' track type arrays
     * (Audio5244NN_track_types).
     */
    public enum Type {
        /** A file in the app's assets, its uri relative to the playlist folder. */
        ASSET,
        /** An audio file on a web server; it can be downloaded into the cache. */
        REMOTE,
        /** An internet radio stream. */
        LIVE_STREAM,
        /** A podcast feed (RSS); expanding the playlist replaces it by one REMOTE track per episode. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Where the track is: an asset path, or a URL. */
    public String uri;
    public Type type;

    /**
     * artist, album and year stay null here; getNowPlayingText in AudioService skips null or empty
     * details.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that matches no track, for comparisons where there is no current item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * True when the uri is a web address, which the share text then carries.
     */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: same uri, title and type. Two instances, say one from a reloaded playlist,
     * can be the same track.
     */
    public boolean isSameAs(AudioItem other) {
        // Only type, uri and title are compared, so description, artist, album or year may differ.
        // equal lets two null uris or two null titles match.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Like isSameAs, and true as well when both are null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and a single instance. A null a with a non-null b gives false,
        // and a non-null a with a null b gives false through isSameAs.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them; reordering one side
     * alone shifts every field.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant of Type.
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        // The enum travels by its name, so the constructor's valueOf needs the constant names to
        // stay as they are.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
