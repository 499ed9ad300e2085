/*
 * Holds a track's song title and stream figures in package-visible fields that readers such as
 * TrackTask fill in.
 */
package com.elroto.love.blackpink;

/**
 * What a track's file or stream tells about it.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    String songTitle = "";
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    /**
     * No metadata at all. Compared by identity, so it is shared and must not be changed.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // songTitle can be set to null within the package, but callers always get a string.
        return songTitle == null ? "" : songTitle;
    }
}
