/*
 * Runs as an asynchronous TrackInfoTask. doInBackground reads the metadata of the first descriptor
 * passed to execute, and onPostExecute hands the result, null included, to the listener given at
 * construction.
 */
package com.PriraRex.MRSong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year of a packaged asset through its file descriptor, and closes
 * the descriptor afterwards. An asset the retriever cannot read gives a null result.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the offset and length pick out
            // just this asset.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        } finally {
            // Runs on both paths, so the descriptor is always closed before readMetadata is
            // reached.
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readMetadata(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
