/*
 * Holds one playlist track and classifies it by its uri. A uri with a scheme is a url, any other
 * non-empty uri is a file under the playlist's asset folder, and http or https urls count as
 * remote. Type is kept apart from the uri and comes from the track-type markers. Items travel
 * between components as Parcelables, and equality looks only at uri, title, description and type.
 */
package com.elroto.love.blackpink;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder or a url.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named by the markers of the *_track_types arrays.
     */
    public enum Type {
        /** A file in the playlist's asset folder. */
        ASSET("asset"),
        /** A file at a url. */
        REMOTE("remote"),
        /** A live stream at a url. */
        LIVE_STREAM("stream"),
        /** A remote playlist (m3u or pls) that expands into the tracks it lists. */
        PLAYLIST("playlist");

        final String marker;

        Type(String marker) {
            this.marker = marker;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type a marker names; an unknown or missing marker is an asset.
         */
        static Type fromMarker(String marker) {
            for (Type type : values()) {
                // The marker is trimmed and matched ignoring case, so " Stream" gives LIVE_STREAM;
                // a null marker matches no type.
                if (type.marker.equalsIgnoreCase(marker == null ? "" : marker.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String author;
    public String artist;
    public String album;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true for a uri with a scheme, such as http://host/a.mp3 or file:///a.mp3
     */
    public boolean isUrl() {
        // The scheme must start with a letter and be followed by "://", so "music/a.mp3" and
        // "host:80/a" are not urls.
        return uri != null && uri.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*");
    }

    /**
     * @return true for an http or https url
     */
    public boolean isRemote() {
        String lower = uri == null ? "" : uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * @return true for a file in the playlist's asset folder
     */
    public boolean isAsset() {
        // A null or empty uri is not an asset either.
        return uri != null && uri.length() > 0 && !isUrl();
    }

    /**
     * Trims the uri and drops trailing slashes, so that "http://a/b/" and " http://a/b" compare
     * equal.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Null-safe equality of two items.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // author, artist and album play no part, so items that differ only in those fields are
        // equal.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Built from uri and title, both of which equals compares, so equal items get equal
        // hashes.
        return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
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
        out.writeString(author);
        out.writeString(artist);
        out.writeString(album);
        // The type is written by enum name, and createFromParcel reads the fields back in this
        // same order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set last, because the strings must be read in the
            // order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.author = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
