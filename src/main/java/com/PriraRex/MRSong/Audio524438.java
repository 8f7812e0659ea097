/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, mostly by sending it intents with startService.
 * Between onStart and onStop it binds the audio and cache services and registers local broadcast
 * receivers. Those receivers keep the title, seek bar, play and pause buttons and list rows in
 * step with player state, playlist-manager results and cache changes. The playlist field is shared
 * by the UI, the service and a background cache-sync task, and several paths hand it to the
 * service with setPlaylist. The options and context menus add track-info dialogs, sharing,
 * downloads, and saving a track as ringtone, notification or alarm sound behind permission checks.
 */
package com.PriraRex.MRSong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the player buttons and as the adapter's track-click
 * and context-menu listener, so row taps land in onTrackClick and long presses in
 * onCreateTrackContextMenu, which encodes the track index as each menu item's id.
 */
public class Audio524438 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean featureEnabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means unset; onCreate then fills it from TitleUtils.getDefaultTitleId, and the share
     * actions use it for the fallback title text.
     */
    int themeId = -1;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Both pending fields use -1 for "nothing pending". The type is 1, 2 or 3 for ringtone,
     * notification or alarm sound, and the same number is the permission request code, so
     * onRequestPermissionsResult can tell which save to finish with pendingTrackIndex.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tint that applyThemeColors replaces in onCreate and again when the toolbar
     * swatch arrives; accentColor tints the transport controls and iconColor the mode indicators.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private String statusText;
    /**
     * serviceBinding is set just before bindService and serviceBound in onServiceConnected. onStop
     * unbinds when either is set, so a bind still in flight is released as well, and onStart skips
     * binding while either is true.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose last metadata request came back empty. isDifferentHtml compares against it
     * so a repeat request for that same stream shows empty info at once instead of fetching again;
     * it survives recreation through the instance-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays must go through the playlist
     * manager service. It gates the save in onStop and the reload in onRestart, and is kept in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter refresh plays track 0; onCreate clears it,
     * and both consumers clear it after acting.
     */
    private boolean autoPlayPending;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Set when the system asks to retain an instance across a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null when the menu has none or is not built yet;
     * updateRefreshMenu and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private SeekBar seekBar;
    /**
     * The current-time TextView; it doubles as the view the blink timer hides and shows while
     * playback is paused, and blinkVisible is the flag flipped on each tick.
     */
    private TextView blinkView;
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as showTrackInfo's dialog work, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; played on the
     * first service connection or adapter refresh, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    private AudioCacheApi cacheApi;
    /**
     * Connection to AudioService. On connect it refreshes the controls, restarts the paused blink,
     * reconciles which Playlist instance the service and UI use, and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference whose get() result may be null, which the null checks
            // below allow for.
            audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist hand-off below, so isPlayingCurrentPlaylist here compares
            // against whatever list the service already held.
            refreshPlayerControls();

            if (audioService != null) {
                // A service that is paused on this playlist gets the blinking time display
                // straight away, the same cue the Paused broadcast gives.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.State state = audioService.getState();

                    if (state == AudioService.State.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An idle service with no tracks simply takes this playlist, with its retry
                    // count and keep-position flag reset. When the service plays a different list,
                    // nothing is handed over here; that only happens when the user starts a track.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                    } else {
                        // The service already plays this playlist: adopt its instance
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // From here on the UI and the service share one object, so current
                            // index and shuffle order changes made by the service show up in the
                            // rows.
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);

                            // The adapter still holds the replaced instance and must be pointed at
                            // the adopted one, or the rows would stop tracking the service.
                            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }

                    // An explicit track from the intent wins over autoPlayPending. Both are
                    // cleared after use so a later reconnect does not start playback again; for
                    // example AutoPlayTrack=3 plays index 3 and then resets the index to -1.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators follow the modes saved in preferences rather than the service's own
            // modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
        // still checking it for null treats the service as present.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. The cache file is selected and merged before syncCache,
     * which needs cacheService set to mark the tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio524438_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheApi is dropped together with the connection.
            cacheApi = null;
        }
    };
    /**
     * Timer that runs the runnable below repeatedly while playback is paused; resetBlink stops it
     * and forces the view visible so the time is never left hidden mid-blink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (blinkView != null) {
                        // Visibility is taken from the flag before it flips, so the first tick
                        // shows the view, the next hides it, and so on.
                        blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Polls the service once a second to move the seek bar and current-time text. It reposts
     * itself only while isPlaying is true, so the chain ends on pause or stop and
     * refreshPlayerControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // postDelayed on the seek bar runs the next poll on the UI thread one second
                    // later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Type and title strings reported to the base class's analytics.
     */
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio524438_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Parent activity class names come from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Builds the share text for a track. With a title it appends non-empty artist, album and year
     * in parentheses and then the URL for items that have one; for example title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". Without a title it falls back to the
     * uri. A null item, or one with neither title nor uri, leaves desc empty, which is still
     * passed through the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = ((artist != null && artist.length() > 0));
                boolean showAlbum = ((album != null && album.length() > 0));
                boolean showYear = ((year != null && year.length() > 0));

                // Parentheses are added only when at least one of the three fields is present, so
                // a bare title stays bare.
                if (showArtist || showAlbum || showYear) {
                    title += " (";

                    if (showArtist) {
                        title += artist;

                        if (showAlbum)
                            title += ", " + album;

                        if (showYear)
                            title += ", " + year;
                    } else if (showAlbum) {
                        title += album;

                        if (showYear)
                            title += ", " + year;
                    } else {
                        if (showYear)
                            title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                desc = title;
            } else {
                String filename = item.uri;

                if (filename != null && filename.length() > 0)
                    desc = item.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Saving a sound needs WRITE_EXTERNAL_STORAGE. If it is granted the save runs at once;
     * otherwise the type and index are parked in the pending fields and a permission request is
     * made with the type as request code, possibly after a rationale dialog.
     * onRequestPermissionsResult finishes the save and clears the pending pair in every case.
     */
    private void requestSaveTrack(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            // Android returns true here after an earlier denial that did not tick "don't ask
            // again", so the user sees the explanation before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingPermissionType when
                                        // OK is pressed, which still holds the type set on entry.
                                        ActivityCompat.requestPermissions(Audio524438.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }
                                    // Cancel, any other button and a dismissed dialog all clear
                                    // the pending pair, so a stale index is never used by a later
                                    // permission result.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The grant or denial arrives in onRequestPermissionsResult, which takes the index
                // from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types 1, 2 and 3 match the context-menu groups and map to RingtoneManager's
            // ringtone, notification and alarm types; any other type saves nothing, but the
            // pending pair is still cleared.
            switch (type) {
                case 1:
                    saveTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a cached copy
     * up to maxAge milliseconds old. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; onCreate passes 0 while a
     * track-info dialog is being restored.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.PriraRex.MRSong.Audio524438.PlaylistManager.action.LOAD", null, this, Audio524438_PlaylistManager.class);

        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", "Audio524438_playlist.json");
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the outcome of a metadata task. The task fields are cleared at once, and the
     * dialog work is posted to the UI-thread handler, where the progress dialog (id 3) is swapped
     * for the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final TrackInfo ti) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the cached progress dialog, so the next showDialog(3)
                    // builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3);

                    String line_separator = System.getProperty("line.separator");
                    String shoutcast = "";

                    // TrackInfo.empty() is compared by reference, so only the shared empty
                    // instance counts as "no metadata".
                    if (ti == null || ti == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String ti_title = ti.getTitle();

                        // A stream title is put under the item title after a blank line; for
                        // example item "Radio X" with stream title "Now" gives "Radio X", an empty
                        // line, then "Now".
                        if (ti_title.length() > 0)
                            trackInfoTitle = item.title + line_separator + line_separator + ti.getTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines of stream statistics: online or offline from a non-zero
                        // status, then listener counts, peak, maximum and bitrate.
                        shoutcast = getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator +
                                getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + line_separator +
                                getString(R.string.metadata_peak_listeners, ti.peakListeners) + line_separator +
                                getString(R.string.metadata_max_listeners, ti.maxListeners) + line_separator +
                                getString(R.string.metadata_bitrate, ti.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows;
                    // only title, stream block and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top; a restored one gets its offset
                    // back from the instance state instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog the first time, then
                    // onPrepareDialog fills its views from the fields set above.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator
     * and stores the mode name under PLAYLIST_MODE, where getSavedShuffleMode reads it back.
     * Turning shuffle on reshuffles the local list, and reshuffles the service's list only when
     * there is no local list or the two do not hold the same tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right after sees the
                // new value.
                prefsEditor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL resets the
     * shuffle icon and uses iconColor. Any other mode gets the same look as SEQUENTIAL and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (image != null) {
            int filterColor;

            switch (mode) {
                case SHUFFLE:
                    filterColor = accentColor;
                    break;
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = iconColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, refreshes the indicator and
     * stores the mode name under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain repeat icon in accentColor; other values fall back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null) {
            int filterColor;

            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = iconColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = accentColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    filterColor = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button value; tapping
     * outside or pressing back reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * is on this playlist, so a service busy with another list leaves Play showing. Both views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null URI that differs from the last one that yielded empty metadata; a
     * null URI gives false, which sends onPrepareDialog straight to empty info.
     */
    private boolean isDifferentHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty file name, then checks that the file at the
     * service's path exists. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * On Android 6.0 and later, setting a system sound needs the "modify system settings" grant,
     * which only the system settings screen can give. After confirmation this opens that screen
     * for this package with request code 50; onActivityResult then checks canWriteSettings and
     * continues with requestSaveTrack using the parked type and index.
     */
    private void requestWriteSettingsThenSave(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.PriraRex.MRSong"));
                                startActivityForResult(writeSettings, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the shown one
     * instead of queueing another toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "derive from the toolbar theme": accentColor becomes that theme's
     * primary text color. iconColor starts as accentColor and is then replaced by the theme's
     * secondary text color, with accentColor passed in as well. Play, pause, previous, next, the
     * title and both time labels get accentColor; the shuffle and repeat indicators get iconColor
     * until their update methods retint them.
     */
    private void applyThemeColors(int color) {
        ImageView image;

        if (color == -1) {
            int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (resourceId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resourceId));
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;

        int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (resourceId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resourceId), accentColor);
        }

        image = (ImageView)findViewById(R.id.play);

        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);

        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(accentColor);

        image = (ImageView)findViewById(R.id.prev);

        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.next);

        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and for ringtones a phone service. Each failure shows a long toast;
     * success hands the item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void saveTrackAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without phone service only ringtones are refused; notification and alarm
                        // sounds still go through.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look their view up once and reuse it; time_current is also the view the
     * blink timer toggles.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (blinkView == null)
            blinkView = (TextView)findViewById(R.id.time_current);

        if (blinkView != null)
            blinkView.setText(text);
    }

    /**
     * Marks the index as current, takes the item from the adapter at that position, hands the
     * playlist to the service and sends it a PLAY intent with TRACK_INDEX. Nothing is played while
     * the service is not connected or the adapter has no item; playlistView must already be set
     * up, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

        if (adapter != null)
            item = adapter.getItem(index);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setKeepPosition(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes refreshPlayerControls treat the title as stale and
                // fetch the service's now-playing text again.
                titleView = null;

                // When not yet bound, the same PLAY intent is used to bind, and the connection
                // callback refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts; any other value throws
     * IllegalArgumentException, and saveTrackAsSound only passes those three.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * statusText keeps the last shown title so it can be saved in the instance state and compared
     * against the no_track string elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced into the toolbar with its own icon when showShareAction is set. The
     * refresh item stays only when needRefreshAction is set, and is kept so updateRefreshMenu can
     * expand it; a refresh requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's overload that takes the inflater and a false flag, not the plain
        // framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries from the saved modes each time the menu opens: shuffle "off" only
     * for SEQUENTIAL and "on" for any other mode, and repeat off, single or all, defaulting to
     * off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text from the service when it has a prepared track, skipping the no_track
     * placeholder and adding the current item's URL. Otherwise it describes the local current
     * item, and as a last resort uses the screen title. Shuffle items always leave handled false,
     * and repeat items do so without a playlist, which passes the item on to the base class as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        String current_track;
        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                if (audioService != null && audioService.isPrepared()) {
                    message = "";
                    current_track = audioService.getNowPlayingText();

                    if (current_track != null && current_track.length() > 0 && !current_track.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, current_track);

                    AudioItem current_item = audioService.getCurrentItem();

                    if (current_item != null && current_item.hasUrl()) {
                        if (message.length() > 0)
                            message += " ";

                        message += current_item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    } else {
                        message = "";
                    }
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, TitleUtils.getTitle(this, themeId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // Scrolls the list to the current track, or shows a toast when there is no current
                // index.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt from its sources.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            default:
                handled = false;
                break;
        }

        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the track-info dialog state, the failed-stream URI, the refresh flags and the status
     * text; onCreate reads them back. A pending item is saved so recreation counts as "showing
     * track info", and the scroll offset is read live from the dialog's scroll view when the
     * dialog is up.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Only the base restore runs; this activity reads its own keys in onCreate instead.
     */
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Id 3 is an indeterminate "getting track info" progress dialog; cancelling it cancels the
     * running task, clears the pending item and removes the dialog so it is rebuilt next time. Id
     * 2 is the info dialog, whose inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 each section's heading, divider line and text are shown only when that text is
     * non-empty, otherwise all three are GONE, and a missing title shows track_has_no_title. For
     * dialog 3 this starts the fetch matching the item type: remote for live streams, asset file
     * for bundled assets, local path otherwise.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    View left;
                    View right;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        String title_str = trackInfoTitle;

                        if (title_str == null || title_str.length() == 0)
                            title_str = getString(R.string.track_has_no_title);

                        tv.setText(title_str);
                    }

                    left = trackInfoView.findViewById(R.id.artist_heading);
                    right = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (left != null)
                            left.setVisibility(View.VISIBLE);

                        if (right != null)
                            right.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (left != null)
                            left.setVisibility(View.GONE);

                        if (right != null)
                            right.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    left = trackInfoView.findViewById(R.id.album_heading);
                    right = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (left != null)
                            left.setVisibility(View.VISIBLE);

                        if (right != null)
                            right.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (left != null)
                            left.setVisibility(View.GONE);

                        if (right != null)
                            right.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    left = trackInfoView.findViewById(R.id.year_heading);
                    right = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (left != null)
                            left.setVisibility(View.VISIBLE);

                        if (right != null)
                            right.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (left != null)
                            left.setVisibility(View.GONE);

                        if (right != null)
                            right.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    left = trackInfoView.findViewById(R.id.shoutcast_heading);
                    right = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (left != null)
                            left.setVisibility(View.VISIBLE);

                        if (right != null)
                            right.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (left != null)
                            left.setVisibility(View.GONE);

                        if (right != null)
                            right.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    left = trackInfoView.findViewById(R.id.description_heading);
                    right = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (left != null)
                            left.setVisibility(View.VISIBLE);

                        if (right != null)
                            right.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would not reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (left != null)
                            left.setVisibility(View.GONE);

                        if (right != null)
                            right.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams whose URI has not failed before get a RemoteTrackInfoTask; a URI
                // that failed before goes straight to empty info.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingTrackItem = item;

                        RemoteTrackInfoTask.ResultListener receiver = new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo ti) {
                                // An empty result records this URI, so the next info request for
                                // the same stream skips the network fetch.
                                if (ti == null || ti == TrackInfo.empty())
                                    lastBadHtml = item.uri;

                                showTrackInfo(item, ti);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The empty result that follows is recorded in onResult.
                            }
                        };

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Non-stream items report through the dedicated loaded-listener, which
                    // receives this activity and the item.
                    TrackInfoListener receiver = new Audio524438_TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);

                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets sit under the playlist folder when one is set; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !folder.equals(""))
                                filename = folder + "/" + filename;

                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the fallback
                            // runnable is posted with the item so the progress dialog still gets
                            // replaced.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Audio524438_ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(receiver);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable that runs after this callback returns.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * Binds the audio service (START action, player type 0) unless bound or binding, binds the
     * cache service, and registers the cache, player, ringtone and playlist-manager receivers.
     * Each receiver is registered only while its field is null, and onStop unregisters and nulls
     * them, so a start/stop cycle never registers twice.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart or a playTrack before the
            // connection arrives does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.PriraRex.MRSong.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound like the player. Its broadcasts mark the tracks again.
        if (!cacheBound) {
            bindService(new Intent("com.PriraRex.MRSong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.PriraRex.MRSong.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.PriraRex.MRSong.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.PriraRex.MRSong.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            // localBroadcastManager is set in onCreate, which always runs before onStart.
            localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PriraRex.MRSong.broadcast.STATE_CHANGED");

            filter.addAction("com.PriraRex.MRSong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PriraRex.MRSong.broadcast.POSITION_CHANGED");
            filter.addAction("com.PriraRex.MRSong.broadcast.TRACK_CHANGED");
            filter.addAction("com.PriraRex.MRSong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PriraRex.MRSong.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.PriraRex.MRSong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls in line with the service right away, which shows the no-track state
        // until the connection arrives.
        refreshPlayerControls();
    }

    /**
     * Cancels any metadata task so its callback does not run against a destroyed activity, and
     * drops the pending item and service reference.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then stops the cache
     * sync, unregisters all receivers, unbinds both services and stops the blink. The cached title
     * and seek bar views are cleared so the next refresh looks them up again, and any refresh
     * progress is collapsed.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio524438_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // A bound service, or one still binding, is unbound; audioService itself stays set until
        // onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        resetBlink();

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes refreshPlayerControls and the title logic look the views up again
        // after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Each menu item carries the track index as its item id and its action as the group id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, and 12,
     * 13 or 19 for download, cancel download and delete download. Track info needs a non-null
     * item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

                if (alarmMenuEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

                if (shareMenuEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);

                // A downloadable track offers the one cache action its state allows.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // The status is NONE without a bound cache service. A cached file offers
                    // delete, a queued or running download offers cancel, and anything else offers
                    // download.
                    CacheItem.Status cacheStatus = (cacheService != null) ? cacheService.getCacheItem(item.uri).status : CacheItem.Status.NONE;
                    if (cacheService != null && cacheService.isCached(item.uri))
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    else if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    else
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The item id is the track index, and -1 is passed to the base class untouched. Groups 1 to 3
     * save a sound, going through the settings screen first when the system-settings grant is
     * missing; 11 downloads and then plays, 12 downloads, 13 cancels, 14 and 15 play, 16 pauses,
     * 17 stops, 18 restarts from zero, 19 deletes the download and 6 shows track info. Unknown
     * groups go to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int item_id = item.getItemId();
        boolean handled = true;

        if (item_id != -1) {
            final int group_id = item.getGroupId();

            switch (group_id) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestSaveTrack(1, item_id);
                        else
                            requestWriteSettingsThenSave(1, item_id);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestSaveTrack(2, item_id);
                        else
                            requestWriteSettingsThenSave(2, item_id);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestSaveTrack(3, item_id);
                        else
                            requestWriteSettingsThenSave(3, item_id);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        String message = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audio_item = playlist.getItem(item_id);

                            if (audio_item != null) {
                                message = describeItem(audio_item);

                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, TitleUtils.getTitle(this, themeId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 11:
                    // Download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(item_id);

                        if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from NotificationIds,
                            // because PendingIntents for the same component with the same request
                            // code match each other regardless of extras; separate codes keep each
                            // download's play request distinct.
                            int request_code = NotificationIds.nextId();
                            String title = audio_item.title;
                            Intent intent = new Intent("com.PriraRex.MRSong.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", item_id);
                            intent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                intent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_ID", playlist.id);

                            intent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_MANAGER_PREFIX", Audio524438_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.PriraRex.MRSong.extra.TITLE", title);
                            }

                            // The PLAY intent carries a second PendingIntent that wraps the
                            // manager's load intent for this playlist's file.
                            Intent load_intent = Audio524438_PlaylistManager.createLoadIntent(this, "Audio524438_playlist.json");

                            intent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), load_intent, 0));

                            PendingIntent pending_intent = PendingIntent.getService(this, request_code, intent, 0);

                            if (pending_intent != null) {
                                // A bound cache service queues the download with the play intent
                                // directly; otherwise a DOWNLOAD intent with the AUTOPLAY flag and
                                // the play intent is sent, using the application context.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audio_item.uri, false, true, pending_intent);
                                } else {
                                    intent = new Intent("com.PriraRex.MRSong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", audio_item.uri);
                                    intent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY", true);
                                    intent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY_INTENT", pending_intent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(item_id);

                        if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audio_item.uri);
                            } else {
                                Intent intent = new Intent("com.PriraRex.MRSong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", audio_item.uri);
                                intent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audio_item = playlist.getItem(item_id);

                        if (audio_item != null) {
                            cacheService.cancelDownload(audio_item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(item_id);
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop only act when the service holds this playlist and the
                            // chosen row is its current track; otherwise nothing is sent.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id)) {
                                audioService.retryCount = 0;
                                audioService.setKeepPosition(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id)) {
                                audioService.retryCount = 0;
                                audioService.setKeepPosition(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;

                            // For the current track the player seeks to 0 and the cached progress
                            // is reset; for any other track only the cached progress is reset, and
                            // that needs a bound cache service. The rows are redrawn only when
                            // something changed.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id)) {
                                audioService.retryCount = 0;
                                audioService.setKeepPosition(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                    cacheService.setProgress(playlist.getTrackUrl(item_id), 0);

                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUrl(item_id), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(item_id);

                        if (audio_item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audio_item.uri);
                            } else {
                                Intent intent = new Intent("com.PriraRex.MRSong.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", audio_item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(item_id);

                        if (audio_item != null) {
                            // onPrepareDialog for dialog 3 reads this field, so it must be set
                            // before showDialog.
                            pendingTrackItem = audio_item;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row no longer in the
        // adapter, are ignored.
        if (index < 0)
            return;

        playTrack(index);
    }

    /**
     * Stores the scroll position and playlist state on every pause, so they survive the activity
     * being killed in the background.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists on a return from the background, the ads are refreshed and the
     * manager's status decides what happens: EXPANDED rebuilds the playlist from its sources,
     * SAVED reloads the saved file with the normal maximum age, and other statuses change nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio524438_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(Audio524438_PlaylistManager.MAX_AGE_MILLISECS);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524438_activity_title);

        // The transport controls are inflated from a stub into the activity layout; a null
        // inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);

            View panel = stub.inflate();

            if (panel == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton image = (ImageButton)findViewById(R.id.prev);

        if (image != null)
            image.setOnClickListener(this);

        image = (ImageButton)findViewById(R.id.next);

        if (image != null)
            image.setOnClickListener(this);

        image = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (image != null)
            image.setOnClickListener(this);

        image = (ImageButton)findViewById(R.id.indicator_repeat);

        if (image != null)
            image.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only fills the title id when it is still unset.
        if (themeId == -1)
            themeId = TitleUtils.getDefaultTitleId(this);

        boolean showing_track_info = false;

        if (savedInstanceState != null) {
            showing_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing_track_info;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was still pending also counts as showing track info, which forces a
            // fresh playlist load below.
            if (pendingTrackItem != null)
                showing_track_info = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before any service state arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new request is sent: the result reaches the
        // playlist receiver registered in onStart. On first creation the expandable and refresh
        // flags are worked out here, and progress is shown if an expansion is running.
        if (Audio524438_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio524438_track_types,
                        R.array.Audio524438_track_files);

            if (Audio524438_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio524438_track_types, R.array.Audio524438_track_files);

            // A non-expandable playlist is built at once from the resource arrays with the saved
            // shuffle and repeat modes; an expandable one is requested from the manager instead.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same id is given in expandPlaylist, so both build paths produce playlists
                // with one id.
                expander.id = "Audio524438/playlist_964910_739462_524438";

                expander = expander.loadTracks(this, R.array.Audio524438_track_files, R.array.Audio524438_track_titles,
                        R.array.Audio524438_track_descriptions, R.array.Audio524438_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            } else {
                needRefreshAction = true;

                // A cached playlist is accepted unless track info is being shown
                long max_age_ms = (!showingTrackInfo && !showing_track_info) ? Audio524438_PlaylistManager.MAX_AGE_MILLISECS : 0L;

                requestPlaylistLoad(max_age_ms);
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to derive the colors from the toolbar theme until the real
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * The playlist is published through the manager's static setCurrentPlaylist before the SAVE
     * intent is sent, so the service saves that very object to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PriraRex.MRSong.Audio524438.PlaylistManager.action.SAVE", null, this, Audio524438_PlaylistManager.class);

        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", "Audio524438_playlist.json");
        Audio524438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an expander-built playlist that carries only id, modes and owner, then passes the
     * resource ids of the four track arrays and asks for a save after expanding. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PriraRex.MRSong.Audio524438.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio524438_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio524438/playlist_964910_739462_524438";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio524438_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524438_track_files);
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524438_track_titles);
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524438_track_descriptions);
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524438_track_types);
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", "Audio524438_playlist.json");
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then syncs the cache and
     * restores the saved scroll position. Auto-play runs only when the service is stopped, or
     * paused on a different list. For example, with AutoPlayTrack=2 and the service playing
     * another list, nothing plays but the index is still reset to -1. With nothing to auto-play it
     * returns early.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio524438);

            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean same_list = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !same_list)) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    boolean same_list = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !same_list)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file shared by every activity that uses this name; it holds the shuffle
     * and repeat modes. The list position and player state go instead to getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PriraRex.MRSong.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws on a stored name that is not a
     * RepeatMode. The playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String savedName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(savedName);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as the repeat mode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String savedName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(savedName);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. refreshPlaylistAdapter scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and isSamePlaylist matches; most UI updates use this
     * to ignore service state that belongs to another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    return true;
            }
        }

        return false;
    }

    // Hands the given playlist to the service, keeping the service's current track if it plays the same list
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist service_list = audioService.getPlaylist();

            if (service_list != null) {
                Playlist.checkState();

                // When the service already holds this exact instance, nothing needs moving. A
                // different list leaves the service untouched by returning here. For the same
                // playlist in another instance, the service's current index is kept if its item
                // still matches the playing item; otherwise the playing item is looked up by
                // object and then by uri. For example, a stale index 4 whose item differs from the
                // playing one, found again at 7, makes 7 current.
                if (!service_list.isSameInstance(this.playlist)) {
                    if (!service_list.isSamePlaylist(playlist))
                        return;

                    int track_index = service_list.getCurrentIndex();

                    if (track_index == -1 || !AudioItem.areSame(service_list.getItem(track_index), audioService.getCurrentItem())) {
                        AudioItem audio_item = audioService.getCurrentItem();

                        if (audio_item != null) {
                            track_index = playlist.indexOf(audio_item);

                            if (track_index == -1)
                                track_index = playlist.indexOf(audio_item.uri);
                        } else {
                            track_index = -1;
                        }
                    }

                    if (playlist.isValidIndex(track_index))
                        playlist.setCurrentIndex(track_index);
                }

                // The new list takes the service's state, so the rows and saved state show the
                // right play state.
                playlist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist at all, in which case the list is
            // simply handed over.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Android 6.0 and later need the user to grant system-settings writes at run time; older
     * versions grant it from the manifest.
     */
    private boolean canWriteSettings() {
        boolean has_permission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            has_permission = Settings.System.canWrite(this);
        } else {
            has_permission = true;
        }

        return has_permission;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE,
     * as on devices without a phone radio, blocks ringtones.
     */
    private boolean hasPhoneService() {
        boolean has_phone_service = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            has_phone_service = true;

        return has_phone_service;
    }

    /**
     * Expands the refresh item's action view to show progress; without the item yet, it records
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void updateRefreshMenu() {
        boolean start_progress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start_progress = false;
        }

        startProgressWhenReady = start_progress;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar each time. When the service plays this playlist it enables the bar,
     * sets its maximum to the duration, fills position, times and title, and starts the one-second
     * poll while playing. Otherwise it resets everything to the no-track state and redraws the
     * rows. Either way the play and pause buttons are updated.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached yet, nothing has been
                    // shown, or the placeholder is showing, so an error message already on screen
                    // is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int duration = audioService.getDuration();

                    // A duration of -1 means unknown and shows as 0:00.
                    if (duration != -1)
                        totalTime = TimeFormatter.format(duration);

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the poll or by broadcasts arrives
                        // with fromUser false and does not feed back into the player. Dragging
                        // while the service is on another list only moves the time label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the timer and forces the time view visible, since the timer may have stopped on a
     * hidden tick.
     */
    private void resetBlink() {
        if (blinkTask != null && blinkView != null) {
            blinkTask.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives the base class this screen's layout.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 leaves the controls' background alone; the text color goes to
     * applyThemeColors, where -1 again means "derive from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the local current track and redraw the rows. The mode buttons toggle shuffle and cycle
     * repeat with a toast.
     */
    @Override
    public void onClick(View view) {
        String message;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Without a local playlist the PLAY intent asks for index 0.
                        int trackIndex = 0;

                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle flips between SEQUENTIAL and SHUFFLE, and any mode other than
                    // SEQUENTIAL counts as "on".
                    Playlist.ShuffleMode mode = getSavedShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = getString(R.string.audio_shuffle_is_on);
                        mode = Playlist.ShuffleMode.SHUFFLE;
                    } else {
                        message = getString(R.string.audio_shuffle_is_off);
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                    }

                    setShuffleMode(mode, message);
                    break;
                case R.id.indicator_repeat:
                    boolean mode_chosen = true;
                    Playlist.RepeatMode repeat = getSavedRepeatMode();

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unknown mode
                    // changes nothing.
                    switch (repeat) {
                        case OFF:
                            message = getString(R.string.repeating_current_song);
                            repeat = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case ONE_TRACK:
                            message = getString(R.string.repeating_all_songs);
                            repeat = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case ALL_TRACKS:
                            message = getString(R.string.repeat_is_off);
                            repeat = Playlist.RepeatMode.OFF;
                            break;
                        default:
                            message = null;
                            mode_chosen = false;
                            break;
                    }

                    if (mode_chosen)
                        setRepeatMode(repeat, message);

                    break;
            }
        }
    }

    /**
     * The request code is the sound type set in requestSaveTrack. On a grant the save uses
     * pendingTrackIndex; a denial saves nothing. The pending pair is cleared afterwards for every
     * request code, including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; the grant is checked
        // again because the screen returns no usable result. A grant continues with
        // requestSaveTrack, which may still ask for storage permission.
        if (requestCode == 50) {
            boolean has_permission = canWriteSettings();

            if (has_permission) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestSaveTrack(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A late ad load fills the same content-ad layout used in onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Updates the controls from player broadcasts, ignoring all of them unless the service plays
     * this playlist. Each state change ends with the rows redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.PriraRex.MRSong.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.State state;
                String stateStr = intent.getStringExtra("com.PriraRex.MRSong.extra.STATE");

                // The state is parsed from its enum name in the STATE extra.
                state = AudioService.State.valueOf(stateStr);

                switch (state) {
                    // Preparing already shows the pause button, stops the blink and resets the
                    // time, before any position is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // A full refresh also restarts the one-second position poll.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.PriraRex.MRSong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.PriraRex.MRSong.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.PriraRex.MRSong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.PriraRex.MRSong.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder; while stopped, a real title replaces a
                // non-placeholder status with an empty one, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.PriraRex.MRSong.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.PriraRex.MRSong.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the local one and
     * takes the saved modes; NOT_LOADED starts an expansion; only an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same_list is worked out against the old local playlist before it is replaced; it
                // is true when the service has no playlist or holds that old one, and stays false
                // without a service.
                boolean same_list = false;

                if (audioService != null) {
                    Playlist service_list = audioService.getPlaylist();

                    if (service_list == null)
                        same_list = true;
                    else
                        same_list = service_list.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode order = getSavedShuffleMode();
                Playlist new_playlist = Audio524438_PlaylistManager.getCurrentPlaylist();

                if (new_playlist != null) {
                    // The manager's published playlist becomes the local one, and the saved repeat
                    // and shuffle modes override whatever it carried.
                    playlist = new_playlist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // same_list can only be true when audioService was non-null above, so the
                    // service reference is present here.
                    if (same_list)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerControls();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.State state = audioService.getState();

                            // A service paused on this playlist gets the blinking time display, as
                            // on connect.
                            if (state == AudioService.State.Paused) {
                                if (blinkTask != null)
                                    blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same_list = false;

                if (audioService != null) {
                    Playlist service_list = audioService.getPlaylist();

                    if (service_list == null)
                        same_list = true;
                    else
                        same_list = service_list.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode order = getSavedShuffleMode();
                Playlist new_playlist = Audio524438_PlaylistManager.getCurrentPlaylist();

                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Same hand-over as for a loaded playlist, without the save and control
                    // refresh; the refresh progress is hidden below whether or not a playlist
                    // arrived.
                    if (same_list)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.PriraRex.MRSong.Audio524438.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.PriraRex.MRSong.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The status is parsed from its enum name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A cache was loaded, a download finished or a cached file was deleted: the tracks are marked
     * from the cache again and the rows redrawn.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Each of the three broadcast actions triggers one full resync.
            syncCache();
        }
    }

    /**
     * Marks the tracks from the cache in the background and shows the rows' cache state.
     */
    void syncCache() {
        // Any earlier sync is cancelled first; its loop checks isCancelled on every track, so it
        // stops early and only the newest task redraws the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute, so doInBackground can reach the playlist and
        // services.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        // The adapter gets the current cache service, which is null while unbound.
        if (playlistView != null && playlistView.getAdapter() != null) {
            ((PlaylistAdapter) playlistView.getAdapter()).setCache(cacheService);
        }
    }

    /**
     * Untyped AsyncTask that walks the playlist on a background thread, reading the activity's
     * fields directly. For each tracked URI it lines up the cached flag with the file on disk.
     * With the audio service present it also starts queued auto-downloads and sets each track's
     * playing, streaming, paused or stopped status. It returns whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio524438 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] parms) {
            boolean needs_refresh = false;

            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    boolean caching_enabled = CacheSettings.isCachingEnabled();
                    boolean auto_caching_enabled = CacheSettings.isAutoCachingEnabled();

                    if (activity.audioService != null) {
                        boolean same_list = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service plays another list, a placeholder item stands in;
                        // same_track is acted on only together with same_list.
                        AudioItem current_item = same_list ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int item_count = activity.playlist.size();

                        for (int i = 0; !isCancelled() && i < item_count; i++) {
                            AudioItem audio_item = activity.playlist.getItem(i);

                            if (audio_item != null) {
                                String uri = audio_item.uri;
                                boolean same_track = audio_item.isSameAs(current_item);

                                if (activity.cacheService.isTracked(uri)) {
                                    CacheItem cache_item = activity.cacheService.getCacheItem(uri);

                                    // A track marked cached whose file is gone is unmarked. With
                                    // caching disabled the file counts as gone, so every cached
                                    // mark is cleared.
                                    if (cache_item.cached) {
                                        boolean download_file_exists = false;

                                        if (caching_enabled)
                                            download_file_exists = activity.isCachedFileAvailable(cache_item.fileName);

                                        if (!download_file_exists) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            needs_refresh = true;
                                        }
                                    } else {
                                        CacheItem.Status cache_item_status = cache_item.status;

                                        // A DOWNLOADED status without the cached mark becomes
                                        // cached when the file exists, or falls back to NONE when
                                        // it does not.
                                        if (cache_item_status == CacheItem.Status.DOWNLOADED) {
                                            boolean download_file_exists = false;

                                            if (caching_enabled)
                                                download_file_exists = activity.isCachedFileAvailable(cache_item.fileName);

                                            if (download_file_exists) {
                                                activity.cacheService.setDownloaded(uri, true);
                                            } else {
                                                activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                            }

                                            needs_refresh = true;
                                        }
                                    }

                                    CacheItem.Status cache_item_status = cache_item.status;

                                    // Queued items start downloading only while auto-caching is on
                                    // and the item is downloadable and not a live stream.
                                    if (auto_caching_enabled && cache_item_status == CacheItem.Status.QUEUED) {
                                        if (audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(audio_item.uri);
                                        }
                                    } else if (cache_item_status == CacheItem.Status.PLAYING || cache_item_status == CacheItem.Status.STREAMING) {
                                        // A playing or streaming mark left on a track that is no
                                        // longer the service's current track in this list is
                                        // changed to STOPPED.
                                        if (!same_list || !same_track) {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            needs_refresh = true;
                                        }
                                    }
                                }

                                // The service's current track is marked STREAMING or PLAYING while
                                // it plays and PAUSED while paused; a stopped service leaves the
                                // mark as it is.
                                if (same_list && same_track) {
                                    boolean status_changed = false;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming())
                                            activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        else
                                            activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);

                                        status_changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        status_changed = true;
                                    }

                                    if (status_changed)
                                        needs_refresh = true;
                                }
                            }
                        }
                    } else {
                        // Without the audio service only the cached-file checks run, with no
                        // status changes.
                        int item_count = activity.playlist.size();

                        for (int i = 0; !isCancelled() && i < item_count; i++) {
                            AudioItem audio_item = activity.playlist.getItem(i);

                            if (audio_item != null) {
                                String uri = audio_item.uri;

                                if (activity.cacheService.isTracked(uri)) {
                                    CacheItem cache_item = activity.cacheService.getCacheItem(uri);

                                    if (cache_item.cached) {
                                        boolean download_file_exists = false;

                                        if (caching_enabled)
                                            download_file_exists = activity.isCachedFileAvailable(cache_item.fileName);

                                        if (!download_file_exists) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            needs_refresh = true;
                                        }
                                    } else {
                                        CacheItem.Status cache_item_status = cache_item.status;

                                        if (cache_item_status == CacheItem.Status.DOWNLOADED) {
                                            boolean download_file_exists = false;

                                            if (caching_enabled)
                                                download_file_exists = activity.isCachedFileAvailable(cache_item.fileName);

                                            if (download_file_exists) {
                                                activity.cacheService.setDownloaded(uri, true);
                                            } else {
                                                activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                            }

                                            needs_refresh = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the untyped task returns Object.
            return new Boolean(needs_refresh);
        }

        /**
         * Runs on the UI thread and redraws the rows only when the sync changed something and the
         * task was not cancelled.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean needs_refresh = (Boolean)result;

            if (!isCancelled() && needs_refresh.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
