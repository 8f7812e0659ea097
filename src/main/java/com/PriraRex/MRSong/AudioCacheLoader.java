/*
 * Handles one request at a time on the IntentService worker thread, off the main thread. Nothing
 * is returned to the caller; the outcome arrives only as a local broadcast whose action ends in
 * the result word.
 */
package com.PriraRex.MRSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers the map under that name with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each broadcast carries the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
        String result;
        // A missing or empty name counts as a missing file; getFileStreamPath resolves the name
        // inside the app's private files directory.
        File file = (filename != null && filename.length() > 0) ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // The map is registered only after a complete read; a bad file leaves the registry
                // as it was.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.PriraRex.MRSong.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets a receiver tell which file and request the result
        // belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
