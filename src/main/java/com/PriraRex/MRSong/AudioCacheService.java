/*
 * Android service that tracks which audio URIs are cached, and under what file paths, for the
 * currently selected cache file. It drives the helper services that download files, save maps,
 * load maps and record downloads into other caches. Each request starts a helper service with an
 * intent, and the result comes back as a local broadcast to one of four inner receivers. The
 * receivers update the current map, the queued set and the active-download count, then send the
 * app's own AudioCache broadcasts. A static registry keeps cache maps by filename so that a map
 * can be found again after a switch.
 */
package com.PriraRex.MRSong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * URIs whose downloads this service counts as active. The set is null rather than empty:
     * addQueued creates it, and every removal path sets it back to null once the last entry is
     * gone.
     */
    private Set<String> queuedUrls;
    /**
     * Downloads started by enqueueDownload that have not finished yet. Each finishing path lowers
     * it and clamps it at zero. Reaching zero saves the map if it changed and removes the
     * foreground notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. All incoming results and outgoing events use this in-process bus, so it
     * must exist before any receiver or broadcast method runs.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * isModified compares this with lastSavedTime. Status changes, completed loads and merges set
     * it to the current time.
     */
    private long lastModifiedTime;
    /**
     * Set when the saver reports SAVED for the file being saved. Until the next change, isModified
     * then returns false.
     */
    private long lastSavedTime;
    /**
     * Name of the active cache; empty means none is selected yet. It is attached to each download
     * and cancel request, so the downloader's broadcasts can be matched back to the cache they
     * were meant for.
     */
    private String currentFile="";
    /**
     * Name of the cache being saved, or empty when no save is running. startSaving refuses to
     * start a second save of the same name while this is set.
     */
    private String savingFile;
    /**
     * Name of the cache whose plain load is outstanding. Loader results for any other name are
     * ignored, and loadCache will not start a second load of the same name.
     */
    private String loadingFile;
    /**
     * Cache name that each saver outcome loads once the save has ended. It is cleared when that
     * load is started or when the loaded cache becomes active.
     */
    private String pendingFile="";
    /**
     * Optional extra listener, called after each status-change broadcast.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Installed on the maps this service adopts. It turns each delete result into a DELETED
     * broadcast or into an error broadcast that carries the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener=new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. onCreate replaces it only if it is null or AudioCacheMap.EMPTY, and
     * onDestroy sets it to null, which is why the API methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);



    /**
     * Handles FileDownloader broadcasts. Each action acts only on a non-empty URI whose broadcast
     * names the active cache or which the current map tracks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName=intent.getStringExtra("com.PriraRex.MRSong.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast names the active cache. Example: a download started
            // while currentFile was "a", and the user has since switched to "b". The name "a" no
            // longer matches, so the URI counts only if the new map tracks it.
            boolean currentCache = cacheName != null && cacheName.equals(currentFile);

            if ("com.PriraRex.MRSong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri=intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (currentCache || cacheMap.isTracked(uri))) {
                    String path=intent.getStringExtra("com.PriraRex.MRSong.extra.TO_PATH");

                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Marking the URI as queued makes isQueued true, and that decides whether a
                    // later finish lowers the count. Because queuedUrls is a set, a repeated
                    // DOWNLOADING broadcast adds nothing.
                    addQueued(uri);

                    Intent downloadingIntent=new Intent();
                    downloadingIntent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.PriraRex.MRSong.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            else if ("com.PriraRex.MRSong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri=intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (currentCache || cacheMap.isTracked(uri))) {
                    String path=intent.getStringExtra("com.PriraRex.MRSong.extra.TO_PATH");

                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    // The pending intent is fired only when the AUTOPLAY flag is set. If the
                    // intent has been cancelled, the error is ignored.
                    if (intent.getBooleanExtra("com.PriraRex.MRSong.extra.AUTOPLAY", false)) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.PriraRex.MRSong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }


                    // Captured before the removal below, because after it isQueued would return
                    // false and the count would never be lowered.
                    boolean queued = (currentCache || isQueued(uri));

                    if (queuedUrls != null) {
                        queuedUrls.remove(uri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    broadcastDownloaded(uri, path);

                    // Only downloads this service counted lower the count. When it reaches zero,
                    // the map is saved if it changed, and stopForeground(true) removes the
                    // notification.
                    if (queued) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The file belongs to another cache, so let the updater record it there.

                if (!currentCache) {
                    // This block runs whether or not the URI was handled above. A URI tracked by
                    // the current map but downloaded for another cache is therefore both updated
                    // here and forwarded.
                    String path=intent.getStringExtra("com.PriraRex.MRSong.extra.TO_PATH");

                    // Nothing is forwarded unless the cache name, the URI and the path are all
                    // non-empty.
                    if (cacheName != null && cacheName.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                        // The downloader's extras are copied, and the cache name, KEY and PATH are
                        // set explicitly. The updater's SAVED, CANCELLED and ERROR broadcasts are
                        // handled by AudioCacheUpdaterReceiver.
                        Intent serviceIntent=new Intent("com.PriraRex.MRSong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra("com.PriraRex.MRSong.extra.AUDIO_CACHE_FILENAME", cacheName);
                        serviceIntent.putExtra("com.PriraRex.MRSong.extra.KEY", uri);
                        serviceIntent.putExtra("com.PriraRex.MRSong.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            else if ("com.PriraRex.MRSong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri=intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (currentCache || cacheMap.isTracked(uri))) {
                    // Missing byte counts default to zero.
                    long progressBytes=intent.getLongExtra("com.PriraRex.MRSong.extra.PROGRESS_BYTES", 0);
                    long totalBytes=intent.getLongExtra("com.PriraRex.MRSong.extra.TOTAL_BYTES", 0);

                    String filename;
                    String path = intent.getStringExtra("com.PriraRex.MRSong.extra.TO_PATH");
                    // The shown name is the part after the last '/' or, if there is none, after
                    // the last '\'. Example: "/data/a/song.mp3" gives "song.mp3", a bare name
                    // stays as it is, and a null path gives "".
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index=path.lastIndexOf('\\');
                        }
                        if (index < 0) {
                            filename = path;
                        }
                        else {
                            filename = path.substring(index+1);
                        }
                    }
                    else {
                        filename = "";
                    }

                    // The one cached builder is reused, and the notification is posted under the
                    // same id as the foreground notification, so each update replaces it. Passing
                    // false draws a determinate bar of progress out of total.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.PriraRex.MRSong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri=intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (currentCache || cacheMap.isTracked(uri))) {
                    // A cancelled download gets the same dequeue and count rules as a finished
                    // one, but no app broadcast is sent.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                    if (currentCache || isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.PriraRex.MRSong.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri=intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (currentCache || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                    // A non-empty message is sent in the FILE extra of the ERROR broadcast.
                    // Otherwise broadcastError sends FILE as "". The URI is not included in either
                    // case.
                    String errorMessage=intent.getStringExtra("com.PriraRex.MRSong.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {

                        Intent errorIntent=new Intent();
                        errorIntent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.PriraRex.MRSong.extra.FILE", errorMessage);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {

                        broadcastError();
                    }

                    if (currentCache || isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results in two modes: plain loads of the active cache, and
     * merge-and-delete loads started by mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheMap loadedMap;
            String action = intent.getAction();
            if ("com.PriraRex.MRSong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.PriraRex.MRSong.extra.MERGE_AND_DELETE", false)) {         // The cache that was loaded should be merged with the current cache, and its files deleted.
                        boolean merged = false;
                        // A merge naming the active cache is ignored. The loaded map is looked up
                        // in the static registry by name, and if nothing is registered under that
                        // name, no merge happens and no LOADED is sent.
                        if (!filename.equals(currentFile)) {
                            loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {        // Update the map.
                                    // The adopted map gets this service's listeners, so its later
                                    // status changes and deletes are reported.
                                    loadedMap.deleteResultListener = deleteListener;
                                    loadedMap.statusListener = statusChangeListener;
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        // Merging runs one way: the current entries go into the
                                        // loadedMap, and loadedMap then replaces cacheMap. So mergeFrom
                                        // decides which side wins on a shared key, and the result
                                        // is registered under currentFile, not under the merged
                                        // file's name.
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                    // The merged map becomes the active one. The listeners of the
                                    // replaced map are left as they were.
                                    cacheMap = loadedMap;

                                    // Register the merged map under the current file.

                                    registerCacheMap(currentFile, cacheMap);
                                }

                                // Delete the saved copy of this cache.

                                File file=getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The stored copy is deleted in the background
                                // only if it exists.
                                String path=file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // The result is ignored.
                                        }
                                    });
                                    fileDelete.execute(path);
                                }

                                // Marking the name stops mergeCache from trying to merge it again.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    // Removing the merged name leaves the map reachable only under
                                    // currentFile.
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merge counts as a change, so the next save-if-changed writes the
                            // combined map.
                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is applied only while its name is still the active cache. A
                        // load that finishes after a switch to another cache is dropped here.
                        if (filename.equals(currentFile)) {
                            // With overwrite true, switchCache merges the current entries into a
                            // different map registered under this name and adopts it. If the
                            // registry holds the same object as cacheMap, nothing is merged.
                            switchCache(filename, true);

                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.PriraRex.MRSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
                // In merge mode a missing file is only remembered, so mergeCache skips it later.
                // In plain mode an error is reported only for the load being waited on.
                if (intent.getBooleanExtra("com.PriraRex.MRSong.extra.MERGE_AND_DELETE", false)) {                  // Remember that there is nothing to merge from this file.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {

                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.PriraRex.MRSong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {

                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.PriraRex.MRSong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge-mode loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.PriraRex.MRSong.extra.MERGE_AND_DELETE", false)) {         // Errors aren't reported when merging.
                    String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFile)) {

                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver results, matched against savingFile. Each outcome clears savingFile
     * and then starts the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PriraRex.MRSong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // After this, isModified stays false until the next status change or load sets
                    // lastModifiedTime again.
                    lastSavedTime = System.currentTimeMillis();

                    broadcastSaved(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {         // Load the pending cache.
                        loadCache(pendingFile);
                        // loadCache clears pendingFile itself when it starts the load. Clearing it
                        // here as well drops the name when loadCache skipped it because that file
                        // was already loading.
                        pendingFile = "";
                    }
                }
            }
            else if ("com.PriraRex.MRSong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {         // Load the pending cache.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.PriraRex.MRSong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {         // Load the pending cache.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results of SET_DOWNLOADED requests forwarded to AudioCacheUpdater. The URI arrives
     * in the KEY extra and the path in the PATH extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PriraRex.MRSong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri=intent.getStringExtra("com.PriraRex.MRSong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path=intent.getStringExtra("com.PriraRex.MRSong.extra.PATH");

                    // For downloads that finished into another cache, autoplay is fired here,
                    // after the updater reports SAVED.
                    if (intent.getBooleanExtra("com.PriraRex.MRSong.extra.AUTOPLAY", false)) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.PriraRex.MRSong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // A URI can still be queued here when, at its DOWNLOADED broadcast, it was
                    // neither in the active cache nor tracked, because that handler then left
                    // queuedUrls untouched. The count is lowered only in that case, but DOWNLOADED
                    // is broadcast either way.
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.PriraRex.MRSong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases the queued URI and lowers the count.
                // No app broadcast is sent.
                String uri=intent.getStringExtra("com.PriraRex.MRSong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.PriraRex.MRSong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri=intent.getStringExtra("com.PriraRex.MRSong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so it is shared by every instance in the process. It stays null until the first
     * registration creates a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService() {
    }

    /**
     * An empty or null name is ignored. A null map removes the entry for that name instead of
     * storing it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when no registry exists yet, or when the name is unknown.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    private void saveCacheIfChanged() {
        if (isModified()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Stores the key "notfound_" plus the filename as true in the private preferences file
     * "AudioCacheService", which mergeCache reads. apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    // Switch the cache.

    private void switchCache(String filename, boolean overwrite) {

        // Create a new cache map if needed.

        AudioCacheMap registeredMap = getCacheMap(filename);
        if (registeredMap == null) {
            // Create a new blank cache, or keep the current entries when asked to, and load the
            // stored one.

            if (!overwrite || cacheMap == null) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusListener = statusChangeListener;

            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            registeredMap.deleteResultListener = deleteListener;
            registeredMap.statusListener = statusChangeListener;

            if (overwrite) {
                // Merge the current entries into the stored map only when asked to.

                if (cacheMap != null && registeredMap != cacheMap) {
                    registeredMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = registeredMap;
        }

        currentFile = filename;
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name before
     * the saver starts. Empty names, a null map, or a save of the same name already running start
     * nothing.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent intent=new Intent(this, com.PriraRex.MRSong.AudioCacheSaver.class);

            registerCacheMap(filename, cacheMap);

            intent.putExtra("com.PriraRex.MRSong.extra.FILENAME", filename);

            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A change made in the same millisecond as the last save does not count, because the
     * comparison is strict.
     */
    private boolean isModified() {
        return (lastModifiedTime > lastSavedTime);
    }

    // Save the cache.

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    // Load a cache.

    final void loadCache(String filename) {
        if (filename!=null && filename.length()>0 && !filename.equals(loadingFile)) {
            Intent intent=new Intent(this, com.PriraRex.MRSong.AudioCacheLoader.class);
            intent.putExtra("com.PriraRex.MRSong.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // Once the pending file's load has started, it no longer needs to wait for the saver.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * filename must not be null, and an empty name does nothing. Example: with "a" active,
     * selecting "b" registers the map under "a", saves "a", then switches to "b" without merging.
     * If no cache was selected yet, the current entries are carried over to "b". If there is no
     * map at all, the switch happens directly.
     */
    public final void selectCache(String filename) {
        if (filename.length()>0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    // Already active, so do nothing.
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    // No cache selected yet, so keep the current entries.

                    switchCache(filename, true);
                    return;
                }

                // Register and save the current cache before switching.

                registerCacheMap(currentFile, cacheMap);

                saveCache(currentFile);
            }

            switchCache(filename, false);
        }
    }

    // Merge the cache from a different file.

    public final void mergeCache(String filename) {
        if (filename.length()>0) {
            boolean notFound;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
                else {
                    notFound = false;
                }
            }
            else {
                notFound = false;
            }
            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, com.PriraRex.MRSong.AudioCacheLoader.class);
                    intent.putExtra("com.PriraRex.MRSong.extra.FILENAME", filename);
                    intent.putExtra("com.PriraRex.MRSong.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Forwards to the active map, whose status listener broadcasts the change. The call is ignored
     * while there is no map.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Creates the set on first use, because the removal paths leave the field null when it is
     * empty.
     */
    private void addQueued(String uri) {
        if (queuedUrls == null) {
            queuedUrls = new android.support.v4.util.ArraySet<>();
        }
        queuedUrls.add(uri);
    }

    /**
     * Built once and reused for both the foreground notification and the progress updates. Its
     * channel id matches the channel created in onCreate on Android O and later. setOnlyAlertOnce
     * keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    private boolean isQueued(String uri) {
        // A null set or a null URI counts as not queued.
        return (queuedUrls != null && uri != null && queuedUrls.contains(uri));
    }

    /**
     * Returns true when the URI is already queued, is already cached with its file present, or the
     * download was started. Returns false for a missing map, an empty URI or a disabled cache. The
     * count and foreground are raised only for a download that is started.
     */
    @Override
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Download a file and add it to the cache.

        if (isQueued(uri)) {
            // Already in queue, so return.
            return true;
        }

        // A null map or an empty URI returns false without changing anything.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // When not overwriting, an entry is treated as cached only if its file still exists.
            // In that case it is marked READY and ALREADY_IN_CACHE is broadcast. A cached entry
            // whose file is gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);

                    Intent intent=new Intent();
                    intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", uri);
                    intent.putExtra("com.PriraRex.MRSong.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent);
                    return true;              // Already in cache, so return.
                }
            }

            // With caching disabled, false is returned and the map is left unchanged.
            if (CacheSettings.isCachingEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised, and the service enters the foreground, before the
                // downloader starts. Each later DOWNLOADED, CANCELLED or ERROR for a queued URI
                // lowers the count again.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // Make sure the cache directory exists.

                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The target filename is recorded in the map first, so getFilePath below returns
                // the path the downloader writes to.
                String filename=cacheMap.createFilename(uri);
                cacheMap.setFilename(uri, filename);

                Intent intent=new Intent(this, FileDownloader.class);

                intent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", uri);
                intent.putExtra("com.PriraRex.MRSong.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.PriraRex.MRSong.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY", autoplay);
                // Tagging the request with the active cache name lets the receivers tell which
                // cache it belonged to after a switch.
                intent.putExtra("com.PriraRex.MRSong.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.PriraRex.MRSong.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.PriraRex.MRSong.extra.OVERWRITE", false);
                // The downloader is told which MIME types to refuse; this list has only text/html.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.PriraRex.MRSong.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // Queuing the URI makes the isQueued check at the top return true for repeat
                // requests until the download ends.
                addQueued(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String uri) {

        // Download a file and add it to the cache.

        return enqueueDownload(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. The status change itself comes
        // later, from the downloader's CANCELLED broadcast.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

                Intent intent=new Intent("com.PriraRex.MRSong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", uri);
                intent.putExtra("com.PriraRex.MRSong.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.PriraRex.MRSong.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Generic ERROR broadcast with FILE set to "" and no message or URI.
     */
    final void broadcastError() {
        Intent intent=new Intent();
        intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PriraRex.MRSong.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast whose FILE extra is the URI and whose ERROR_MESSAGE extra is the text.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent=new Intent();
        intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PriraRex.MRSong.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.PriraRex.MRSong.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PriraRex.MRSong.extra.FILENAME", filename);

        // Broadcast the result using a local broadcast.

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PriraRex.MRSong.extra.FILENAME", filename);

        // Broadcast the result using a local broadcast.

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PriraRex.MRSong.extra.FILENAME", filename);

        // Broadcast the result using a local broadcast.

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI and TO_PATH use the same extra keys as the downloader broadcasts.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent=new Intent();
        intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", uri);
        intent.putExtra("com.PriraRex.MRSong.extra.TO_PATH", path);

        // Broadcast the deletion using a local broadcast.

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent=new Intent();
        intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", uri);
        intent.putExtra("com.PriraRex.MRSong.extra.TO_PATH", path);

        // Broadcast the download using a local broadcast.

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true for any cached URI while caching is enabled, even if the path is empty or the
     * file is already gone. The map is reset at once when there is no file, and in the delete
     * callback when there is one. Returns false for no map, an empty URI, caching disabled, or a
     * URI that is not cached.
     */
    @Override
    public final boolean deleteCache(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isCachingEnabled()) {
                if (cacheMap.isCached(uri)) {
                    String path = cacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {

                        if (new File(path).exists()) {
                            FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        // This runs when the background delete finishes, and it
                                        // uses whatever map is active at that time.
                                        cacheMap.setDownloaded(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.Status.READY);

                                        broadcastDeleted(uri, path);
                                    }
                                    else {

                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fileDelete.execute(path);
                            return true;
                        }
                        else {
                            // File not found, so no need to delete.

                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a map, this returns CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        else {
            return false;
        }
    }

    /**
     * Without a map, this returns "" rather than null.
     */
    @Override
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        else {
            return "";
        }
    }

    /**
     * Attached to every map this service adopts. Each status change sets lastModifiedTime, which
     * is what makes later save-if-changed calls write the map. It then broadcasts STATUS_CHANGE,
     * with the enum name and the URI in the FILE extra.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();

            Intent intent=new Intent();
            intent.setAction("com.PriraRex.MRSong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.PriraRex.MRSong.extra.STATUS", status.name());
            intent.putExtra("com.PriraRex.MRSong.extra.FILE", uri);

            // Broadcast the status change using a local broadcast.

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * A new LocalBinder wrapping this service is returned on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Creates a low-importance notification channel on Android O and later, hidden on the lock
     * screen. It makes sure a usable map exists and registers the four receivers on the local bus.
     * Each receiver is registered only when its field is null, so they are not registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager=LocalBroadcastManager.getInstance(this);

        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name=getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel=new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced as well, so the service never records into that shared
        // placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PriraRex.MRSong.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.PriraRex.MRSong.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.PriraRex.MRSong.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.PriraRex.MRSong.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.PriraRex.MRSong.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Register the saver receiver.

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PriraRex.MRSong.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.PriraRex.MRSong.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.PriraRex.MRSong.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // No save result can belong to this instance yet, so the saving marker starts
                // empty.
                savingFile = "";
            }
        }

        // Register the loader receiver.

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PriraRex.MRSong.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.PriraRex.MRSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.PriraRex.MRSong.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.PriraRex.MRSong.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFile = "";
            }
        }

        // Register the updater receiver.

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PriraRex.MRSong.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.PriraRex.MRSong.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.PriraRex.MRSong.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no results arrive during teardown. The save started
     * afterwards is therefore not observed by this instance. Finally the listeners are detached
     * from the map, and the reference to it is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile="";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile="";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteResultListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Do nothing.
    }

    /**
     * Dispatches the four cache actions. For save and load, an empty or missing filename falls
     * back to the active cache. A save flagged ONLY_IF_CHANGED is skipped unless isModified is
     * true. START_NOT_STICKY means the system does not recreate the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action=intent.getAction();

        if (action.equals("com.PriraRex.MRSong.AudioCache.action.SAVE_CACHE")) {

            // Save the current cache.

            String filename=intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            if (!intent.getBooleanExtra("com.PriraRex.MRSong.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.PriraRex.MRSong.AudioCache.action.LOAD_CACHE")) {

            // Load a cache.

            String filename=intent.getStringExtra("com.PriraRex.MRSong.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadCache(filename);
        }
        else if (action.equals("com.PriraRex.MRSong.AudioCache.action.DOWNLOAD")) {

            // Add a file to the cache.

            enqueueDownload(intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI"), intent.getBooleanExtra("com.PriraRex.MRSong.extra.OVERWRITE", false), intent.getBooleanExtra("com.PriraRex.MRSong.extra.AUTOPLAY", false), intent.getParcelableExtra("com.PriraRex.MRSong.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.PriraRex.MRSong.AudioCache.action.DELETE")) {

            // Delete an item from the cache.

            deleteCache(intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
