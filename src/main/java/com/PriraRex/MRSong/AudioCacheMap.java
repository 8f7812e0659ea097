/*
 * Keeps a CacheItem per track URI, holding the downloaded file's name, a status, a cached flag and
 * a progress value, in insertion order. Callers read copies and change entries through setters
 * that create missing entries. write persists the map and read rebuilds it. mergeFrom folds
 * another map in without losing downloaded files, and replaced files are deleted off the calling
 * thread.
 */
package com.PriraRex.MRSong;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem per track URI, whose downloaded files live in
 * the cache directory. The service changes it on the main thread while AudioCacheSaver writes it
 * from its own, so every access takes the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told when a file the map dropped has been deleted, or could not be. path is the file's path.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * Stands for no map. AudioCacheService compares with it by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile because they are set and read from different threads without the map's lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteResultListener deleteResultListener;

    /**
     * Guarded by this object's lock. Insertion order is kept, so write stores entries in the order
     * they were first tracked.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteResultListener) {
        this.deleteResultListener = deleteResultListener;
    }

    /**
     * The folder of the downloaded files, shared by every cache.
     */
    public String getDirectory() {
        // Not synchronized, since it reads no map state. The folder sits in the shared external
        // Podcasts directory, outside the app's private storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "MRSong").getPath();
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for a URI the map does not track.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returns a copy, so callers cannot change a live entry without the lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The path of the file recorded for a tracked URI, empty when it has none. A key the map does
     * not track is taken as a file name in the cache directory (the screens pass
     * CacheItem.fileName).
     */
    public String getFilePath(String key) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            name = (item != null) ? item.fileName : key;
        }
        // A tracked entry with no file name yet, or a null key, gives an empty string rather than
        // the directory path.
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * A URI keeps the file name it has. Otherwise the name is the URI's last path segment, with
     * -1, -2, ... before the extension while the name is used by another entry or a file.
     */
    public synchronized String createFilename(String uri) {
        CacheItem item = items.get(uri);
        if (item != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        // For example, a URI ending in /Song One.mp3 gives Song One.mp3, which the next step turns
        // into Song_One.mp3.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // dot > 0 keeps a leading dot from counting as an extension: .mp3 has base .mp3 and no
        // extension, so its variants are .mp3-1, .mp3-2.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String filename = name;
        // Each try appends to the same base, so a taken Song_One.mp3 leads to Song_One-1.mp3, then
        // Song_One-2.mp3, until a name is free in both the map and the directory.
        for (int n = 1; isNameTaken(filename); n++) {
            filename = base + "-" + n + extension;
        }
        // The name is not recorded here; until setFilename stores it, another call can return the
        // same name.
        return filename;
    }

    private boolean isNameTaken(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), filename).exists();
    }

    public synchronized void setFilename(String uri, String filename) {
        // entry creates a missing entry, so every setter starts tracking an unknown URI.
        entry(uri).fileName = filename;
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).cached = downloaded;
    }

    /**
     * Every call is passed on to statusListener, outside the lock.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        // The listener runs after the lock is released, so it may call back into this map or block
        // without holding other threads out.
        synchronized (this) {
            entry(uri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Copies other's entries into this map; on a URI both hold, other's entry wins. A downloaded
     * file is not forgotten: when only this map's entry has one, the winner takes it over, and
     * when both have different files, this map's file is deleted and the result goes to
     * deleteResultListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under its own lock before this lock is taken. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> incoming = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                incoming.put(e.getKey(), e.getValue().copy());
            }
        }
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem item = e.getValue();
                // Take a URI where this map holds a downloaded a.mp3. An incoming entry without a
                // file takes over a.mp3 and is marked cached. One with b.mp3 replaces it, and
                // a.mp3 is queued for deletion. One with a.mp3 itself needs nothing.
                if (mine != null && mine.cached && mine.fileName.length() > 0) {
                    if (!item.cached || item.fileName.length() == 0) {
                        item.cached = true;
                        item.fileName = mine.fileName;
                    }
                    else if (!item.fileName.equals(mine.fileName)) {
                        dropped.add(new String[] { e.getKey(), mine.fileName });
                    }
                }
                // The incoming copy always replaces this map's entry; URIs that only this map
                // holds are kept as they are.
                items.put(e.getKey(), item);
            }
        }
        // Deletion starts after the lock is released, and each result comes back later through the
        // callback.
        for (String[] file : dropped) {
            deleteFile(file[0], new File(getDirectory(), file[1]).getPath());
        }
    }

    private void deleteFile(final String uri, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                DeleteResultListener listener = deleteResultListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Reads a map written by write. Listeners are not set.
     */
    static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // Expected form: an object whose items array holds one object per entry. Only uri is
            // required; a missing fileName, status, cached or progress defaults to an empty name,
            // NONE, false or 0.
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = o.optString("fileName", "");
                // A status name that is not a CacheItem.Status constant throws
                // IllegalArgumentException.
                item.status = CacheItem.Status.valueOf(o.optString("status", CacheItem.Status.NONE.name()));
                item.cached = o.optBoolean("cached");
                item.progress = o.optInt("progress");
                map.items.put(o.getString("uri"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // Both parse failures become IOException, so a caller handles one exception type for
            // every unreadable file.
            throw new IOException("Bad cache file " + file.getName(), e);
        }
        return map;
    }

    /**
     * Writes the map as JSON to a temporary file that then replaces file.
     */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject()
                        .put("uri", e.getKey())
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("cached", item.cached)
                        .put("progress", item.progress));
            }
            // The map is written to file.tmp and then renamed over the cache file. A failed write
            // or rename leaves the previous cache file in place, and the temporary file is removed
            // after a failed rename.
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Cannot write " + file.getName());
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
