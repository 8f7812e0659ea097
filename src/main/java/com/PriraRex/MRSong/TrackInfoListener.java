/*
 * Lets file and asset lookups hand back their result, which may be null.
 */
package com.PriraRex.MRSong;

/**
 * Receives the result of a file or asset lookup on the main thread. The result is null when the
 * track's metadata could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
