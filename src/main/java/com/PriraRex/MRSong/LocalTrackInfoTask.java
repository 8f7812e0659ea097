/*
 * Opens a track's location in a MediaMetadataRetriever on the task's background side and turns it
 * into a TrackInfo through readMetadata. onPostExecute then passes the result, or null, to the
 * listener given at construction. Only the first location passed to the task is read.
 */
package com.PriraRex.MRSong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a track given by its location: a file path, or an
 * http(s) URL for a track that is not a live stream. A location the retriever cannot read gives a
 * null result, which the listener shows as a track without metadata.
 */
final class LocalTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    LocalTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        String location = locations[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote locations go through the overload that takes request headers, passed here as
            // an empty map.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readMetadata(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
