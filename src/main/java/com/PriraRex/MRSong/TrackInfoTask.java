/*
 * Gives the lookups a shared result type and two MediaMetadataRetriever helpers. Each subclass
 * sets the Params type and does its own background work.
 */
package com.PriraRex.MRSong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups. Each lookup runs once in the background and hands its result to
 * its listener on the main thread. A lookup cancelled with cancel(true) never calls its listener.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, then
     * releases the retriever.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for a tag the file lacks, so missing tags stay null in
            // the result.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // The retriever is released even when a read throws, so callers must not use it after
            // this call.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so cleanup never replaces the caller's own
            // result or exception.
            retriever.release();
        } catch (Exception e) {
            // release() declares IOException from API 29 on; there is nothing left to free.
        }
    }
}
