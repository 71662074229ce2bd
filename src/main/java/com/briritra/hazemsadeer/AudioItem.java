/*
 * Describes one playlist track by its uri, its display text and its media type, and carries it
 * between components as a Parcelable. Tracks are compared by uri only. The media type decides
 * whether a track is read from assets, fetched remotely or can be cached.
 */
package com.briritra.hazemsadeer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, as named in a screen's AudioNNNNNN_track_types string array (one entry per
     * entry of AudioNNNNNN_track_files). The type strings, compared without regard to case:
     * <ul>
     * <li>"asset": an audio file packed with the app. The file entry is its name inside the
     * playlist's asset folder (assets/&lt;playlist.folder&gt;/&lt;file&gt;).</li>
     * <li>"file": a remote audio file. The file entry is its http URL. It can be cached.</li>
     * <li>"stream": a live stream. The file entry is its http URL.</li>
     * <li>"podcast": a podcast feed. The file entry is the feed's http URL. A playlist holding one
     * is expandable: the playlist manager replaces the feed by its episodes (remote files).</li>
     * </ul>
     * Any other string is taken as "file".
     */
    public enum MediaType {
        ASSET("asset"), FILE("file"), STREAM("stream"), PODCAST("podcast");

        public final String typeName;

        MediaType(String typeName) {
            this.typeName = typeName;
        }

        /** Returns the type named by a track-types entry; see the list above. */
        public static MediaType fromTypeName(String name) {
            for (MediaType type : values()) {
                // Example: " Stream " trims to "Stream" and matches "stream". Null is compared as
                // "", which names no type, so null and "video" both give FILE.
                if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }

        /**
         * Only STREAM counts as live; PODCAST and FILE do not.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * Its uri is "", and matches requires a non-empty uri, so this item matches nothing, not even
     * itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor, so they stay null until assigned.
     * Parcel writes and reads null strings.
     */
    public String artist;
    public String album;
    public String year;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    /** An item that stands for no track: it matches no playlist item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both name the same track. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // isSameTrack(null, null) is true, while a null on only one side gives false. Two items
        // with empty uris never count as the same track.
        return a == null ? b == null : a.matches(b);
    }

    /** True when the other item names the same track (the same uri). */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** An asset file of the playlist's folder. */
    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    /** Fetched over the network: a remote file, a stream or a feed. */
    public boolean isRemote() {
        // FILE, STREAM and PODCAST all count as remote; AudioService uses this for isStreaming.
        return mediaType != MediaType.ASSET;
    }

    /** A remote file, which can be downloaded into the cache. */
    public boolean isCacheable() {
        return mediaType == MediaType.FILE;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The type travels as its
     * ordinal, so reordering the enum constants changes which type a parcel decodes to.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        mediaType = MediaType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null mediaType throws NullPointerException here.
        dest.writeInt(mediaType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
