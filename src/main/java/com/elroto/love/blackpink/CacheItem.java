/*
 * Holds the mutable per-url state of the audio cache: the download file, whether it is complete, a
 * status from the Status set, a playback position and a priority. One shared empty instance stands
 * for every url the cache lacks.
 */
package com.elroto.love.blackpink;

/**
 * The audio cache's entry for one url: the file it is downloaded to, whether that file is complete,
 * what is being done with it and where playback of it stands.
 */
public class CacheItem {
    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * Built once per process, so its fields keep their defaults: an empty fileName, cached false,
     * status READY, and position and priority 0.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Name of the downloaded file in the cache directory, empty before a download. */
    public String fileName = "";
    /** True once the file is downloaded whole. */
    public boolean cached;
    public Status status = Status.READY;
    /** Playback position in milliseconds. */
    public int position;
    public int priority;

    /**
     * The entry of a url the cache does not hold. It is shared, so it must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
