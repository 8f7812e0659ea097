/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent checks
 * the extras and always sends exactly one local broadcast, so a receiver waiting for the outcome
 * always gets an answer. setSound copies the track, registers the copy in MediaStore, then makes
 * it the default for the requested type. Any IOException along the way, such as a missing asset or
 * a folder that cannot be written, ends as ERROR.
 */
package com.PriraRex.MRSong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset, or a
 * downloaded track from the shared audio cache) is copied to the matching public folder of
 * external storage, added to MediaStore and handed to RingtoneManager. The outcome is broadcast
 * locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * A Parcelable AudioItem whose uri is either an asset path or a key into the shared cache.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.PriraRex.MRSong.SetRingtoneService.AUDIO_ITEM";

    /**
     * The asset folder that the item's uri is relative to; it may be absent or empty.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.PriraRex.MRSong.SetRingtoneService.AUDIO_FOLDER";

    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.PriraRex.MRSong.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_RINGTONE_SET = "com.PriraRex.MRSong.SetRingtoneService.RINGTONE_SET";

    private static final String ACTION_ERROR = "com.PriraRex.MRSong.SetRingtoneService.ERROR";

    /**
     * The cache the screens share; downloaded tracks are looked up in it.
     */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a missing intent, a missing item or an empty uri, and each of these ends
        // as ERROR.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.uri != null && item.uri.length() > 0) {
                try {
                    done = setSound(item, folder, type);
                } catch (IOException e) {
                    done = false;
                }
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * Returns false when the track has no local copy to take the sound from or MediaStore does not
     * take it.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String fileName;
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when it is non-empty: folder "a"
            // and uri "b.mp3" open "a/b.mp3".
            String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(assetPath);
            // Only the last path segment names the copy: uri "sounds/b.mp3" is saved as "b.mp3".
            fileName = new File(item.uri).getName();
        } else {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
            // Returns before anything is opened, so there is no stream to close.
            if (cacheMap == null || !cacheMap.isCached(item.uri)) {
                return false;
            }
            File cached = new File(cacheMap.getFilePath(item.uri));
            // The map can still list a file that is no longer on disk.
            if (!cached.exists()) {
                return false;
            }
            in = new FileInputStream(cached);
            fileName = cached.getName();
        }

        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // mkdirs does nothing when the folder exists. When the folder cannot be made, the
        // FileOutputStream below throws and the request ends as ERROR.
        dir.mkdirs();
        // Tracks with the same file name share one target, so setting the same track again
        // overwrites the earlier copy.
        File target = new File(dir, fileName);
        // Both streams close on every path: out in the inner finally and in in the outer one, even
        // when opening out fails.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = target.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // For a known type exactly one of the three flags is true. For an unknown type all three
        // are false, while the copy still goes to the ringtone folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // An earlier copy at the same path is replaced, so MediaStore holds one entry for it.
        ContentResolver resolver = getContentResolver();
        // Picks the internal or the external audio table from the path, so a copy on external
        // storage is entered in the external one.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        // Runs only after a successful insert, so the default always points at a row that was just
        // created.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Every type other than notification and alarm, including unknown ones, uses the ringtone
     * folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The MIME type for the file's extension, "audio/*" when it is not known.
     */
    private static String getMimeType(String fileName) {
        // The extension is lower-cased first, so "Song.MP3" is looked up as "mp3".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase());
        return type != null ? type : "audio/*";
    }
}
