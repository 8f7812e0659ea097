/*
 * Holds the cache's state for one track's URI: whether a file is present, its file name, a status
 * and a saved position. copy gives an independent instance, so holders of an entry do not share
 * changes.
 */
package com.PriraRex.MRSong;

/**
 * One entry of the download cache: the state of one track's URI.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True while the downloaded file is in the cache.
     */
    public boolean cached;
    /**
     * Name of the downloaded file in the cache directory, empty when none was chosen.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * Playback position kept for the track.
     */
    public int progress;

    /**
     * A fresh entry: not cached, empty file name, status NONE and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A separate instance with the same four values; changing it leaves this one as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
