/*
 * Handles one request at a time on the IntentService worker thread. It reports only through a
 * local broadcast, which carries just the FILENAME extra. AudioCacheUpdater shows the same
 * notification under the same id.
 */
package com.PriraRex.MRSong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files, then
 * broadcasts SAVED or ERROR, or CANCELLED when no map is registered under the name any more. It is
 * started as a foreground service, so it shows the cache notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache file being written, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        // The channel id must name a channel created before this notification is shown on Android
        // 8 and later.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate, before any intent is handled, keeps the write alive in the
        // background and meets the deadline of a service started with startForegroundService.
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
        // A null map means no cache is registered under the name, and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                // write holds the map's lock, so the service's changes wait until the file is
                // written.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.PriraRex.MRSong.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.PriraRex.MRSong.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
