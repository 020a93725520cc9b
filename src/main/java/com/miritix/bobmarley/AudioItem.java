/*
 * A Parcelable value for one playlist track. uri, title, description and type are fixed at
 * construction, while artist, album and year stay open so that tags read later can fill them
 * through mergeTags. Type tells the player and the cache how to open the track, and isSame defines
 * track identity by type, uri and title, ignoring the tag fields.
 */
package com.miritix.bobmarley;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file stored with the app (asset), a remote file (url) or a live
 * stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types, written in the playlists' track type arrays as asset, url and stream.
     */
    enum Type {
        ASSET,
        URL,
        STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @throws IllegalArgumentException for a name that is not a track type
         */
        static Type fromName(String name) {
            // Surrounding spaces and letter case are ignored, so " Stream " gives STREAM.
            // Locale.US keeps the upper-casing independent of the device language.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * One shared instance, of type URL, with empty uri, title and description.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    /** The asset path under the playlist's audio folder, or the remote address. */
    final String uri;
    final String title;
    final String description;
    final Type type;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return the item that stands for no track; it is the same as no item of a playlist
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true when both are null, or both are the same track of a list
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // description and the tags are left out, so the same track with different tags still
        // counts as the same.
        return a.type == b.type && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    boolean matches(AudioItem other) {
        // Unlike isSame, this returns false for a null other.
        return other != null && isSame(this, other);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true for a remote file, which the cache can hold
     */
    boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * @return true when the uri is an address others can open: a remote file or stream
     */
    boolean hasShareableUri() {
        return type != Type.ASSET && uri != null && uri.length() > 0;
    }

    /**
     * Takes the artist, album and year read from the track's tags, each where one was read.
     */
    void mergeTags(String artist, String album, String year) {
        // A null or empty value keeps the earlier one, so a later read that lacks a tag does not
        // erase it.
        if (artist != null && artist.length() > 0) {
            this.artist = artist;
        }
        if (album != null && album.length() > 0) {
            this.album = album;
        }
        if (year != null && year.length() > 0) {
            this.year = year;
        }
    }

    private static boolean equal(String a, String b) {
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
        // Type goes by its name, and artist, album and year may be null. createFromParcel reads
        // the seven strings back in this same order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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
