/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a new playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records its PlaylistStatus twice: in the
 * volatile field, which broadcasts report, and in private shared preferences, which the static
 * queries read from other components. Results go out as local broadcasts, and the loaded or
 * expanded playlist becomes the static current playlist. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets a flag and stops the loader or expander that
 * the worker thread is using.
 */
package com.PriraRex.MRSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524437_PlaylistManager extends IntentService {
    /**
     * Also the name of the shared preferences file that holds the persisted status.
     */
    private static final String PLAYLIST_MANAGER_BASE_PREFIX =
        "com.PriraRex.MRSong.Audio524437.PlaylistManager";
    private static final String PM_PREFIX = PLAYLIST_MANAGER_BASE_PREFIX + ".";
    private static final String INTENT_ACTION = PM_PREFIX + "action.";
    // Extras use the shorter prefix without "Audio524437".
    private static final String INTENT_EXTRA = "com.PriraRex.MRSong.PlaylistManager.extra.";
    private static final String INTENT_BROADCAST = PM_PREFIX + "broadcast.";
    /**
     * Used only when a LOAD intent has no MAX_AGE_MILLISECS extra; createLoadIntent always sets
     * that extra to 0, which turns the age check off.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 makes loadPlaylist accept
     * a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(INTENT_ACTION + "LOAD", null, context,
            Audio524437_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA + "FILENAME", filename);
        intent.putExtra(INTENT_EXTRA + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPrefix() { return PM_PREFIX; }

    /**
     * Static so it outlives each service instance; broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and not cleared again in this class, so every later job on this instance sees
     * it.
     */
    private volatile boolean cancelled;

    public Audio524437_PlaylistManager() {
        super("Audio524437_PlaylistManager");
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when nothing has been stored yet; only setStatus writes the key, and it
        // always stores a constant's name, so valueOf can parse it.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_BASE_PREFIX, Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
            result = PlaylistStatus.valueOf(settings.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, so a caller waiting on either one also
        // waits during an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {   return getStatus(context) == PlaylistStatus.EXPANDING;   }

    static void setCurrentPlaylist(Playlist playlist)
    {   currentPlaylist = playlist;    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while its status is SAVING, so a save in progress is
        // not cut short when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((INTENT_ACTION + "LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA + "FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA +
                    "MAX_AGE_MILLISECS", DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                // An empty or missing filename fails before any loader is created, so loadPlaylist
                // is never reached.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation takes precedence over the result: a playlist that loaded anyway is
                // dropped, and the current playlist stays as it was.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // broadcastLoaded also makes this playlist the current one.
                if (playlist != null)
                    broadcastLoaded(filename, playlist);
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_BROADCAST + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(INTENT_EXTRA + "STATUS", status.name());
                    broadcastIntent.putExtra(INTENT_EXTRA + "FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else // Handle EXPAND action
                if ((INTENT_ACTION + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist orig = getCurrentPlaylist();

                // Expanding needs a loaded or previously set playlist to start from.
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error paths below can report which playlist the expand started from.
                String origId = orig.id;
                Resources res;
                Playlist updated = null;

                int fileListId = intent.getIntExtra(INTENT_EXTRA + "FILES_RES_ID", 0);
                int titleListId = intent.getIntExtra(INTENT_EXTRA + "TITLES_RES_ID", 0);
                int descrListId = intent.getIntExtra(INTENT_EXTRA + "DESCRIPTIONS_RES_ID", 0);
                int typeListId = intent.getIntExtra(INTENT_EXTRA + "TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(INTENT_EXTRA + "FILENAME");
                // An empty filename disables the save. A null filename passes this check but is
                // rejected later in savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    INTENT_EXTRA + "SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                    return;
                }
                else if ((res = getResources()) != null) {
                    // Stored in the field so that a CANCEL arriving on the main thread can call
                    // cancel on it during expand.
                    expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                    if (expander != null) {
                        String[] fileList = res.getStringArray(fileListId),
                            titleList = res.getStringArray(titleListId),
                            descrList = res.getStringArray(descrListId),
                            typeList = res.getStringArray(typeListId);
                        expander.author = orig.author;
                        expander.genre = orig.genre;
                        expander.description = orig.description;
                        expander.artworkUrl = orig.artworkUrl;
                        updated = expander.expand(fileList, titleList, descrList, typeList).build();
                    }
                }
                // Also reports cancellation when the expander finished building but was cancelled
                // in the meantime.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                }
                else
                    if (updated != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the original playlist before broadcastExpanded
                    // replaces the current playlist with the expanded one.
                    AudioService.onPlaylistExpanded(orig);
                    broadcastExpanded(updated);
                    // When the save runs, it moves the status from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(updated, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origId);
                }
            }
            else
                if ((INTENT_ACTION + "SAVE").equals(action)) {
                // savePlaylist sets SAVING itself too, but it first rejects a null playlist or an
                // empty filename with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(INTENT_EXTRA + "FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent would only see the intent after the running job
            // ends. Passing it on to super still queues it, and onHandleIntent then ignores it
            // because no action matches.
            if ((INTENT_ACTION + "CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Held in the field so CANCEL and onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled but not failed load leaves the status at LOADING and returns null;
            // onHandleIntent then reports CANCELLED_LOADING.
            if ( ! loader.isCancelled() && ! loader.hasFailed()) {
                // Measured from before the load started. A negative age (modified in the future)
                // also counts as stale. Example: max age 86400000 with a timestamp 90000000 ms
                // before start gives STALE.
                final long age = start - loader.timestamp;
                // A max age of zero or less skips the check entirely.
                if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }   return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported right away, and no loader is replaced.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loading loader; the SAVING status set just above keeps onDestroy from
        // cancelling this one.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Assigned before persisting so that broadcasts sent right afterwards report the new
        // value.
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_BASE_PREFIX, Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;

        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a later getStatus on any thread sees the new value.
        editor.commit();
    }

    private void broadcastExpanded(Playlist expanded) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST + "PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so that receivers that call getCurrentPlaylist get the expanded
        // playlist.
        currentPlaylist = expanded;
        intent.putExtra(INTENT_EXTRA + "PLAYLIST_ID", expanded.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST + "PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast, for the same reason as in broadcastExpanded.
        currentPlaylist = playlist;
        intent.putExtra(INTENT_EXTRA + "FILENAME", filename);
        intent.putExtra(INTENT_EXTRA + "PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * expandedFrom is the id of the playlist an expand started from; null filename and id are left
     * out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String expandedFrom) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(INTENT_EXTRA + "FILENAME", filename);
        if (expandedFrom != null)
            intent.putExtra(INTENT_EXTRA + "PLAYLIST_ID", expandedFrom);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returns without an exception.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
