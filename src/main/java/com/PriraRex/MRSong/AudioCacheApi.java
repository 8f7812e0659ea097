/*
 * Every operation is keyed by the track's URI string. AudioCacheMap offers methods of the same
 * names over one cache's entries. It holds its statusListener as this StatusListener type and
 * calls it on every setStatus.
 */
package com.PriraRex.MRSong;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients: the download cache, keyed by a track's URI.
 */
public interface AudioCacheApi {

    /**
     * Told of every status set on a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    /**
     * Downloads the URI into the cache. With autoplay set, autoplayIntent is sent once the file is there.
     */
    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    CacheItem getCacheItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);
}
