/*
 * Handles one request at a time on the IntentService worker thread and reports only by local
 * broadcast. Any other action, or a null intent, is ignored without one.
 */
package com.PriraRex.MRSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, its file PATH) in the cache AUDIO_CACHE_FILENAME
 * that is not the service's current one: in the map registered under that name, else in the one
 * read from its file, else in a new one, and writes that cache's file. Broadcasts SAVED or ERROR
 * with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.PriraRex.MRSong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.PriraRex.MRSong.extra.KEY");
        String path = intent.getStringExtra("com.PriraRex.MRSong.extra.PATH");
        String result;
        try {
            File file = getFileStreamPath(filename);
            // A registered map takes the change in memory too, so a later save of it keeps the
            // download. Otherwise a map is read or created for this write alone.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A file that cannot be read fails the whole request with ERROR before anything is
                // changed.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // Only the file's name is stored, since getFilePath resolves names against the cache
            // directory: a path ending in /MRSong/Song_One.mp3 stores Song_One.mp3.
            map.setFilename(uri, new File(path).getName());
            map.setDownloaded(uri, true);
            // On a registered map this also reaches its statusListener; a map just read has none.
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.PriraRex.MRSong.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
